/*
 * Hosts the whole app in one activity and defines its navigation graph, screen transitions and
 * colour schemes. onCreate copies any tab carried by a notification into the view model and asks
 * for notification permission on a fresh start. It then sets the content: a theme chosen from
 * vm.themeMode, a snackbar fed from vm.snackbar, and the splash timer. MainScaffold owns the
 * NavController, and its effect consumes vm.pendingOpenTab, so a tab written by openTab from
 * onCreate or onNewIntent is navigated to and then cleared. Every route receives the same
 * BizViewModel and NavController.
 */
package com.galtatec.bridgepay.business

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.galtatec.bridgepay.business.ui.BizKeypadHost
import com.galtatec.bridgepay.business.ui.ChargeScreen
import com.galtatec.bridgepay.business.ui.DashboardScreen
import com.galtatec.bridgepay.business.ui.OperatorsScreen
import com.galtatec.bridgepay.business.ui.PaySupplierScreen
import com.galtatec.bridgepay.business.ui.RequestMoneyScreen
import com.galtatec.bridgepay.business.ui.SalesScreen
import com.galtatec.bridgepay.business.ui.SellScreen
import com.galtatec.bridgepay.business.ui.SettleScreen
import com.galtatec.bridgepay.business.ui.ShopScreen
import com.galtatec.bridgepay.business.ui.TransactionsScreen
import kotlinx.coroutines.delay

/** The app's one activity: theme, snackbar, splash and the `pb_nav` hand-off around [MainActivityContent]. */
class MainActivity : FragmentActivity() {
    /**
     * Scoped to the activity, so it outlives rotation and every screen shares the one instance.
     */
    private val vm: BizViewModel by viewModels()
    // Whatever the answer, the app goes on; without the grant payment notifications don't show.
    private val askNotifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent, so the tab is already in the view model before any content
        // composes.
        openTab(intent)
        // Runs only on a fresh start, not on recreation after rotation, and only on API 33 and up,
        // where POST_NOTIFICATIONS is a runtime permission.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        setContent {
            // Chooses dark or light for this composition. SYSTEM follows the device's dark-theme
            // setting.
            val dark = when (vm.themeMode) {
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
            }
            MaterialTheme(colorScheme = if (dark) BizColorsDark else BizColorsLight, typography = BpTypography) {
                val snack = remember { SnackbarHostState() }
                // Keyed on the message. showSnackbar suspends until the bar is dismissed, and
                // clearing the message to null then restarts the effect, which returns at once. A
                // different message set in the meantime restarts the effect and replaces the bar
                // that is showing.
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

    /**
     * A tap that reaches the already running activity arrives here instead of in onCreate. Without
     * this call, its pb_nav tab would be ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openTab(intent)
    }

    /** A notification tap carries the tab to open as `pb_nav`. */
    private fun openTab(intent: Intent?) {
        // An intent without pb_nav leaves any earlier pending tab as it is.
        intent?.getStringExtra("pb_nav")?.let { vm.pendingOpenTab = it }
    }

    private companion object { const val SPLASH_MS = 900L }
}

// ── Navigation ────────────────────────────────────────────────────────────────

private const val MOTION_MS = 300
/**
 * Starts fast and eases into rest. All four transitions share it.
 */
private val ease = FastOutSlowInEasing

/**
 * Forward navigation slides left and Back slides right, so direction shows stack depth. All four
 * transitions share MOTION_MS and the same easing so the entering and leaving screens finish
 * together.
 */
private val pushEnter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(MOTION_MS, easing = ease)) +
    fadeIn(tween(MOTION_MS, easing = ease))
}
/**
 * As a new screen enters from the right, the old one slides out to the left.
 */
private val pushExit: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(MOTION_MS, easing = ease)) +
    fadeOut(tween(MOTION_MS, easing = ease))
}
/**
 * On Back, the revealed screen comes in from the left, moving right.
 */
private val popEnter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(MOTION_MS, easing = ease)) +
    fadeIn(tween(MOTION_MS, easing = ease))
}
/**
 * The popped screen slides out to the right, mirroring pushEnter.
 */
private val popExit: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(MOTION_MS, easing = ease)) +
    fadeOut(tween(MOTION_MS, easing = ease))
}

