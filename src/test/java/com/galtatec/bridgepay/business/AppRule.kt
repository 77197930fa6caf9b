package com.galtatec.bridgepay.business

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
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
        base = "http://127.0.0.1:${backend.start()}"
        System.setProperty("bizapi.base", base)
    }
    override fun after() = backend.stop()

    /** POSTs [body] to the stand-in, as a reviewer or a test's own set-up does. */
    fun post(path: String, body: JSONObject): JSONObject {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject((if (c.responseCode < 300) c.inputStream else c.errorStream).bufferedReader().readText())
    }

    /** Signs a business up through the API, approves it and returns its short code. */
    fun approvedMerchant(phone: String = OWNER, pin: String = PIN, name: String = "Mama Pima Shop"): String = runBlocking {
        val otp = (BizApi.registerStart(phone, name) as Res.Ok).data.getString("debug_otp")
        val docs = JSONObject().apply { listOf("id_front", "id_back", "selfie", "business_permit").forEach { put(it, jpegB64()) } }
        val r = BizApi.register(JSONObject().put("msisdn", phone).put("business_name", name).put("otp", otp)
            .put("owner_name", "Amina Otieno").put("id_number", "12345678").put("dob", "1990-04-12").put("pin", pin)
            .put("documents", docs)) as Res.Ok
        val code = r.data.getJSONObject("data").getString("short_code")
        post("/review/decide", JSONObject().put("short_code", code).put("decision", "approved"))
        code
    }

    /** Logs the owner in on this install's device (through the OTP step) and saves the token, as a past login would. */
    fun savedLogin(code: String, phone: String = OWNER, pin: String = PIN) = runBlocking {
        val session = Session(ApplicationProvider.getApplicationContext<Application>())
        val otp = (BizApi.login(code, phone, pin, session.deviceId()) as Res.Ok).data as LoginOut.Otp
        val token = (BizApi.otpVerify(otp.challengeId, otp.devCode!!) as Res.Ok).data.first
        session.save(token)
        token
    }

    companion object {
        const val OWNER = "254722000111"
        const val PIN = "2468"
        fun jpeg(): ByteArray = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.toByteArray()
        fun jpegB64(): String = Base64.getEncoder().encodeToString(jpeg())
        fun jpegFile(dir: File, name: String) = File(dir, name).apply { writeBytes(jpeg()) }
    }
}

fun launchApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Waits until [text] shows and returns its first node. */
fun ComposeTestRule.waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    return onAllNodesWithText(text, substring).onFirst()
}

fun ComposeTestRule.tap(text: String) = onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()

/** Types [value] into the field labelled [label] with the in-app keypad, then closes it. */
fun ComposeTestRule.keypad(label: String, value: String) {
    onAllNodesWithText(label).onFirst().performClick()
    value.forEach { ch -> onAllNodes(hasText(ch.toString()) and hasClickAction()).onLast().performClick() }
    onAllNodesWithText("Done").onLast().performClick()
}
