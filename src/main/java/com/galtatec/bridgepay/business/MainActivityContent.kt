/*
 * Picks one screen from the view model's splash, auth and login flags, and draws a lock overlay on
 * top when a signed-in session is locked. Each branch reads the view model's state on every
 * recomposition. Flow screens call back into the view model to move between welcome, signup and
 * login. A keyed effect keeps the physical keypad switch in step with the lock flag.
 */
package com.galtatec.bridgepay.business

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.galtatec.bridgepay.business.ui.ApplicationStatusScreen
import com.galtatec.bridgepay.business.ui.BizSignupFlow
import com.galtatec.bridgepay.business.ui.BridgeSplash
import com.galtatec.bridgepay.business.ui.LocalBizKeypad
import com.galtatec.bridgepay.business.ui.LoginScreen
import com.galtatec.bridgepay.business.ui.OtpScreen
import com.galtatec.bridgepay.business.ui.WelcomeOnboarding

/**
 * Root Compose tree. Routes by auth state and overlays the lock screen.
 */
@Composable
internal fun MainActivityContent(
    vm: BizViewModel,
    snack: SnackbarHostState,
    activity: MainActivity,
) {
    val keypad = LocalBizKeypad.current
    // This re-runs whenever the lock flag changes, so the keypad is on while locked and off once
    // unlocked; with no provided keypad it does nothing.
    LaunchedEffect(vm.locked) {
        keypad?.setPhysicalKeypadEnabled(vm.locked)
    }

    Scaffold(snackbarHost = { SnackbarHost(snack) { Snackbar(it) } }) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopStart,
        ) {
            // The splash wins even over a logged-in state until splash is done and loading ends.
            if (!vm.splashDone || vm.loading) {
                BridgeSplash()
            } else if (!vm.loggedIn) {
                // Order matters: a pending OTP is shown before any auth step, and unknown steps
                // fall through to login.
                when {
                    vm.otpPending -> OtpScreen(vm)
                    vm.authStep == BizViewModel.AuthStep.STATUS -> ApplicationStatusScreen(vm)
                    vm.authStep == BizViewModel.AuthStep.WELCOME -> WelcomeOnboarding(
                        onCreateBusiness = { vm.startSignup() },
                        onSignIn = { vm.goLogin() },
                    )
                    // A new signup session id discards the flow's remembered state, so each signup
                    // restarts clean.
                    vm.authStep == BizViewModel.AuthStep.SIGNUP -> androidx.compose.runtime.key(vm.signupSessionId) {
                        BizSignupFlow(
                            vm = vm,
                            onBackToWelcome = { vm.goWelcome() },
                            onSignIn = { vm.goLogin() },
                        )
                    }
                    else -> LoginScreen(vm)
                }
            } else {
                MainScaffold(vm)
            }

            // This is drawn after the content in the same Box, so it covers it; it never shows
            // while logged out.
            if (vm.loggedIn && vm.locked) {
                LockScreen {
                    // The view model unlocks only through the callback handed to the biometric
                    // prompt.
                    showBiometricPrompt(activity, { vm.unlock() })
                }
            }
        }
    }
}
