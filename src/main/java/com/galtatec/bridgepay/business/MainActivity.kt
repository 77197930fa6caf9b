package com.galtatec.bridgepay.business

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.galtatec.bridgepay.business.ui.BizKeypadHost
import kotlinx.coroutines.delay

/** The app's one activity: theme, snackbar, splash and the `pb_nav` hand-off around [MainActivityContent]. */
class MainActivity : FragmentActivity() {
    private val vm: BizViewModel by viewModels()
    // Whatever the answer, the app goes on; without the grant payment notifications don't show.
    private val askNotifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openTab(intent)
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        setContent {
            val dark = when (vm.themeMode) {
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
            }
            MaterialTheme(colorScheme = if (dark) BizColorsDark else BizColorsLight, typography = BpTypography) {
                val snack = remember { SnackbarHostState() }
                LaunchedEffect(vm.snackbar) {
                    val msg = vm.snackbar ?: return@LaunchedEffect
                    snack.showSnackbar(msg)
                    vm.setSnackbar(null)
                }
                // The brand splash shows for a moment, then the start-up check decides.
                LaunchedEffect(Unit) { delay(SPLASH_MS); vm.markSplashDone() }
                BizKeypadHost { MainActivityContent(vm, snack, this@MainActivity) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openTab(intent)
    }

    /** A notification tap carries the tab to open as `pb_nav`. */
    private fun openTab(intent: Intent?) {
        intent?.getStringExtra("pb_nav")?.let { vm.pendingOpenTab = it }
    }

    private companion object { const val SPLASH_MS = 900L }
}
