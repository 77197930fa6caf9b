/*
 * A JUnit rule and Compose test helpers run app tests against the local stubs Backend. BackendRule
 * starts a Backend before each test, publishes its base URL in the bizapi.base system property and
 * clears the cached AndroidViewModelFactory. Afterwards it closes launched activities and stops
 * the backend. Its helpers call BizApi directly to build state: approvedMerchant signs up and
 * approves a business, savedLogin passes the OTP step and stores the token, and fund puts money on
 * the balance through a paid sale. The ComposeTestRule extensions wait for text, tap buttons and
 * type on the in-app keypad, and a timeout fails with a dump of the screen.
 */
package com.galtatec.bridgepay.business

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.galtatec.bridgepay.business.data.BizApi
import com.galtatec.bridgepay.business.data.LoginOut
import com.galtatec.bridgepay.business.data.Res
import com.galtatec.bridgepay.business.data.Session
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.rules.ExternalResource
import stubs.Backend

/** Starts a fresh backend stand-in for each test and points the app at it. */
class BackendRule : ExternalResource() {
    lateinit var backend: Backend
    lateinit var base: String
    override fun before() {
        backend = Backend()
        // start() returns the port, which forms the base URL.
        base = "http://127.0.0.1:${backend.start()}"
        // Set in before(), ahead of any launch() or API helper the test calls.
        System.setProperty("bizapi.base", base)
        // AndroidX keeps the first test's Application in a static factory; each test is a new install.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
    /**
     * Every scenario started by launch(). after() closes them before stopping the backend, so no
     * activity outlives its server.
     */
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()
    override fun after() { launched.forEach { it.close() }; backend.stop() }

    /** Starts MainActivity as the launcher would; closed after the test. */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

    /** POSTs [body] to the stand-in, as a reviewer or a test's own set-up does. */
    fun post(path: String, body: JSONObject): JSONObject {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        // A status of 300 or more is read from errorStream, so a failure's JSON body still comes
        // back.
        return JSONObject((if (c.responseCode < 300) c.inputStream else c.errorStream).bufferedReader().readText())
    }

    /** Signs a business up through the API, approves it and returns its short code. */
    fun approvedMerchant(phone: String = OWNER, pin: String = PIN, name: String = "Mama Pima Shop"): String = runBlocking {
        // The cast to Res.Ok fails the test at once if registration start is refused. The reply
        // must carry debug_otp.
        val otp = (BizApi.registerStart(phone, name) as Res.Ok).data.getString("debug_otp")
        // All four document images are the same small blank JPEG.
        val docs = JSONObject().apply { listOf("id_front", "id_back", "selfie", "business_permit").forEach { put(it, jpegB64()) } }
        val r = BizApi.register(JSONObject().put("msisdn", phone).put("business_name", name).put("otp", otp)
            .put("owner_name", "Amina Otieno").put("id_number", "12345678").put("dob", "1990-04-12").put("pin", pin)
            .put("documents", docs)) as Res.Ok
        // The short code sits under "data" inside the Ok payload.
        val code = r.data.getJSONObject("data").getString("short_code")
        // Approval goes through the backend's review endpoint, and its reply is ignored.
        post("/review/decide", JSONObject().put("short_code", code).put("decision", "approved"))
        code
    }

    /** Logs the owner in on this install's device (through the OTP step) and saves the token, as a past login would. */
    fun savedLogin(code: String, phone: String = OWNER, pin: String = PIN) = runBlocking {
        // A Session on the test Application. Its deviceId goes with the login, and it then stores
        // the token.
        val session = Session(ApplicationProvider.getApplicationContext<Application>())
        // The cast to LoginOut.Otp requires the login to ask for the OTP step.
        val otp = (BizApi.login(code, phone, pin, session.deviceId()) as Res.Ok).data as LoginOut.Otp
        // devCode!! needs the backend to return a test code. The token is the first element of the
        // verify result.
        val token = (BizApi.otpVerify(otp.challengeId, otp.devCode!!) as Res.Ok).data.first
        session.save(token)
        token
    }

    /** Puts [amount] on the merchant's balance by a customer's paid sale, through the API. */
    fun fund(token: String, amount: Double) = runBlocking {
        // The product is priced at the amount with stock 1, and the SKU holds the whole-number
        // part: 500.0 gives "FUND500".
        val p = (BizApi.productSave(token, 0, "Float top-up", "FUND${amount.toInt()}", amount, 0.0, 1.0, 0.0) as Res.Ok).data
        val sale = (BizApi.createSale(token, listOf(p.id to 1.0)) as Res.Ok).data
        // RICH pays with RICH_PIN, and the cast fails the test if the charge is refused.
        BizApi.chargeSale(token, sale.saleId, RICH, RICH_PIN) as Res.Ok
    }

    companion object {
        /** A customer of stubs/customers.csv. */
        const val RICH = "254711000003"
        const val RICH_PIN = "1111"
        const val OWNER = "254722000111"
        const val PIN = "2468"
        /**
         * A 64×48 all-black RGB image encoded as JPEG, used wherever a document image is needed.
         */
        fun jpeg(): ByteArray = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.toByteArray()
        fun jpegB64(): String = Base64.getEncoder().encodeToString(jpeg())
        fun jpegFile(dir: File, name: String) = File(dir, name).apply { writeBytes(jpeg()) }
    }
}

/** Waits until [text] shows and returns its first node. */
fun ComposeTestRule.waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
    // Polls until at least one node matches, then queries again for the first.
    seen(timeoutMs, "'$text'") { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodesWithText(text, substring).onFirst()
}

/** The text of the first node whose text holds [sub], once it shows. */
fun ComposeTestRule.textOf(sub: String): String =
    waitFor(sub, substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

/**
 * Counts the matches present right now, without waiting.
 */
fun ComposeTestRule.count(sub: String) = onAllNodesWithText(sub, substring = true).fetchSemanticsNodes().size

/** Waits for [cond]; on a time-out the failure names [what] and shows the screen. */
fun ComposeTestRule.seen(timeoutMs: Long, what: String, cond: () -> Boolean) = try { waitUntil(timeoutMs, cond) }
    catch (e: ComposeTimeoutException) { throw AssertionError("No $what on screen:\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e) }

/** Clicks the first clickable node whose text is [text], once it shows. */
fun ComposeTestRule.tap(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    // Requiring a click action skips plain labels with the same text, such as a title that matches
    // a button.
    val m = hasText(text, substring) and hasClickAction()
    seen(10_000, "button '$text'") { onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    // Scrolls before clicking, since the target may sit below the visible part of a scrolling
    // screen. scrolledTo ignores failure for nodes outside any scroll container.
    return onAllNodes(m).onFirst().scrolledTo().performClick()
}

/** Scrolls the node into view where it sits in a scrolling screen. */
fun SemanticsNodeInteraction.scrolledTo() = apply { runCatching { performScrollTo() } }

/** Types [value] into the field labelled [label] with the in-app keypad, then closes it. */
fun ComposeTestRule.keypad(label: String, value: String) {
    // Clicking the field opens the keypad.
    waitFor(label).scrolledTo().performClick()
    // Each character taps the last clickable node whose text is exactly that character, so the
    // keypad key must be the last such match.
    value.forEach { ch -> onAllNodes(hasText(ch.toString()) and hasClickAction()).onLast().performClick() }
    // Done also takes the last match, which must be the keypad's own button.
    onAllNodesWithText("Done").onLast().performClick()
}
