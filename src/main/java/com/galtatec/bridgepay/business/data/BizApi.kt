/*
 * Wraps the merchant backend's JSON endpoints as suspend functions that return Res values. Every
 * public function goes through call, which POSTs a JSON body on the IO dispatcher and turns a bad
 * HTTP status or a "status":"error" payload into Res.Err. Callers then unwrap the "data" object
 * with dataOf and map its fields into typed results. PIN-gated money operations go through money,
 * which may return an OTP challenge, and the caller repeats the same operation with an OtpAnswer.
 * Authenticated calls take the bearer token that login or otpVerify returns.
 */
package com.galtatec.bridgepay.business.data

import com.galtatec.bridgepay.business.BuildConfig
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/** Client for the merchant business API endpoints. */
object BizApi {
    /** The API base: BuildConfig.API_BASE, or the "bizapi.base" system property where a run sets one. */
    internal val base get() = System.getProperty("bizapi.base") ?: BuildConfig.API_BASE

    /**
     * Runs on Dispatchers.IO, so it can be called from the main thread. A null token leaves out
     * the Authorization header. Every caller in this object passes a body, even an empty one.
     */
    private suspend fun call(path: String, body: JSONObject?, token: String?): Res<JSONObject> =
        withContext(Dispatchers.IO) {
            // Declared outside the try so the finally block can disconnect even when opening or
            // writing fails.
            var c: HttpURLConnection? = null
            try {
                c = (URL("$base$path").openConnection() as HttpURLConnection).apply {
                    // Every endpoint is hit with POST, including reads such as dashboard. Both
                    // timeouts are 20 seconds, given in milliseconds.
                    requestMethod = "POST"; connectTimeout = 20000; readTimeout = 20000
                    setRequestProperty("Accept", "application/json")
                    if (token != null) setRequestProperty("Authorization", "Bearer $token")
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        // Kotlin's toByteArray encodes as UTF-8, and the body is sent before
                        // responseCode is read below.
                        outputStream.use { it.write(body.toString().toByteArray()) }
                    }
                }
                val code = c.responseCode
                // A non-2xx reply carries its payload on errorStream, which can be null. That case
                // falls back to "{}" so the parser still gets an object.
                val text = (if (code in 200..299) c.inputStream else c.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: "{}"
                // A non-JSON body makes JSONObject throw, and the catch below turns that into
                // Res.Err with the parser's message.
                val json = if (text.isBlank()) JSONObject() else JSONObject(text)
                // Either a non-2xx status or a payload whose status is "error" counts as failure.
                // For example, a 503 with an empty body gives Err("Failed (503)", null), while a
                // 200 carrying {"status":"error","message":"Bad PIN","code":"X"} gives Err("Bad
                // PIN", "X"). A blank code becomes null.
                if (code !in 200..299 || json.optString("status") == "error")
                    Res.Err(json.optString("message", "Failed ($code)"),
                        json.optString("code").takeIf { it.isNotBlank() })
                else Res.Ok(json)
            } catch (e: Exception) { Res.Err(e.message ?: "Network error") }
            finally { c?.disconnect() }
        }

    /**
     * When "data" is absent, an empty object comes back, so later reads fall back to org.json
     * defaults: empty strings, false, 0 for optInt and NaN for optDouble.
     */
    private fun dataOf(j: JSONObject) = j.optJSONObject("data") ?: JSONObject()

    /**
     * Sends this device's push token, with the platform fixed to android, and returns the raw
     * response.
     */
    suspend fun registerDevice(token: String?, fcmToken: String): Res<JSONObject> =
        call("/biz/device/register", JSONObject()
            .put("platform", "android").put("token", fcmToken), token)

