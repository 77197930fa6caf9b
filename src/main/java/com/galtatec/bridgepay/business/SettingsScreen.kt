/*
 * Edits the view model's settings. Each ThemeMode gets a selectable row that calls selectTheme,
 * and the switch calls setBiometric. The two buttons hand off to the caller's Change PIN callback
 * and to vm.logout.
 */
package com.galtatec.bridgepay.business

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.galtatec.bridgepay.business.ui.BizScreen

/** Theme, biometric lock, change PIN and log out. */
@Composable
fun SettingsScreen(vm: BizViewModel, onBack: () -> Unit, onChangePin: () -> Unit) = BizScreen("Settings", onBack) {
    Text("Theme", style = MaterialTheme.typography.titleMedium)
    ThemeMode.entries.forEach { m ->
        Row(
            Modifier.fillMaxWidth().selectable(vm.themeMode == m, onClick = { vm.selectTheme(m) }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onClick is null, so the whole row, made selectable above, receives the tap.
            RadioButton(selected = vm.themeMode == m, onClick = null)
            // The label comes from the enum name, so SYSTEM shows as System.
            Text(m.name.lowercase().replaceFirstChar { it.uppercase() })
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Biometric lock", Modifier.weight(1f))
        // The switch shows vm.biometricEnabled and changes only through setBiometric.
        Switch(checked = vm.biometricEnabled, onCheckedChange = { vm.setBiometric(it) })
    }
    OutlinedButton(onClick = onChangePin, Modifier.fillMaxWidth()) { Text("Change PIN") }
    OutlinedButton(onClick = { vm.logout() }, Modifier.fillMaxWidth()) { Text("Log out") }
}
