/*
 * Wraps a suspending fetch in a three-state load flag, setting LOADING first and OK only after the
 * data has been applied.
 */
package com.galtatec.bridgepay.business

import com.galtatec.bridgepay.business.data.Res

/** Run [fetch], writing the result into [apply] and marking [setState] accordingly. */
internal suspend fun <T> BizViewModel.loadInto(
    setState: (BizViewModel.Load) -> Unit,
    fetch: suspend () -> Res<T>,
    apply: (T) -> Unit,
) {
    setState(BizViewModel.Load.LOADING)
    try {
        // An Err result, or anything that fetch or apply throws, ends in ERROR.
        when (val r = fetch()) {
                is Res.Ok -> { apply(r.data); setState(BizViewModel.Load.OK) }
                is Res.Err -> setState(BizViewModel.Load.ERROR)
            }
    } catch (e: Exception) {
        setState(BizViewModel.Load.ERROR)
    }
}