    /** Signs in a merchant operator. Returns a token, or a login OTP challenge when step-up is required. */
    suspend fun login(shortCode: String, msisdn: String, pin: String, deviceId: String): Res<LoginOut> {
        // The PIN travels in the body and the device name is fixed. No session token exists yet,
        // so null is passed.
        val body = JSONObject()
            .put("short_code", shortCode)
            .put("msisdn", msisdn)
            .put("pin", pin)
            .put("device_id", deviceId)
            .put("device_name", "Merchant App")
        return when (val r = call("/biz/login", body, null)) {
            is Res.Err -> r
            is Res.Ok -> {
                val o = dataOf(r.data)
                // On step-up, the Otp branch carries the challenge id that otpVerify or otpResend
                // need, and a blank dev_code becomes null. Otherwise Done carries the token and
                // the merchant name, which is empty when no merchant object is present.
                if (o.optBoolean("otp_required"))
                    Res.Ok(LoginOut.Otp(o.optString("challenge_id"),
                        o.optString("dev_code").takeIf { it.isNotBlank() },
                        o.optString("hint"), o.optBoolean("test_mode")))
                else Res.Ok(LoginOut.Done(o.optString("token"),
                    o.optJSONObject("merchant")?.optString("name").orEmpty()))
            }
        }
    }

    /**
     * Answers a login challenge and returns the token paired with the merchant name, parsed the
     * same way as login's Done branch.
     */
    suspend fun otpVerify(challengeId: String, code: String): Res<Pair<String, String>> =
        when (val r = call("/auth/otp/verify",
            JSONObject().put("challenge_id", challengeId).put("code", code), null)) {
            is Res.Ok -> Res.Ok((dataOf(r.data).optString("token")) to (dataOf(r.data).optJSONObject("merchant")?.optString("name").orEmpty()))
            is Res.Err -> r
        }

    /**
     * Asks for the code of an existing challenge to be sent again and returns the raw response.
     */
    suspend fun otpResend(challengeId: String): Res<JSONObject> =
        call("/auth/otp/resend", JSONObject().put("challenge_id", challengeId), null)

    /** Starts self-service registration of a business. */
    suspend fun registerStart(msisdn: String, businessName: String): Res<JSONObject> =
        call("/biz/register/start", JSONObject().put("msisdn", msisdn).put("business_name", businessName), null)

    /** Completes self-service registration of a business. */
    suspend fun register(body: JSONObject): Res<JSONObject> =
        call("/biz/register", body, null)

    /** Fetches the registration status for a number. */
    suspend fun registerStatus(msisdn: String): Res<JSONObject> =
        call("/biz/register/status", JSONObject().put("msisdn", msisdn), null)

    /**
     * Currency defaults to KES and requires_kyc to false. Missing amounts come out as NaN because
     * optDouble gets no fallback here.
     */
    suspend fun dashboard(token: String?): Res<Dash> =
        when (val r = call("/biz/dashboard", JSONObject(), token)) {
            is Res.Err -> r
            is Res.Ok -> {
                val o = dataOf(r.data); val m = o.optJSONObject("merchant") ?: JSONObject()
                Res.Ok(Dash(o.optDouble("balance"), o.optString("currency", "KES"),
                    o.optDouble("today_collections"), o.optInt("today_collections_count"),
                    o.optDouble("today_payments"), o.optInt("today_payments_count"),
                    m.optString("name"), m.optString("operator"),
                    o.optBoolean("requires_kyc", false)))
            }
        }

    /**
     * Sends a limit of 50. A missing transactions array gives an empty list rather than an error.
     */
    suspend fun transactions(token: String?): Res<List<BizTxn>> =
        when (val r = call("/biz/transactions", JSONObject().put("limit", 50), token)) {
            is Res.Err -> r
            is Res.Ok -> {
                val a = dataOf(r.data).optJSONArray("transactions") ?: JSONArray()
                Res.Ok((0 until a.length()).map {
                    val o = a.getJSONObject(it)
                    BizTxn(o.optString("code"), o.optString("type"), o.optDouble("amount"),
                        o.optString("direction"), o.optString("counterparty"),
                        o.optString("state"), o.optString("date"))
                })
            }
        }

    // ── Money (PIN-gated, returns data or an OTP challenge) ──

