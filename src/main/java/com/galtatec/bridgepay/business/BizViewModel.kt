package com.galtatec.bridgepay.business

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galtatec.bridgepay.business.data.BizApi
import com.galtatec.bridgepay.business.data.BizTxn
import com.galtatec.bridgepay.business.data.Dash
import com.galtatec.bridgepay.business.data.InventoryInfo
import com.galtatec.bridgepay.business.data.MoneyOut
import com.galtatec.bridgepay.business.data.Operator
import com.galtatec.bridgepay.business.data.OtpAnswer
import com.galtatec.bridgepay.business.data.Product
import com.galtatec.bridgepay.business.data.Res
import com.galtatec.bridgepay.business.data.SaleResult
import com.galtatec.bridgepay.business.data.SaleRow
import com.galtatec.bridgepay.business.data.Session
import com.google.firebase.messaging.FirebaseMessaging
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.DecimalFormat
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** App state for the merchant app: network via [BizApi], persistence via [Session].
 * Screens are pure UI over this. */
class BizViewModel(app: Application) : AndroidViewModel(app) {

    internal val session = Session(app)

    /** True until the token is checked once at startup (splash). */
    var loading by mutableStateOf(true); private set
    var loggedIn by mutableStateOf(false); private set
    var merchantName by mutableStateOf(""); private set
    var dash by mutableStateOf<Dash?>(null); private set
    var txns by mutableStateOf<List<BizTxn>>(emptyList()); private set
    var operators by mutableStateOf<List<Operator>>(emptyList()); private set
    var busy by mutableStateOf(false); private set
    var snackbar by mutableStateOf<String?>(null)
    @JvmName("postSnackbar") fun setSnackbar(message: String?) { snackbar = message }
    var txnsState by mutableStateOf(Load.LOADING); private set
    var opsState by mutableStateOf(Load.LOADING); private set
    var productsState by mutableStateOf(Load.LOADING); private set
    var salesState by mutableStateOf(Load.LOADING); private set
    var invState by mutableStateOf(Load.LOADING); private set
    /** Tab to open on the home screen, if any. */
    var pendingOpenTab by mutableStateOf<String?>(null)

    enum class Load { LOADING, OK, ERROR }

    internal var token = ""
    internal var otpChallenge = ""

    /* POS + inventory state */
    var products by mutableStateOf<List<Product>>(emptyList()); private set
    var inventory by mutableStateOf<InventoryInfo?>(null); private set
    var sales by mutableStateOf<List<SaleRow>>(emptyList()); private set
    var todaySalesCount by mutableStateOf(0); private set
    var todaySalesTotal by mutableStateOf(0.0); private set
    /** Open POS cart: product → quantity. */
    var cart by mutableStateOf<List<Pair<Product, Double>>>(emptyList())
    /** A created-but-unpaid sale awaiting the customer's PIN. */
    var pendingSale by mutableStateOf<SaleResult?>(null)
    /** Last completed sale, shown as a receipt confirmation. */
    var lastReceipt by mutableStateOf<String?>(null)

    /* 2FA challenge state — when set, login is paused on the OTP step. */
    var otpPending by mutableStateOf(false); internal set
    var otpDevCode by mutableStateOf<String?>(null); internal set
    var otpHint by mutableStateOf(""); internal set

    /** True once the brand splash has finished; gates the auth vs home decision. */
    var splashDone by mutableStateOf(false); private set

    /** Where the not-logged-in flow is: welcome, login, sign-up or application status. */
    enum class AuthStep { WELCOME, LOGIN, SIGNUP, STATUS }
    var authStep by mutableStateOf(AuthStep.WELCOME)

    /* ── Self-registration state (in-memory: a KYB form must survive rotation).
     * signupMsisdn is the phone the sign-up OTP was sent to. */
    var signupDebugOtp by mutableStateOf<String?>(null); internal set   // dev OTP (sign-up only)
    var signupShortCode by mutableStateOf<String?>(null); internal set
    internal var signupMsisdn = ""

    /** Fresh random id per sign-up attempt. */
    var signupSessionId by mutableStateOf(UUID.randomUUID().toString()); private set