// Business brand anchors.
val BizTeal = Color(0xFF0F5C4D)
/**
 * Serves as the light scheme's secondary colour and as an accent on the dashboard cards.
 */
val BizGreen = Color(0xFF13755F)
/**
 * Used as tertiary in both the light and the dark scheme.
 */
val BizAmber = Color(0xFFC8932A)

/**
 * Colors not set here, such as onBackground and onSurface, fall back to the Material 3 light
 * defaults.
 */
internal val BizColorsLight: ColorScheme = lightColorScheme(
    primary = BizTeal,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCDE7F0),
    onPrimaryContainer = BizTeal,
    secondary = BizGreen,
    tertiary = BizAmber,
    background = Color(0xFFF4F7F8),
    surface = Color.White,
    surfaceVariant = Color(0xFFE6EDEF),
    onSurfaceVariant = Color(0xFF5E6E73),
    outline = Color(0xFFBFCBCF),
    outlineVariant = Color(0xFFDFE7E9),
)

/**
 * Unlike the light scheme, this one sets onBackground and onSurface itself. Tertiary stays
 * BizAmber, while primary and secondary take their own dark values.
 */
internal val BizColorsDark: ColorScheme = darkColorScheme(
    primary = Color(0xFF5FC8E6),
    onPrimary = Color(0xFF02323D),
    primaryContainer = Color(0xFF123A44),
    onPrimaryContainer = Color(0xFFB9E9F4),
    secondary = Color(0xFF4ADE9B),
    tertiary = BizAmber,
    background = Color(0xFF0B0E0F),
    onBackground = Color(0xFFECF1EF),
    surface = Color(0xFF16191B),
    onSurface = Color(0xFFECF1EF),
    surfaceVariant = Color(0xFF23282A),
    onSurfaceVariant = Color(0xFF9BA8A4),
    outline = Color(0xFF333A3B),
    outlineVariant = Color(0xFF262B2D),
)

/**
 * Holds the navigation graph, starting at dashboard. Every destination receives the shared view
 * model and this controller.
 */
@Composable
internal fun MainScaffold(vm: BizViewModel) {
    // Remembered so the back stack survives recomposition. This one controller is passed to every
    // screen.
    val nav = rememberNavController()

    // Deep-link routing: navigate to the pending tab, refresh transactions,
    // then clear the pending tab.
    // Keyed on the tab value, so the effect restarts whenever a new tab is set. Clearing it to
    // null restarts it again, but the null check then makes that run do nothing. The transactions
    // refresh runs before the clear, so a tab set twice still triggers one navigation per change.
    LaunchedEffect(vm.pendingOpenTab) {
        vm.pendingOpenTab?.let {
            // popUpTo keeps dashboard as the back target, so Back from a deep-linked tab returns
            // there rather than stacking tabs. launchSingleTop avoids a second copy when that tab
            // is already on top. The value must match a route below, or navigate throws
            // IllegalArgumentException.
            nav.navigate(it) { popUpTo("dashboard"); launchSingleTop = true }
            vm.loadTransactions()
            vm.pendingOpenTab = null
        }
    }

    // Route strings here are matched exactly by every navigate call, including pendingOpenTab.
    NavHost(nav, startDestination = "dashboard",
        enterTransition = pushEnter, exitTransition = pushExit,
        popEnterTransition = popEnter, popExitTransition = popExit) {
        composable("dashboard") { DashboardScreen(vm, nav) }
        composable("sell") { SellScreen(vm, nav) }
        composable("shop") { ShopScreen(vm, nav) }
        composable("transactions") { TransactionsScreen(vm, nav) }
        composable("operators") { OperatorsScreen(vm, nav) }
        composable("settle") { SettleScreen(vm, nav) }
        composable("paysupplier") { PaySupplierScreen(vm, nav) }
        composable("request") { RequestMoneyScreen(vm, nav) }
        composable("charge") { ChargeScreen(vm, nav) }
        composable("sales") { SalesScreen(vm, nav) }
        // Settings takes callbacks instead of the controller. Back pops the stack, and Change PIN
        // only shows a snackbar.
        composable("settings") {
            SettingsScreen(vm,
                { nav.popBackStack() },
                { vm.setSnackbar("Contact your administrator to change your PIN.") })
        }
    }
}
