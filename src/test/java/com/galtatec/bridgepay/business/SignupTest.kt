/*
 * Runs business sign-up. startSignup launches the app, confirms the phone with the test code shown
 * on screen, fills the owner's details and returns the scenario. galleryPick and cameraShot then
 * answer the picker or camera request the activity made, through its Robolectric shadow. Tests
 * cover a full application approved through /review/decide, resuming a pending application saved
 * in Session, and error paths that must keep the form. dobError's date rules are checked with a
 * fixed today.
 */
package com.galtatec.bridgepay.business

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galtatec.bridgepay.business.data.Session
import com.galtatec.bridgepay.business.ui.dobError
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignupTest {
    @get:Rule(order = 0) val api = BackendRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Answers the picker or camera that the app just started. */
    private fun answer(s: ActivityScenario<MainActivity>, ok: Boolean = true, result: (Intent) -> Intent = { Intent() }) = s.onActivity {
        val sh = shadowOf(it)
        val asked = sh.nextStartedActivityForResult
        sh.receiveResult(asked.intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, result(asked.intent))
    }

    private fun galleryPick(s: ActivityScenario<MainActivity>, short: String) {
        ui.tap("$short: gallery")
        // A gallery answer carries the file Uri of a JPEG written into the cache directory.
        answer(s) { Intent().setData(Uri.fromFile(BackendRule.jpegFile(app.cacheDir, "$short.jpg"))) }
    }

    private fun cameraShot(s: ActivityScenario<MainActivity>, short: String) {
        ui.tap("$short: camera")
        answer(s) { asked ->
            val out = asked.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            app.contentResolver.openOutputStream(out)!!.use { it.write(BackendRule.jpeg()) }
            Intent()
        }
    }

    private fun startSignup(): ActivityScenario<MainActivity> {
        val s = api.launch()
        ui.tap("Create business")
        ui.keypad("Phone", "254733000222")
        ui.waitFor("Business name").performTextInput("Duka La Mama")
        ui.tap("Send code")
        ui.waitFor("Test code:", substring = true)
        // No code is typed: the shown test code is expected to be in the field already, which the
        // wrong-code test later relies on.
        ui.tap("Continue")
        ui.waitFor("Owner's full name").performTextInput("Wanjiru Kamau")
        ui.keypad("ID number", "29876543")
        ui.waitFor("Date of birth (YYYY-MM-DD)").performTextInput("1988-02-14")
        ui.keypad("Owner PIN", "1357")
        return s
    }

    @Test fun aBusinessSignsUpAndComesBackToItsStatus() {
        val s = startSignup()
        galleryPick(s, "ID front"); galleryPick(s, "ID back"); galleryPick(s, "Permit")
        cameraShot(s, "Selfie")
        // Waits up to ten seconds until all four documents show as added.
        ui.waitUntil(10_000) { ui.count(": added") == 4 }
        ui.tap("Submit application")
        ui.waitFor("Status: pending")
        // Takes the code after ": ", e.g. "100777" from "Business code: 100777".
        val code = ui.textOf("Business code:").substringAfter(": ")
        // Closing and relaunching checks that the pending status comes back from saved state.
        s.close()

        api.launch()
        ui.waitFor("Status: pending")
        ui.waitFor("Check status") // the poll made at start is back, so it can't bring the decision
        // The review decision is posted to the backend, so only a fresh status check can show it.
        api.post("/review/decide", JSONObject().put("short_code", code).put("decision", "approved").put("note", "Welcome"))
        ui.tap("Check status")
        ui.waitFor("Review note: Welcome")
        ui.tap("Sign in")
        // The business code is expected to be filled in on the sign-in form already.
        ui.waitFor(code)
        ui.keypad("Phone", "254733000222")
        ui.keypad("PIN", "1357")
        ui.tap("Log in")
        // This phone has not logged in from this device, so the code step follows.
        ui.tap("Verify")
        ui.waitFor("Duka La Mama")
    }

    @Test fun aPendingApplicationResumesAtTheStatusStep() {
        // The pending phone and code are saved before launch, so the app should open on the status
        // step.
        Session(app).setPending("254733000999", "100777")
        api.launch()
        ui.waitFor("Business code: 100777")
    }

    @Test fun wrongCodeMissingDocumentAndBadDateEachSayWhyAndKeepTheForm() {
        val s = startSignup()
        galleryPick(s, "ID front")
        ui.waitFor("ID card, front: added")
        ui.tap("Submit application")
        // Only the ID front was given, so the other three documents are listed, with underscores
        // shown as spaces.
        ui.waitFor("Missing documents: id back, selfie, business permit.")
        ui.waitFor("ID card, back: rejected, take it again")
        // The owner's name is still shown, so the form survived the failed submit.
        ui.waitFor("Wanjiru Kamau")

        // February never has a 30th, leap year or not.
        ui.waitFor("1988-02-14").performTextReplacement("1988-02-30")
        ui.tap("Submit application")
        ui.waitFor("That month has no such day.")

        ui.waitFor("1988-02-30").performTextReplacement("1988-02-28")
        galleryPick(s, "ID back"); galleryPick(s, "Selfie"); galleryPick(s, "Permit")
        ui.waitUntil(10_000) { ui.count(": added") == 4 }
        // The back button is scrolled into view before the tap, as it may be off screen.
        ui.onNodeWithContentDescription("Back").scrolledTo().performClick()
        ui.keypad("Code", "1") // one digit more: the code is now wrong
        ui.tap("Continue")
        ui.tap("Submit application")
        // The wrong code only shows up at submit, and the app then returns to the phone step.
        ui.waitFor("The code is wrong or has expired.")
        ui.waitFor("Confirm your phone")
        ui.tap("Continue")
        ui.waitFor("Wanjiru Kamau")
        // Going forward again keeps the owner's details and the uploaded documents.
        ui.waitFor("Business permit: added")
    }

    @Test fun datesOfBirthFollowTheRules() {
        // A fixed today makes the future-date rule repeatable.
        val today = LocalDate.of(2026, 12, 16)
        // 2000 is a leap year because it divides by 400, so 29 February is valid; 2001 is not a
        // leap year.
        assertNull(dobError("2000-02-29", today))
        assertEquals("Enter the date of birth as YYYY-MM-DD.", dobError("14/02/1988", today))
        assertEquals("The month must be 01 to 12.", dobError("1988-13-01", today))
        assertEquals("That month has no such day.", dobError("2001-02-29", today))
        assertEquals("Check the year of birth.", dobError("1850-01-01", today))
        // One day after the fixed today.
        assertEquals("The date of birth is in the future.", dobError("2026-12-17", today))
    }
}