    /** Starts a new sign-up: new session id, no phone, no documents. */
    private fun beginFreshSignup() {
        signupSessionId = UUID.randomUUID().toString()
        signupMsisdn = ""
        clearSignupDocs()
    }

    fun startSignup() { beginFreshSignup(); authStep = AuthStep.SIGNUP }

    /* ── Persisted pending application (msisdn + short code) and its status.
     * loginPrefillCode is a one-shot hand-off to the login step; clearing a
     * pending application keeps it. */
    var loginPrefillCode by mutableStateOf(""); private set
    var pendingMsisdn by mutableStateOf(""); internal set
    var pendingCode by mutableStateOf(""); internal set
    var appStatus by mutableStateOf("pending"); internal set
    var appNote by mutableStateOf(""); internal set
    var statusBusy by mutableStateOf(false); private set

    /* ── Preferences: biometric + theme (both persisted via Session). ── */
    var themeMode by mutableStateOf(ThemeMode.SYSTEM); private set
    var biometricEnabled by mutableStateOf(false); private set

    /** True while the biometric gate is shown over a restored session. */
    var locked by mutableStateOf(false)

    /* ── Picked KYB documents as JPEG base64, keyed by slot, plus per-slot
     * preparing / unreadable flags. ── */
    val signupDocs = mutableStateMapOf<String, String>()
    internal val docPrep = mutableStateMapOf<String, Boolean>()
    internal val docFail = mutableStateMapOf<String, Boolean>()
    fun isDocPreparing(key: String) = docPrep[key] == true
    fun isDocUnreadable(key: String) = docFail[key] == true

    /* ── Post-rejection state: the document keys the server rejected and the
     * message to show until they are all retaken. ── */
    var signupDocError by mutableStateOf<String?>(null); private set
    var signupRejectedDocs by mutableStateOf<Set<String>>(emptySet()); private set

    /** Marks the documents named in [message] as rejected; returns their keys. */
    fun markDocsRejected(message: String): Set<String> {
        val keys = rejectedDocKeys(message)
        signupRejectedDocs = keys
        // With no recognised keys there is nothing to retake, so no error is kept.
        signupDocError = if (keys.isEmpty()) null else message
        return keys
    }

    /** Unlocks a rejected slot once it is retaken; clears the error when none remain. */
    internal fun acceptDocRetake(key: String) {
        // Keys that were never rejected leave the error state alone.
        if (key !in signupRejectedDocs) return
        signupRejectedDocs = signupRejectedDocs - key
        if (signupRejectedDocs.isEmpty()) signupDocError = null
    }

    /** A new sign-up attempt drops any previous session's documents. */
    fun clearSignupDocs() {
        // The counter is bumped before anything is cleared, so any ingest finishing after this
        // point sees a stale generation.
        signupEpoch.incrementAndGet()           // invalidate in-flight ingests
        signupDocs.clear(); docPrep.clear(); docFail.clear()
        signupDocError = null; signupRejectedDocs = emptySet()
        sweepCameraTemps()
    }

    internal val signupEpoch = AtomicInteger(0)

    /** Normalise + store one picked/captured file. Camera temps are deleted at
     * every exit (success, failure, reset); a generation check drops results
     * that come back after [clearSignupDocs] — an in-flight pick can never
     * resurrect a cleared document. */
    fun ingestSignupDoc(key: String, uri: Uri, tmp: Uri? = null) {
        // The generation is read before the background decode starts. A reset that happens while
        // decoding bumps the counter, and the result is then dropped.
        val gen = signupEpoch.get()
        docPrep[key] = true; docFail[key] = false
        viewModelScope.launch {
            try {
                val b64 = withContext(Dispatchers.IO) { uriToJpegB64(uri) }
                // Returning here leaves docPrep untouched on purpose: clearSignupDocs already
                // emptied it. The finally block still deletes the camera temp.
                if (signupEpoch.get() != gen) return@launch   // session reset mid-flight
                if (b64 == null) docFail[key] = true
                else { signupDocs[key] = b64; acceptDocRetake(key) }
                docPrep[key] = false
            } finally {
                deleteCameraTemp(tmp)
            }
        }
    }

