/*
 * This Compose screen lists a business's operators, each with an active switch, and offers a
 * dialog to add one. The list comes from vm.operators, loaded on entry and retried through
 * LoadNote. The add dialog sits in the same Box over the list, and its fields live only while
 * adding is true.
 */
package com.galtatec.bridgepay.business.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.navigation.NavController
import com.galtatec.bridgepay.business.BizViewModel

/** The team: operators with their switch, and adding one. */
@Composable
fun OperatorsScreen(vm: BizViewModel, nav: NavController) {
    // Saveable, so an open add dialog reopens after rotation.
    var adding by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) { vm.loadOperators() }
    Box(Modifier.fillMaxSize()) {
        BizScreen("Team", { nav.popBackStack() }) {
            LoadNote(vm.opsState, vm.operators.isEmpty(), "No operators yet.") { vm.loadOperators() }
            vm.operators.forEach { o ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(o.name, style = MaterialTheme.typography.titleMedium)
                        Text("${o.msisdn} · ${o.role} · ${if (o.active) "active" else "inactive"}")
                    }
                    // The switch shows o.active from the view model and asks vm.toggleOperator for
                    // the change. Its position moves only when the operator list shows the new
                    // state.
                    Switch(checked = o.active, onCheckedChange = { vm.toggleOperator(o.id, it) })
                }
            }
            Button(onClick = { adding = true }, Modifier.fillMaxWidth()) { Text("Add operator") }
        }
        if (adding) {
            // Declared inside the if, so closing the dialog drops these fields and reopening
            // starts them empty.
            var name by rememberSaveable { mutableStateOf("") }
            var phone by rememberSaveable { mutableStateOf("") }
            var pin by rememberSaveable { mutableStateOf("") }
            // Role starts as cashier, and the chips offer only cashier and manager.
            var role by rememberSaveable { mutableStateOf("cashier") }
            // The dialog closes only when addOperator calls its callback, so until then the typed
            // values stay. Name and phone are trimmed, but the PIN is not.
            BizFormDialog("New operator", "Add", onDismiss = { adding = false }, onConfirm = {
                vm.addOperator(name.trim(), phone.trim(), pin, role) { adding = false }
            }) {
                BizField(name, { name = it }, "Name")
                BizField(phone, { phone = it }, "Phone", KeyboardType.Phone)
                BizField(pin, { pin = it }, "PIN", KeyboardType.NumberPassword)
                Row {
                    listOf("cashier", "manager").forEach { r ->
                        FilterChip(role == r, onClick = { role = r }, label = { Text(r) })
                    }
                }
            }
        }
    }
}