    private suspend fun money(path: String, body: JSONObject, token: String?, pin: String, otp: OtpAnswer?): Res<MoneyOut> {
        // The PIN and any OTP answer are written into the caller's body object, so each operation
        // below builds a fresh JSONObject per call. On the first attempt otp is null. If the reply
        // sets otp_required, the caller repeats the operation with an OtpAnswer holding the
        // returned challenge id and the user's code.
        body.put("pin", pin)
        if (otp != null) body.put("otp_challenge_id", otp.challengeId).put("otp_code", otp.code)
        return when (val r = call(path, body, token)) {
            is Res.Err -> r
            is Res.Ok -> {
                val o = dataOf(r.data)
                // Done keeps the whole data object, since its fields differ from endpoint to
                // endpoint.
                if (o.optBoolean("otp_required"))
                    Res.Ok(MoneyOut.Otp(o.optString("challenge_id"),
                        o.optString("dev_code").takeIf { it.isNotBlank() },
                        o.optString("hint"), o.optBoolean("test_mode")))
                else Res.Ok(MoneyOut.Done(o))
            }
        }
    }

    /**
     * Moves funds out to a target of the given type. It passes through money, so it can come back
     * as an OTP challenge.
     */
    suspend fun settle(token: String?, toType: String, target: String, amount: Double, pin: String, otp: OtpAnswer? = null) =
        money("/biz/settle", JSONObject().put("to_type", toType).put("target", target).put("amount", amount), token, pin, otp)

    /**
     * Pays a supplier identified by kind and code. Like settle, it is PIN-gated and may need an
     * OTP retry.
     */
    suspend fun paySupplier(token: String?, kind: String, code: String, amount: Double, pin: String, otp: OtpAnswer? = null) =
        money("/biz/pay_supplier", JSONObject().put("kind", kind).put("code", code).put("amount", amount), token, pin, otp)

    // ── Team (operators) ──
    suspend fun operators(token: String?): Res<List<Operator>> =
        when (val r = call("/biz/operators", JSONObject(), token)) {
            is Res.Err -> r
            is Res.Ok -> {
                // A missing operators array gives an empty list. Each entry's id defaults to 0 and
                // active defaults to false.
                val a = dataOf(r.data).optJSONArray("operators") ?: JSONArray()
                Res.Ok((0 until a.length()).map { val o = a.getJSONObject(it)
                    Operator(o.optInt("id"), o.optString("name"), o.optString("msisdn"),
                        o.optString("role"), o.optBoolean("active")) })
            }
        }

    /**
     * Sends the new operator's PIN and role in the body and returns the raw response.
     */
    suspend fun operatorAdd(token: String?, name: String, msisdn: String, pin: String, role: String) =
        call("/biz/operators/add",
            JSONObject().put("name", name).put("msisdn", msisdn).put("pin", pin).put("role", role), token)

    /**
     * Sets the active flag of the operator with this id.
     */
    suspend fun operatorUpdate(token: String?, id: Int, active: Boolean) =
        call("/biz/operators/update", JSONObject().put("id", id).put("active", active), token)

    // ── Transactions ──
    suspend fun reverse(token: String?, code: String, pin: String, otp: OtpAnswer? = null) =
        money("/biz/reverse", JSONObject().put("code", code), token, pin, otp)

    /**
     * Unlike the money operations, this is not PIN-gated: it posts the request and returns the raw
     * response.
     */
    suspend fun requestMoney(token: String?, customer: String, amount: Double, reference: String) =
        call("/biz/request", JSONObject()
            .put("customer_msisdn", customer).put("amount", amount).put("reference", reference), token)

    // ── Products ──
    private fun product(o: JSONObject) = Product(o.optInt("id"), o.optString("name"),
        o.optString("sku"), o.optDouble("price"), o.optDouble("cost"), o.optDouble("stock_qty"),
        o.optDouble("reorder_point"), o.optBoolean("low_stock"),
        o.optBoolean("track_stock", true), o.optString("category"), o.optDouble("margin_pct"))

    /**
     * Each entry goes through product, where track_stock defaults to true when the field is
     * missing.
     */
    suspend fun products(token: String?): Res<List<Product>> =
        when (val r = call("/biz/products", JSONObject(), token)) {
            is Res.Err -> r
            is Res.Ok -> {
                val a = dataOf(r.data).optJSONArray("products") ?: JSONArray()
                Res.Ok((0 until a.length()).map { product(a.getJSONObject(it)) })
            }
        }