    /** A fresh JPEG capture target in the cache, shared through FileProvider. */
    fun newCameraCaptureUri(): Uri {
        val app = getApplication<Application>()
        val dir = File(app.cacheDir, CAMERA_TMP_DIR).apply { mkdirs() }
        val file = File(dir, "kyc_${System.currentTimeMillis()}.jpg")
        // FileProvider throws if the file lies outside its configured paths, so the directory and
        // authority must match that setup.
        return FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
    }

    /** Delete a camera temp that will not be ingested (cancelled capture). */
    fun discardCameraCapture(uri: Uri?) {
        if (uri == null) return
        // NonCancellable detaches the deletion from the scope's job, so clearing the ViewModel
        // does not stop it half-way.
        viewModelScope.launch(NonCancellable + Dispatchers.IO) { deleteCameraTemp(uri) }
    }

    /** Deletes leftover camera temps off the main thread. */
    fun sweepCameraTemps() {
        val dir = File(getApplication<Application>().cacheDir, CAMERA_TMP_DIR)
        viewModelScope.launch(NonCancellable + Dispatchers.IO) {
            // listFiles() is null when the dir was never created; that case is a no-op.
            dir.listFiles()?.forEach { runCatching { it.delete() } }
        }
    }

    private var sweptOrphanTemps = false

    /** Sweeps leftover camera temps at most once per ViewModel. */
    fun sweepCameraTempsOnce() {
        if (sweptOrphanTemps) return
        // The flag is set before sweeping, so a second call in the same ViewModel returns at once
        // even while the first sweep runs.
        sweptOrphanTemps = true
        sweepCameraTemps()
    }

    internal fun deleteCameraTemp(uri: Uri?) {
        // Only the final name segment is kept and resolved inside the camera temp dir. A uri from
        // elsewhere can therefore only ever delete a same-named file in that dir, and a blank or
        // null name deletes nothing.
        val name = uri?.lastPathSegment?.substringAfterLast('/')?.takeIf(String::isNotBlank)
            ?: return
        try { File(File(getApplication<Application>().cacheDir, CAMERA_TMP_DIR), name).delete() }
        catch (_: Exception) { /* best-effort hygiene */ }
    }

