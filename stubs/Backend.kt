/*
 * Stand-in for the merchant API that the app's BizApi calls: the real backend can't be had here.
 * A small HTTP server on 127.0.0.1 with its state in memory: sign-up with a one-time code and
 * document checks, applications and their review (POST /review/decide), operators' logins with a
 * new-device OTP step, a ledger per merchant, money actions with PIN, balance and an OTP step-up
 * above OTP_ABOVE, customers' wallets (stubs/customers.csv) for sale charges and payment prompts,
 * team, products, inventory and sales. Every path is POST with JSON; replies are
 * {"status":"ok","data":{..}} or an HTTP error with {"status":"error","code":..,"message":..}.
 * In test mode (the default) one-time codes come back in the replies, the only way they reach the app here.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class Backend(private val customersFile: File = File("stubs/customers.csv"), private val testMode: Boolean = true) {
    private class Fail(val http: Int, val code: String, message: String) : Exception(message)
    private class Operator(val id: Int, var name: String, val msisdn: String, var pin: String, val role: String,
                           var active: Boolean = true, val devices: MutableSet<String> = mutableSetOf())
    private class Txn(val code: String, val type: String, val amount: Double, val direction: String,
                      val counterparty: String, var state: String, val at: LocalDateTime = LocalDateTime.now())
    private class Product(val id: Int, var name: String, var sku: String, var price: Double, var cost: Double,
                          var stock: Double, var reorder: Double)
    private class Sale(val id: Int, val reference: String, val items: List<Pair<Product, Double>>, val total: Double,
                       var customer: String = "", var code: String = "", var paidAt: LocalDateTime? = null)
    private class Merchant(val name: String, val msisdn: String, val shortCode: String) {
        var status = "pending"; var note = ""
        val operators = mutableListOf<Operator>(); val ledger = mutableListOf<Txn>()
        val products = mutableListOf<Product>(); val sales = mutableListOf<Sale>()
        /** A reversed payout stays a movement out; its reversal is the movement back in. */
        val balance get() = ledger.filter { it.state != "pending" }.sumOf { if (it.direction == "in") it.amount else -it.amount }
    }
    private class Challenge(val opKey: Pair<Merchant, Operator>, val device: String?, var code: String)
    private class Customer(val pin: String, var balance: Double)

    private val customers = mutableMapOf<String, Customer>()
    private val signupCodes = mutableMapOf<String, String>()
    private val merchants = mutableListOf<Merchant>()
    private val tokens = mutableMapOf<String, Pair<Merchant, Operator>>()
    private val challenges = mutableMapOf<String, Challenge>()
    private var seq = 1000
    private var server: HttpServer? = null
    private val day = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /** Starts on 127.0.0.1:[port] (0 picks a free one); returns the port. */
    fun start(port: Int = 0): Int {
        customersFile.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach {
            val (phone, pin, balance) = it.split(",").map(String::trim)
            customers[phone] = Customer(pin, balance.toDouble())
        }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.start(); server = s
        return s.address.port
    }

    fun stop() { server?.stop(0) }

    private fun handle(ex: HttpExchange) {
        val (status, reply) = try {
            val body = ex.requestBody.readBytes().decodeToString().ifBlank { "{}" }
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val data = synchronized(this) { route(ex.requestURI.path, JSONObject(body), token) }
            // The sign-up code travels at the top level of the reply, beside "data".
            200 to JSONObject().put("status", "ok").put("debug_otp", data.remove("debug_otp")).put("data", data)
        } catch (f: Fail) {
            f.http to JSONObject().put("status", "error").put("code", f.code).put("message", f.message)
        } catch (e: Exception) {
            400 to JSONObject().put("status", "error").put("code", "bad_request").put("message", "Bad request: ${e.message}")
        }
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(fullPath: String, b: JSONObject, token: String?): JSONObject = when (val path = fullPath.substringAfter("/v1", fullPath)) {
        "/biz/register/start" -> registerStart(b)
        "/biz/register" -> register(b)
        "/biz/register/status" -> merchantByPhone(b.optString("msisdn")).let {
            JSONObject().put("status", it.status).put("short_code", it.shortCode).put("review_note", it.note)
        }
        "/review/decide" -> decide(b)
        "/biz/login" -> login(b)
        "/auth/otp/verify" -> otpVerify(b)
        "/auth/otp/resend" -> otpResend(b)
        else -> authed(path, b, session(token))
    }

    private fun authed(path: String, b: JSONObject, who: Pair<Merchant, Operator>): JSONObject {
        val m = who.first
        return when (path) {
            "/biz/device/register" -> JSONObject().put("registered", b.optString("token").isNotBlank())
            "/biz/dashboard" -> dashboard(who)
            "/biz/transactions" -> JSONObject().put("transactions", JSONArray(m.ledger.reversed().take(b.optInt("limit", 50)).map {
                JSONObject().put("code", it.code).put("type", it.type).put("amount", it.amount).put("direction", it.direction)
                    .put("counterparty", it.counterparty).put("state", it.state).put("date", it.at.format(day))
            }))
            "/biz/settle" -> money(who, b, "settlement", "${b.optString("to_type")} ${b.optString("target")}", b.optDouble("amount"))
            "/biz/pay_supplier" -> money(who, b, "supplier_payment", "${b.optString("kind")} ${b.optString("code")}", b.optDouble("amount"))
            "/biz/reverse" -> reverse(who, b)
            "/biz/request" -> request(m, b)
            "/biz/operators" -> JSONObject().put("operators", JSONArray(m.operators.map(::operatorJson)))
            "/biz/operators/add" -> operatorJson(addOperator(m, b))
            "/biz/operators/update" -> {
                val op = m.operators.firstOrNull { it.id == b.optInt("id") } ?: throw Fail(404, "not_found", "No such operator.")
                if (op.role == "owner") throw Fail(403, "forbidden", "The owner can't be deactivated.")
                op.active = b.optBoolean("active"); operatorJson(op)
            }
            "/biz/products" -> JSONObject().put("products", JSONArray(m.products.map(::productJson)))
            "/biz/products/save" -> productJson(saveProduct(m, b))
            "/biz/products/delete" -> JSONObject().put("deleted", m.products.removeIf { it.id == b.optInt("id") })
            "/biz/product/lookup" -> productJson(m.products.firstOrNull { it.sku.equals(b.optString("sku"), true) }
                ?: throw Fail(404, "not_found", "No product with SKU ${b.optString("sku")}."))
            "/biz/inventory" -> JSONObject().put("low_stock", JSONArray(m.products.filter(::low).map(::productJson)))
                .put("sku_count", m.products.size).put("stock_value", m.products.sumOf { it.cost * it.stock }).put("currency", "KES")
            "/biz/sale" -> createSale(m, b)
            "/biz/sale/charge" -> charge(m, b)
            "/biz/sales" -> {
                val paid = m.sales.filter { it.paidAt != null }
                val today = paid.filter { it.paidAt!!.toLocalDate() == LocalDate.now() }
                JSONObject().put("sales", JSONArray(paid.reversed().take(b.optInt("limit", 40)).map {
                    JSONObject().put("reference", it.reference).put("total", it.total).put("customer", it.customer)
                        .put("code", it.code).put("date", it.paidAt!!.format(day))
                })).put("today_count", today.size).put("today_total", today.sumOf { it.total })
            }
            else -> throw Fail(404, "not_found", "No such path: $path")
        }
    }

    // ── Sign-up and review ──
    private fun registerStart(b: JSONObject): JSONObject {
        val phone = phoneOf(b.optString("msisdn"))
        if (b.optString("business_name").isBlank()) throw Fail(400, "invalid_request", "Enter the business name.")
        if (merchants.any { it.msisdn == phone && it.status != "rejected" }) throw Fail(409, "exists", "This phone already has an application.")
        val code = newCode(); signupCodes[phone] = code
        return JSONObject().put("sent_to", mask(phone)).also { if (testMode) it.put("debug_otp", code) }
    }

    private fun register(b: JSONObject): JSONObject {
        val phone = phoneOf(b.optString("msisdn"))
        if (signupCodes[phone] == null || signupCodes[phone] != b.optString("otp")) throw Fail(400, "otp_invalid", "The code is wrong or has expired.")
        val missing = listOf("business_name", "owner_name", "id_number", "dob").filter { b.optString(it).isBlank() }
        if (missing.isNotEmpty()) throw Fail(400, "invalid_request", "Missing: ${missing.joinToString { it.replace('_', ' ') }}.")
        pinOf(b.optString("pin"))
        val docs = b.optJSONObject("documents") ?: JSONObject()
        val keys = listOf("id_front", "id_back", "selfie", "business_permit")
        keys.filter { docs.optString(it).isBlank() }.takeIf { it.isNotEmpty() }?.let {
            throw Fail(422, "kyc_incomplete", "Missing documents: ${it.joinToString { k -> k.replace('_', ' ') }}.")
        }
        keys.firstOrNull { !isJpeg(docs.optString(it)) }?.let {
            throw Fail(422, "document_rejected", "The ${it.replace('_', ' ')} is not a readable JPEG photo. Take it again.")
        }
        signupCodes.remove(phone)
        merchants.removeIf { it.msisdn == phone }
        val m = Merchant(b.optString("business_name"), phone, (100000 + ++seq).toString())
        m.operators += Operator(1, b.optString("owner_name"), phone, b.optString("pin"), "owner")
        merchants += m
        return JSONObject().put("short_code", m.shortCode).put("status", m.status)
    }

    private fun isJpeg(b64: String) = runCatching {
        val bytes = Base64.getDecoder().decode(b64)
        bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() &&
            ImageIO.read(ByteArrayInputStream(bytes)) != null
    }.getOrDefault(false)

    /** A reviewer's decision: `approved` or `rejected`, with a note. */
    private fun decide(b: JSONObject): JSONObject {
        val m = merchants.firstOrNull { it.shortCode == b.optString("short_code") } ?: throw Fail(404, "not_found", "No such application.")
        m.status = b.optString("decision").takeIf { it == "approved" || it == "rejected" }
            ?: throw Fail(400, "invalid_request", "The decision is approved or rejected.")
        m.note = b.optString("note")
        return JSONObject().put("short_code", m.shortCode).put("status", m.status)
    }

    private fun merchantByPhone(phone: String) = merchants.lastOrNull { it.msisdn == phone }
        ?: throw Fail(404, "not_found", "No application for this phone.")

    // ── Login ──
    private fun login(b: JSONObject): JSONObject {
        val m = merchants.firstOrNull { it.shortCode == b.optString("short_code") && it.status == "approved" }
        val op = m?.operators?.firstOrNull { it.msisdn == b.optString("msisdn") && it.pin == b.optString("pin") }
            ?: throw Fail(401, "invalid_credentials", "Wrong business code, phone or PIN.")
        if (!op.active) throw Fail(403, "operator_inactive", "This operator has been deactivated.")
        val device = b.optString("device_id")
        if (device in op.devices) return tokenFor(m, op)
        return challenge(m to op, device, "hint")
    }

    private fun challenge(who: Pair<Merchant, Operator>, device: String?, hintKey: String): JSONObject {
        val id = UUID.randomUUID().toString(); val c = Challenge(who, device, newCode()); challenges[id] = c
        return JSONObject().put("otp_required", true).put("challenge_id", id).put(hintKey, mask(who.second.msisdn))
            .put("test_mode", testMode).also { if (testMode) it.put("dev_code", c.code) }
    }

    private fun otpVerify(b: JSONObject): JSONObject {
        val c = challenges[b.optString("challenge_id")]?.takeIf { it.device != null }
            ?: throw Fail(400, "otp_expired", "This code has expired. Log in again.")
        if (c.code != b.optString("code")) throw Fail(400, "otp_invalid", "Wrong code. Try again.")
        challenges.remove(b.optString("challenge_id"))
        c.opKey.second.devices += c.device!!
        return tokenFor(c.opKey.first, c.opKey.second)
    }

    private fun otpResend(b: JSONObject): JSONObject {
        val c = challenges[b.optString("challenge_id")] ?: throw Fail(400, "otp_expired", "This code has expired. Log in again.")
        c.code = newCode()
        return JSONObject().put("sent_to", mask(c.opKey.second.msisdn)).also { if (testMode) it.put("dev_code", c.code) }
    }

    private fun tokenFor(m: Merchant, op: Operator): JSONObject {
        val t = UUID.randomUUID().toString(); tokens[t] = m to op
        return JSONObject().put("token", t).put("merchant", JSONObject().put("name", m.name))
    }

    private fun session(token: String?) = tokens[token]?.takeIf { it.second.active }
        ?: throw Fail(401, "unauthorized", "Your session has ended. Log in again.")

    // ── Money ──
    private fun dashboard(who: Pair<Merchant, Operator>): JSONObject {
        val today = who.first.ledger.filter { it.state == "completed" && it.at.toLocalDate() == LocalDate.now() }
        val ins = today.filter { it.direction == "in" && it.type != "reversal" }; val outs = today.filter { it.direction == "out" }
        return JSONObject().put("balance", who.first.balance).put("currency", "KES")
            .put("today_collections", ins.sumOf { it.amount }).put("today_collections_count", ins.size)
            .put("today_payments", outs.sumOf { it.amount }).put("today_payments_count", outs.size)
            .put("merchant", JSONObject().put("name", who.first.name).put("operator", who.second.name))
            .put("requires_kyc", false)
    }

    /** PIN, amount, [check], then the OTP step-up above [OTP_ABOVE]; [act] moves the money. */
    private fun stepUp(who: Pair<Merchant, Operator>, b: JSONObject, amount: Double, check: () -> Unit, act: () -> JSONObject): JSONObject {
        if (b.optString("pin") != who.second.pin) throw Fail(403, "invalid_pin", "Wrong PIN.")
        if (amount.isNaN() || amount <= 0) throw Fail(400, "invalid_amount", "Enter an amount above zero.")
        check()
        if (amount > OTP_ABOVE) {
            val id = b.optString("otp_challenge_id")
            if (id.isBlank()) return challenge(who, null, "hint")
            val c = challenges[id]?.takeIf { it.opKey == who && it.device == null }
                ?: throw Fail(400, "otp_expired", "This code has expired. Start again.")
            if (c.code != b.optString("otp_code")) throw Fail(400, "otp_invalid", "Wrong code. Try again.")
            challenges.remove(id)
        }
        return act()
    }

    private fun money(who: Pair<Merchant, Operator>, b: JSONObject, type: String, to: String, amount: Double) = stepUp(who, b, amount, {
        if (to.substringAfter(' ').isBlank()) throw Fail(400, "invalid_target", "Enter where the money goes.")
        if (amount > who.first.balance) throw Fail(400, "insufficient_funds", "Your balance is too low.")
    }) {
        val t = Txn(nextCode("T"), type, amount, "out", to, "completed"); who.first.ledger += t
        JSONObject().put("code", t.code).put("balance", who.first.balance)
    }

    private fun reverse(who: Pair<Merchant, Operator>, b: JSONObject): JSONObject {
        val t = who.first.ledger.firstOrNull { it.code == b.optString("code") && it.direction == "out" && it.state == "completed" }
            ?: throw Fail(400, "not_reversible", "Only a completed payout can be reversed.")
        return stepUp(who, b, t.amount, {}) {
            t.state = "reversed"
            val r = Txn(nextCode("R"), "reversal", t.amount, "in", t.counterparty, "completed"); who.first.ledger += r
            JSONObject().put("code", r.code).put("balance", who.first.balance)
        }
    }

    private fun request(m: Merchant, b: JSONObject): JSONObject {
        val phone = b.optString("customer_msisdn")
        if (phone !in customers) throw Fail(404, "customer_not_found", "No wallet for $phone.")
        val amount = b.optDouble("amount")
        if (amount.isNaN() || amount <= 0) throw Fail(400, "invalid_amount", "Enter an amount above zero.")
        val t = Txn(nextCode("Q"), "payment_request", amount, "in", phone, "pending"); m.ledger += t
        return JSONObject().put("code", t.code).put("state", t.state).put("reference", b.optString("reference"))
    }

    // ── Team ──
    private fun operatorJson(o: Operator) = JSONObject().put("id", o.id).put("name", o.name).put("msisdn", o.msisdn)
        .put("role", o.role).put("active", o.active)

    private fun addOperator(m: Merchant, b: JSONObject): Operator {
        val phone = phoneOf(b.optString("msisdn"))
        if (b.optString("name").isBlank()) throw Fail(400, "invalid_request", "Enter the operator's name.")
        if (b.optString("role") !in setOf("cashier", "manager")) throw Fail(400, "invalid_request", "The role is cashier or manager.")
        if (m.operators.any { it.msisdn == phone }) throw Fail(409, "exists", "This phone is already on the team.")
        return Operator(m.operators.maxOf { it.id } + 1, b.optString("name"), phone, pinOf(b.optString("pin")), b.optString("role"))
            .also { m.operators += it }
    }

    // ── Shop ──
    private fun low(p: Product) = p.stock <= p.reorder
    private fun productJson(p: Product) = JSONObject().put("id", p.id).put("name", p.name).put("sku", p.sku).put("price", p.price)
        .put("cost", p.cost).put("stock_qty", p.stock).put("reorder_point", p.reorder).put("low_stock", low(p))
        .put("track_stock", true).put("category", "").put("margin_pct", if (p.price > 0) (p.price - p.cost) / p.price * 100 else 0.0)

    private fun saveProduct(m: Merchant, b: JSONObject): Product {
        val id = b.optInt("id"); val sku = b.optString("sku").trim()
        if (b.optString("name").isBlank() || sku.isBlank()) throw Fail(400, "invalid_request", "Enter a name and a SKU.")
        if (b.optDouble("price") <= 0) throw Fail(400, "invalid_request", "Enter a price above zero.")
        if (m.products.any { it.sku.equals(sku, true) && it.id != id }) throw Fail(409, "exists", "SKU $sku is taken.")
        val p = if (id == 0) Product(++seq, "", "", 0.0, 0.0, 0.0, 0.0).also { m.products += it }
            else m.products.firstOrNull { it.id == id } ?: throw Fail(404, "not_found", "No such product.")
        p.name = b.optString("name"); p.sku = sku; p.price = b.optDouble("price"); p.cost = b.optDouble("cost", 0.0)
        p.stock = b.optDouble("stock_qty", 0.0); p.reorder = b.optDouble("reorder_point", 0.0)
        return p
    }

    private fun createSale(m: Merchant, b: JSONObject): JSONObject {
        val a = b.optJSONArray("items") ?: JSONArray()
        if (a.length() == 0) throw Fail(400, "empty_cart", "The cart is empty.")
        val items = (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            val p = m.products.firstOrNull { it.id == o.optInt("product_id") } ?: throw Fail(404, "not_found", "No such product.")
            val qty = o.optDouble("qty")
            if (qty <= 0) throw Fail(400, "invalid_request", "Quantities are above zero.")
            if (qty > p.stock) throw Fail(409, "out_of_stock", "Only ${p.stock} of ${p.name} in stock.")
            p to qty
        }
        val s = Sale(++seq, "INV-$seq", items, items.sumOf { it.first.price * it.second }); m.sales += s
        return JSONObject().put("sale_id", s.id).put("reference", s.reference).put("subtotal", s.total).put("qr", "PAY:${m.shortCode}:${s.reference}")
    }

    private fun charge(m: Merchant, b: JSONObject): JSONObject {
        val s = m.sales.firstOrNull { it.id == b.optInt("sale_id") && it.paidAt == null }
            ?: throw Fail(404, "not_found", "This sale is no longer open.")
        val phone = b.optString("customer_msisdn")
        val c = customers[phone] ?: throw Fail(404, "customer_not_found", "No wallet for $phone.")
        if (c.pin != b.optString("customer_pin")) throw Fail(403, "invalid_pin", "Wrong customer PIN.")
        if (c.balance < s.total) throw Fail(400, "insufficient_funds", "The customer's balance is too low.")
        s.items.firstOrNull { (p, q) -> q > p.stock }?.let { throw Fail(409, "out_of_stock", "Only ${it.first.stock} of ${it.first.name} in stock.") }
        c.balance -= s.total
        s.items.forEach { (p, q) -> p.stock -= q }
        s.customer = phone; s.code = nextCode("S"); s.paidAt = LocalDateTime.now()
        m.ledger += Txn(s.code, "sale", s.total, "in", phone, "completed")
        return JSONObject().put("total", s.total).put("code", s.code).put("reference", s.reference)
    }

    // ── Helpers ──
    private fun newCode() = (100000 + Random.nextInt(900000)).toString()
    private fun nextCode(prefix: String) = "$prefix${++seq}"
    private fun mask(phone: String) = "•••" + phone.takeLast(3)
    private fun phoneOf(s: String) = s.trim().takeIf { it.matches(Regex("""\+?\d{9,15}""")) }
        ?: throw Fail(400, "invalid_phone", "Enter a valid phone number.")
    private fun pinOf(s: String) = s.takeIf { it.matches(Regex("""\d{4,6}""")) }
        ?: throw Fail(400, "invalid_pin", "A PIN has 4 to 6 digits.")

    companion object {
        /** Money actions above this amount (KES) need the OTP step-up. */
        const val OTP_ABOVE = 10_000.0
    }
}

/** Starts the stand-in: `[port]` (8080 when not given). */
fun main(args: Array<String>) {
    val port = Backend().start(args.firstOrNull()?.toInt() ?: 8080)
    println("Backend stand-in on http://127.0.0.1:$port (POST /review/decide to approve or reject an application)")
    Thread.currentThread().join()
}