    /**
     * The result is parsed from the reply rather than from the arguments. Fields not sent here,
     * such as low_stock, category and margin_pct, therefore come from the server.
     */
    suspend fun productSave(token: String?, id: Int, name: String, sku: String,
                            price: Double, cost: Double, stock: Double, reorder: Double): Res<Product> =
        when (val r = call("/biz/products/save", JSONObject()
            .put("id", id).put("name", name).put("sku", sku)
            .put("price", price).put("cost", cost).put("stock_qty", stock)
            .put("reorder_point", reorder), token)) {
            is Res.Err -> r
            is Res.Ok -> Res.Ok(product(dataOf(r.data)))
        }

    /**
     * Returns the raw response for the deletion of the product with this id.
     */
    suspend fun productDelete(token: String?, id: Int) =
        call("/biz/products/delete", JSONObject().put("id", id), token)

    /**
     * Finds a single product by SKU and parses it with the same mapping as products.
     */
    suspend fun productLookup(token: String?, sku: String): Res<Product> =
        when (val r = call("/biz/product/lookup", JSONObject().put("sku", sku), token)) {
            is Res.Err -> r
            is Res.Ok -> Res.Ok(product(dataOf(r.data)))
        }

    // ── Inventory ──
    suspend fun inventory(token: String?): Res<InventoryInfo> =
        when (val r = call("/biz/inventory", JSONObject(), token)) {
            is Res.Err -> r
            is Res.Ok -> {
                val o = dataOf(r.data)
                // Only the low_stock array is turned into Product entries. The counts and stock
                // value sit beside it, and currency defaults to KES.
                val a = o.optJSONArray("low_stock") ?: JSONArray()
                Res.Ok(InventoryInfo((0 until a.length()).map { product(a.getJSONObject(it)) },
                    o.optInt("sku_count"), o.optDouble("stock_value"), o.optString("currency", "KES")))
            }
        }

    // ── Point of Sale ──
    suspend fun createSale(token: String?, items: List<Pair<Int, Double>>): Res<SaleResult> {
        val arr = JSONArray()
        // Each pair is (product id, quantity), and the quantity is a Double. An empty list sends
        // an empty items array.
        items.forEach { arr.put(JSONObject().put("product_id", it.first).put("qty", it.second)) }
        return when (val r = call("/biz/sale", JSONObject().put("items", arr), token)) {
            is Res.Err -> r
            is Res.Ok -> { val o = dataOf(r.data)
                // The returned sale_id is the value chargeSale takes. The reference and qr strings
                // are passed through unchanged.
                Res.Ok(SaleResult(o.optInt("sale_id"), o.optString("reference"),
                    o.optDouble("subtotal"), o.optString("qr"))) }
        }
    }

    /**
     * Charges an existing sale to a customer, sending the customer's PIN, and returns the raw
     * response.
     */
    suspend fun chargeSale(token: String?, saleId: Int, customer: String, pin: String) =
        call("/biz/sale/charge", JSONObject()
            .put("sale_id", saleId).put("customer_msisdn", customer).put("customer_pin", pin), token)

    suspend fun sales(token: String?): Res<Pair<List<SaleRow>, Pair<Int, Double>>> =
        when (val r = call("/biz/sales", JSONObject().put("limit", 40), token)) {
            is Res.Err -> r
            is Res.Ok -> {
                val o = dataOf(r.data)
                val a = o.optJSONArray("sales") ?: JSONArray()
                // Each row maps reference, total, customer, code and date. Missing strings become
                // empty and a missing total becomes NaN.
                val rows = (0 until a.length()).map { val s = a.getJSONObject(it)
                    SaleRow(s.optString("reference"), s.optDouble("total"),
                        s.optString("customer"), s.optString("code"), s.optString("date")) }
                // The rows are paired with today's totals. For example, data with two sales,
                // today_count 5 and today_total 1200.0 yields (two rows, (5, 1200.0)).
                Res.Ok(rows to (o.optInt("today_count") to o.optDouble("today_total")))
            }
        }
}