    /** Read a picked uri and re-encode it as JPEG base64, downscaled so the
     * longest side is at most ~1280px. Returns null if it cannot be read or decoded. */
    internal fun uriToJpegB64(uri: Uri): String? {
        val bytes = runCatching {
            getApplication<Application>().contentResolver.openInputStream(uri)
                ?.use { it.readBytes() }
        }.getOrNull() ?: return null
        return runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds only the size fields are filled and no bitmap is allocated,
            // so huge images cost nothing here.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            // inSampleSize is halved until both sides fit in 1280. For example, 4000x3000 gives
            // 2000x1500 at 2, still too wide, then 1000x750 at 4, so sample = 4. An unreadable
            // image leaves outWidth/outHeight at -1, so the loop exits with 1 and the second
            // decode returns null.
            while (bounds.outWidth / sample > 1280 || bounds.outHeight / sample > 1280) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                ?: return null
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 82, out)
            // NO_WRAP keeps the output on one line, so the string can go into a JSON body as is.
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }.getOrDefault(null)
    }

    /** Send the 2FA sign-up OTP; [onOtp] advances the screen. */
    fun signupStart(msisdn: String, businessName: String, onOtp: () -> Unit): Job =
        go("Could not send code") { runSignupStart(msisdn, businessName, onOtp) }

    /**
     * Submit the KYB application + 2FA OTP. On success the application is kept
     * as pending and [onDone] runs; a document rejection marks the named slots
     * ([markDocsRejected]), an OTP failure goes to [onOtpRejected], anything
     * else surfaces as a snackbar.
     */
    fun signupSubmit(
        body: JSONObject,
        onDocsRejected: (String) -> Unit,
        onOtpRejected: (String) -> Unit,
        onDone: () -> Unit,
    ): Job = go("Registration failed") {
        when (val r = BizApi.register(body)) {
            is Res.Ok -> {
                // The payload may come wrapped in "data" or at the top level; both shapes are
                // accepted.
                val d = r.data.optJSONObject("data") ?: r.data
                val code = d.optString("short_code")
                signupShortCode = code
                pendingMsisdn = signupMsisdn
                pendingCode = code
                appStatus = "pending"
                // The pending application is persisted before signupMsisdn is wiped, because it is
                // the only copy of the phone.
                session.setPending(signupMsisdn, code)
                signupMsisdn = ""
                clearSignupDocs()
                onDone()
            }
            is Res.Err -> when {
                r.code in DOC_ERROR_CODES -> {
                    val keys = markDocsRejected(r.message)
                    // A document error that names no known slot cannot highlight anything, so it
                    // falls back to a snackbar.
                    if (keys.isEmpty()) snackbar = r.message
                    else onDocsRejected(r.message)
                }
                r.code == OTP_ERROR_CODE -> onOtpRejected(r.message)
                else -> snackbar = r.message
            }
        }
    }

    /** Poll the pending application's status. A failure leaves the saved
     * status unchanged (the user can retry). */
    fun refreshStatus(): Job = viewModelScope.launch {
        // The phone is captured once, so the poll and the saved pending code refer to the same
        // application even if it is cleared mid-request.
        val m = pendingMsisdn
        if (m.isBlank()) return@launch
        statusBusy = true
        try {
            when (val r = BizApi.registerStatus(m)) {
                // An application cleared or replaced while the poll was out is not brought back.
                is Res.Ok -> if (pendingMsisdn == m) {
                    val d = r.data.optJSONObject("data") ?: r.data
                    // A blank status is treated as still pending.
                    appStatus = d.optString("status").ifBlank { "pending" }
                    d.optString("short_code").takeIf { it.isNotBlank() }?.let {
                        pendingCode = it
                        // A code that comes back is saved against the polled phone.
                        session.setPending(m, it)
                    }
                    val note = d.optString("review_note")
                    // optString turns a JSON null into "null" and a false value into "false"; both
                    // mean no note.
                    appNote = if (note.isBlank() || note == "false" || note == "null") "" else note
                }
                is Res.Err -> {}
            }
        } catch (_: Exception) {
            // best-effort poll — leave the saved status unchanged; the user can retry
        } finally {
            statusBusy = false
        }
    }

    /**
     * The login step reads loginPrefillCode, which is why the code is copied before switching.
     */
    fun statusSignIn() { loginPrefillCode = pendingCode; authStep = AuthStep.LOGIN }

    /** Forget the pending application, start a fresh sign-up and go to [to]. */
    fun clearApplication(to: AuthStep): Job = viewModelScope.launch {
        session.clearPending()
        pendingMsisdn = ""; pendingCode = ""; appStatus = "pending"; appNote = ""
        beginFreshSignup(); authStep = to
    }

    fun selectTheme(m: ThemeMode) { themeMode = m; viewModelScope.launch { session.setThemeMode(m.key()) } }
    fun setBiometric(e: Boolean) { biometricEnabled = e; viewModelScope.launch { session.setBiometric(e) } }
    fun unlock() { locked = false }

    /** Drop the splash gate. */
    fun markSplashDone() { splashDone = true }

    /** Welcome's 'Log in' tap → the login step. */
    fun goLogin() { authStep = AuthStep.LOGIN }

    /** Login's back affordance → the welcome step. Pure view navigation. */
    fun goWelcome() { authStep = AuthStep.WELCOME }

    /* ── Startup ───────────────────────────────────────────────────────────── */

    init {
        viewModelScope.launch {
            themeMode = themeModeOf(session.themeMode())
            biometricEnabled = session.biometric()

            // 1. Restore a saved session: keep the user in if the token still works.
            session.token()?.takeIf { it.isNotBlank() }?.let { saved ->
                token = saved
                when (val r = BizApi.dashboard(token)) {
                    is Res.Ok -> {
                        dash = r.data; merchantName = r.data.merchant
                        loggedIn = true
                        // A restored session starts locked whenever biometrics are on, so the gate
                        // shows before any data.
                        locked = biometricEnabled
                        registerPush()
                    }
                    is Res.Err -> session.clear()   // drop the stale token
                }
            }

            // 2. Only otherwise resume an in-flight application at the status gate.
            if (!loggedIn) {
                val pm = session.pendingMsisdn()
                if (!pm.isNullOrBlank()) {
                    pendingMsisdn = pm
                    pendingCode = session.pendingCode().orEmpty()
                    authStep = AuthStep.STATUS
                }
            }
            // The splash ends after both steps, whatever their outcome.
            loading = false
        }
    }

    /** Runs [block] with the busy flag set; an exception shows [err], if given. */
    private fun go(err: String?, block: suspend () -> Unit): Job = viewModelScope.launch {
        busy = true
        // With a null err, failures are swallowed silently; busy is reset either way.
        try { block() } catch (_: Exception) { err?.let { snackbar = it } } finally { busy = false }
    }

    private fun <T> loadInto(
        set: (Load) -> Unit, fetch: suspend () -> Res<T>, apply: (T) -> Unit,
    ): Job = viewModelScope.launch { set(Load.LOADING)
        when (val r = fetch()) { is Res.Ok -> { apply(r.data); set(Load.OK) }
            is Res.Err -> set(Load.ERROR) } }

    /* ── Login, with the 2FA challenge step in between ─────────────────────── */

    fun login(shortCode: String, msisdn: String, pin: String) = go("Login failed") { runLogin(shortCode, msisdn, pin) }

    fun verifyOtp(code: String) = go("Verification failed") {
        when (val r = BizApi.otpVerify(otpChallenge, code)) {
            is Res.Ok -> { otpPending = false; otpDevCode = null; completeLogin(r.data.first, r.data.second) }
            is Res.Err -> snackbar = r.message
        }
    }

    fun resendOtp() = go("Could not resend") {
        when (val r = BizApi.otpResend(otpChallenge)) {
            is Res.Ok -> {
                (r.data.optJSONObject("data") ?: r.data).optString("dev_code")
                    .takeIf { it.isNotBlank() }?.let { otpDevCode = it }
                snackbar = "Code resent"
            }
            is Res.Err -> snackbar = r.message
        }
    }

    /**
     * Dropping the challenge means a later verify must start from a fresh login.
     */
    fun cancelOtp() { otpPending = false; otpChallenge = ""; otpDevCode = null }

    internal suspend fun completeLogin(tok: String, name: String) {
        token = tok; merchantName = name
        // A successful login supersedes any pending application, so it is forgotten.
        session.clearPending()
        pendingMsisdn = ""; pendingCode = ""
        // The token is saved before loggedIn flips, so a restart right after login restores the
        // session.
        session.save(token); loggedIn = true
        loadDashboard(); registerPush()
    }

    /** Send this device's FCM token to the backend. Push is optional; failures are ignored. */
    private fun registerPush() {
        // Without a backend token the device cannot be tied to a merchant.
        if (token.isBlank()) return
        try {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { t ->
                    val fcm = if (t.isSuccessful) t.result else null
                    if (fcm.isNullOrBlank()) return@addOnCompleteListener
                    // token is read when the FCM result arrives; after a logout it is blank and
                    // the call goes out with "".
                    viewModelScope.launch { BizApi.registerDevice(token, fcm) }
                }
        } catch (_: Exception) { /* push optional */ }
    }

    fun loadDashboard() = go(null) {
        when (val r = BizApi.dashboard(token)) {
            is Res.Ok -> dash = r.data
            is Res.Err -> {}            // dashboard refresh is best-effort
        }
    }

    fun loadTransactions() = loadInto({ txnsState = it }, { BizApi.transactions(token) }, { txns = it })
    fun loadOperators()    = loadInto({ opsState = it  }, { BizApi.operators(token) },    { operators = it })

    /**
     * The dashboard is refreshed on every successful action before the caller's callback runs.
     */
    private fun done(r: Res<*>, ok: () -> Unit) = when (r) {
        is Res.Ok -> { loadDashboard(); ok() }
        is Res.Err -> { snackbar = r.message }
    }

    /** Outcome of a money action: done, an OTP to collect and re-submit
     * ([NeedOtp]), or a failure. */
    sealed class MoneyUi {
        data object Done : MoneyUi()
        data class NeedOtp(val hint: String, val devCode: String?, val testMode: Boolean) : MoneyUi()
        /** Non-OTP failure. [code] lets the caller react to specific errors
         * instead of a bare string. */
        data class Failed(
            val message: String,
            val code: String?,
        ) : MoneyUi() {
            /** `kyc_pending` / `entity_inactive` are entity-level: no OTP can
             * unblock them. */
            val blocking: Boolean get() = code in setOf("kyc_pending", "entity_inactive")
        }
    }

    private fun money(
        otpCode: String?,
        call: suspend (OtpAnswer?) -> Res<MoneyOut>,
        on: (MoneyUi) -> Unit,
    ) = go(null) { runMoney(otpCode, call, on) }

    /**
     * This holds the challenge between the first attempt and its OTP re-run; it is shared by all
     * money actions.
     */
    internal var moneyChallenge: String? = null

    /** Settle funds to [target]. [otpCode] is null on the first attempt; after a
     * [MoneyUi.NeedOtp] re-run the same action with the code. */
    fun settle(toType: String, target: String, amount: Double, pin: String, otpCode: String?, on: (MoneyUi) -> Unit) =
        money(otpCode, { o -> BizApi.settle(token, toType, target, amount, pin, o) }, on)

    /** Pay a supplier. */
    fun paySupplier(
        kind: String,
        code: String,
        amount: Double,
        pin: String,
        otpCode: String?,
        on: (MoneyUi) -> Unit,
    ) = money(otpCode, { o -> BizApi.paySupplier(token, kind, code, amount, pin, o) }, on)

    /** Reverse one of your sent payouts. */
    fun reverse(code: String, pin: String, otpCode: String?, on: (MoneyUi) -> Unit) =
        money(otpCode, { o -> BizApi.reverse(token, code, pin, o) }, on)

    fun addOperator(name: String, msisdn: String, pin: String, role: String, ok: () -> Unit) =
        go("Could not add") { done(BizApi.operatorAdd(token, name, msisdn, pin, role)) { loadOperators(); ok() } }

    fun toggleOperator(id: Int, active: Boolean) =
        go(null) { BizApi.operatorUpdate(token, id, active); loadOperators() }

    /** Ask a customer to pay you by payment prompt; on Ok the prompt is in flight. */
    fun requestMoney(customer: String, amount: Double, reference: String, ok: () -> Unit) =
        go("Request failed") { when (val r = BizApi.requestMoney(token, customer, amount, reference)) {
            is Res.Ok -> { snackbar = "Payment prompt sent — waiting for the customer to confirm."; ok() }
            is Res.Err -> snackbar = r.message
        } }

    /* ── POS + inventory ───────────────────────────────────────────────────── */

    fun loadProducts() = loadInto({ productsState = it }, { BizApi.products(token) }, { products = it })
    fun loadInventory() = loadInto({ invState = it }, { BizApi.inventory(token) }, { inventory = it })
    fun loadSales() = loadInto({ salesState = it }, { BizApi.sales(token) },
        { sales = it.first; todaySalesCount = it.second.first; todaySalesTotal = it.second.second })

    fun saveProduct(id: Int, name: String, sku: String, price: Double, cost: Double,
                    stock: Double, reorder: Double, ok: () -> Unit) = go("Could not save") {
        when (val r = BizApi.productSave(token, id, name, sku, price, cost, stock, reorder)) {
            is Res.Ok -> { loadProducts(); ok() }
            is Res.Err -> snackbar = r.message
        } }

    fun deleteProduct(id: Int) = go("Could not delete") {
        when (val r = BizApi.productDelete(token, id)) {
            is Res.Ok -> loadProducts()
            is Res.Err -> snackbar = r.message
        } }

    /** Add scanned/typed SKU to the cart (increments qty if already there). */
    fun scanToCart(sku: String, ok: () -> Unit) = go("Lookup failed") {
        when (val r = BizApi.productLookup(token, sku)) {
            is Res.Ok -> { addToCart(r.data); ok() }
            is Res.Err -> snackbar = r.message
        } }

    fun addToCart(p: Product) {
        val idx = cart.indexOfFirst { it.first.id == p.id }
        // A repeated product adds 1 to its quantity instead of adding a second line.
        cart = if (idx >= 0) cart.mapIndexed { i, e -> if (i == idx) e.first to e.second + 1 else e }
               else cart + (p to 1.0)
    }
    /**
     * A quantity of zero or less removes the line.
     */
    fun setQty(id: Int, qty: Double) { cart = if (qty <= 0.0) cart.filterNot { it.first.id == id }
        else cart.map { if (it.first.id == id) it.first to qty else it } }
    /**
     * An unpaid invoice is abandoned together with the cart.
     */
    fun clearCart() { cart = emptyList(); pendingSale = null }

    /** Lock the cart into an invoice awaiting the customer's PIN. */
    fun checkout(ok: () -> Unit) = go("Could not start sale") {
        if (cart.isEmpty()) { snackbar = "Cart is empty."; return@go }
        // Only product ids and quantities are sent, so the price comes from the server.
        when (val r = BizApi.createSale(token, cart.map { it.first.id to it.second })) {
            is Res.Ok -> { pendingSale = r.data; ok() }
            is Res.Err -> snackbar = r.message
        } }

    /** The customer's PIN pays the pending sale. */
    fun chargeSale(customer: String, pin: String, ok: () -> Unit) = go("Charge failed") {
        // Without a pending sale, nothing is charged and nothing is shown.
        val sale = pendingSale ?: return@go
        when (val r = BizApi.chargeSale(token, sale.saleId, customer, pin)) {
            is Res.Ok -> {
                val d = r.data.optJSONObject("data")
                // For example, total 1234.5 and code "S1" give "Paid KES 1,234.50 • S1"; a missing
                // data object gives "Paid KES 0.00 • ".
                lastReceipt = "Paid ${money(d?.optDouble("total") ?: 0.0)} • ${d?.optString("code").orEmpty()}"
                snackbar = lastReceipt
                // Stock, dashboard and sales all change after a sale, so all three are reloaded.
                clearCart(); loadProducts(); loadDashboard(); loadSales(); ok()
            }
            is Res.Err -> snackbar = r.message
        } }

    /**
     * This is a local estimate; for example, price 50.0 at qty 2.5 is 125.0. The invoice total
     * comes from the server.
     */
    val cartTotal: Double get() = cart.sumOf { it.first.price * it.second }

    /** Refreshes the dashboard while a session is open and unlocked. */
    fun syncLive() = viewModelScope.launch {
        // Nothing is fetched while logged out, locked, or without a token.
        if (!loggedIn || locked || token.isBlank()) return@launch
        val r = BizApi.dashboard(token)
        if (r is Res.Ok) dash = r.data
    }

    fun logout() = viewModelScope.launch { session.clear(); token = ""; loggedIn = false; dash = null
        // Nothing of this merchant's is left for the next one to log in on this device.
        merchantName = ""; txns = emptyList(); operators = emptyList(); products = emptyList(); inventory = null
        sales = emptyList(); todaySalesCount = 0; todaySalesTotal = 0.0; clearCart(); lastReceipt = null
        otpChallenge = ""; moneyChallenge = null }

    companion object {
        /** Error code of a rejected sign-up OTP. */
        const val OTP_ERROR_CODE = "otp_invalid"

        /** Error codes that mean the submitted documents were rejected. */
        val DOC_ERROR_CODES = setOf("kyc_incomplete", "document_rejected")

        private const val CAMERA_TMP_DIR = "docs"
        private val fmt = DecimalFormat("#,##0.00")
        /**
         * Uses two decimals and comma grouping; for example, 1234567.891 becomes "KES
         * 1,234,567.89".
         */
        fun money(v: Double, cur: String = "KES") = "$cur ${fmt.format(v)}"
    }
}

/** The KYC document keys. A server rejection message
 *  names the ones that have to be taken again. */
private val KYC_DOC_KEYS = listOf(
    "id_front", "id_back", "selfie", "business_permit",
)

/** Keys whose name (without underscores) appears among the
 *  message's letters. */
fun rejectedDocKeys(message: String): Set<String> {
    val m = message.lowercase()
    return KYC_DOC_KEYS.filter {
        // Example: "ID front is blurry" gives letters "idfrontisblurry", which contains "idfront",
        // so {id_front}.
        it.replace("_", "") in m.filter(Char::isLetter)
    }.toSet()
}
