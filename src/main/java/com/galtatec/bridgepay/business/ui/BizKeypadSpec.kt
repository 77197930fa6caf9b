package com.galtatec.bridgepay.business.ui

import androidx.compose.runtime.State

/** What the open keypad drives: the live field it edits. [value] and [label]
 *  read the caller's state directly, so they always reflect the current values.
 *
 *  @param owner    Identity of the requesting control.
 *  @param isPin    Whether the field holds a PIN. */
class BizKeypadSpec internal constructor(
    /** Identity of the requesting control. */
    internal val owner: Any,
    private val valueState: State<String>,
    private val onChangeState: State<(String) -> Unit>,
    private val labelState: State<String>,
    val kind: BizKeypadKind,
    val isPin: Boolean,
) {
    /** The field's current value. */
    val value: String get() = valueState.value
    /** Caption for the field. */
    val label: String get() = labelState.value
    // Only forwards a value that actually differs from the current one.
    fun change(next: String) { if (next != value) onChangeState.value(next) }
}
