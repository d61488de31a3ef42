/*
 * Stand-in for the merchant backend (BuildConfig.API_BASE) and the update site
 * (VersionChecker.MANIFESTS), which cannot be had here. A small HTTP server on 127.0.0.1 that
 * works from a JSON data file (stubs/data.json, or the file in the system property "stub.data"):
 * password login issuing signed tokens, the merchant's context, dashboard, orders (shipping
 * changes them), activities and registrations, earnings, wallet and ledger, onboarding status and
 * profile, the update manifests and the APK they name, with its real sha256 and size.
 * Replies use the envelope the app reads: {code, msg, data}.
 */
package com.telravel.merchant.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class StubServer(private val dataFile: File) {
    private val data = JSONObject(dataFile.readText())
    private val api = data.getString("api")
    private val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private lateinit var server: HttpServer

    /** Starts on a free port of 127.0.0.1, points stub.address at it and installs the https routing. */
    fun start(): StubServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex -> try { serve(ex) } finally { ex.close() } }
        server.start()
        System.setProperty("stub.address", "127.0.0.1:${server.address.port}")
        StubRouting.install()
        return this
    }

    fun stop() = server.stop(0)

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private fun json(status: Int, code: Int, msg: String, payload: Any? = JSONObject.NULL) =
        Reply(status, JSONObject().put("code", code).put("msg", msg).put("data", payload).toString().toByteArray())

    private fun ok(payload: Any?) = json(200, 0, "", payload ?: JSONObject.NULL)
    private fun fail(code: Int, msg: String) = json(200, code, msg)

    @Synchronized
    private fun serve(ex: HttpExchange) {
        // The routing sent https://host/path?query as /host/path?query.
        val url = "https:/" + ex.requestURI.rawPath
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val reply = when {
            url.startsWith(api) -> apiCall(ex.requestMethod, url.removePrefix(api), query, body, ex.requestHeaders.getFirst("Authorization").orEmpty())
            else -> updateSite(url)
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, reply.body.size.toLong())
        ex.responseBody.write(reply.body)
    }

    // --- backend ---

    private fun apiCall(method: String, path: String, query: Map<String, String>, body: String, auth: String): Reply {
        if (method == "POST" && path == "/auth/login/password") return login(JSONObject(body.ifBlank { "{}" }))
        val user = userOf(auth) ?: return json(401, 401, "登录已失效")
        val merchant = merchantOf(user)
        when (path) {
            "/merchant/apply/status" -> return ok(applyStatus(user, merchant))
            "/merchant/my" -> return ok(merchant?.let { profile(it) })
        }
        if (merchant == null) return json(403, 403, "当前账号还没有入驻成为商家")
        val page = query["page"]?.toIntOrNull() ?: 1
        val size = query["size"]?.toIntOrNull() ?: 20
        val ship = Regex("/merchant/order/(\\d+)/ship").matchEntire(path)
        val regs = Regex("/merchant/travel/plan/(\\d+)/registrations").matchEntire(path)
        return when {
            method == "POST" && ship != null -> ship(user, merchant, ship.groupValues[1].toLong(), JSONObject(body.ifBlank { "{}" }))
            path == "/merchant/context" -> ok(JSONObject().put("isMerchant", true).put("merchantId", merchant.getLong("id"))
                .put("role", user.optString("role")).put("permissions", user.optJSONArray("permissions") ?: JSONArray()))
            path == "/merchant/dashboard" -> ok(dashboard(merchant))
            path == "/merchant/travel/plans" -> paged(list(merchant, "activities").map { activity(it) }, page, size)
            regs != null -> list(merchant, "activities").firstOrNull { it.getLong("id") == regs.groupValues[1].toLong() }
                ?.let { a -> paged(list(a, "registrations").map { registration(it) }, page, size) }
                ?: fail(1004, "没有这个活动")
            path == "/merchant/order/my" -> paged(list(merchant, "orders").sortedByDescending { it.getLong("id") }.map { order(it) }, page, size)
            path == "/merchant/earnings/summary" -> ok(earnings(merchant))
            path == "/merchant/wallet" -> ok(balances(merchant).put("payGateway", merchant.optString("payGateway")).put("mockPay", merchant.optBoolean("mockPay")))
            path == "/merchant/wallet/packages" -> ok(merchant.optJSONArray("packages") ?: JSONArray())
            path == "/merchant/wallet/transactions" -> paged(ledger(merchant).reversed(), page, size)
            else -> json(404, 404, "没有这个接口：$path")
        }
    }

    private fun users() = list(data, "users")

    private fun login(req: JSONObject): Reply {
        val user = users().firstOrNull { it.optString("mobile") == req.optString("mobile") }
        if (user == null || user.optString("password") != req.optString("password")) return fail(1001, "手机号或密码不正确")
        val token = sign(b64(JSONObject().put("alg", "HS256").put("typ", "JWT").toString()) + "." +
            b64(JSONObject().put("userId", user.getLong("id")).put("iat", System.currentTimeMillis() / 1000).toString()))
        return ok(JSONObject().put("token", token)
            .put("userInfo", JSONObject().put("nickname", user.optString("nickname")).put("mobile", user.optString("mobile"))))
    }

    private fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())

    private fun hmac(s: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(s.toByteArray()))
    }

    private fun sign(unsigned: String) = "$unsigned.${hmac(unsigned)}"

    /** The user of a "Bearer header.payload.signature" token this server signed, else null. */
    private fun userOf(auth: String): JSONObject? {
        val token = auth.removePrefix("Bearer ").trim()
        val parts = token.split('.')
        if (parts.size != 3 || hmac(parts[0] + "." + parts[1]) != parts[2]) return null
        val uid = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))).getLong("userId") }.getOrNull()
        return users().firstOrNull { it.getLong("id") == uid }
    }

    private fun merchantOf(user: JSONObject) =
        list(data, "merchants").firstOrNull { it.getLong("id") == user.optLong("merchantId") }

    private fun applyStatus(user: JSONObject, merchant: JSONObject?) =
        if (merchant != null) JSONObject().put("hasProfile", true).put("qualificationStatus", "approved")
            .put("merchantId", merchant.getLong("id")).put("isMerchant", true)
        else (user.optJSONObject("apply") ?: JSONObject()).put("isMerchant", false)

    private fun profile(m: JSONObject) = JSONObject().apply {
        for (k in listOf("id", "name", "logo", "contactName", "contactPhone", "address", "status", "statusText", "rating")) put(k, m.opt(k))
    }

    private fun paged(items: List<JSONObject>, page: Int, size: Int): Reply {
        val from = ((page - 1) * size).coerceIn(0, items.size)
        return ok(JSONObject().put("list", JSONArray(items.subList(from, (from + size).coerceAtMost(items.size)))).put("total", items.size))
    }

    private fun activity(a: JSONObject): JSONObject {
        val regs = list(a, "registrations")
        return JSONObject(a.toString()).apply { remove("registrations") }
            .put("registrationCount", regs.size)
            .put("currentParticipants", regs.count { it.optString("status") !in INACTIVE })
    }

    private fun registration(r: JSONObject) = JSONObject(r.toString()).put("createTime", timeOf(r))

    private fun order(o: JSONObject) = JSONObject(o.toString())
        .put("createTime", timeOf(o))
        .put("payTime", if (o.optString("status") == "paid") timeOf(o) else "")

    private fun ship(user: JSONObject, merchant: JSONObject, id: Long, req: JSONObject): Reply {
        if (user.optString("role") !in setOf("owner", "operator")) return fail(1003, "只读身份不能发货")
        val o = list(merchant, "orders").firstOrNull { it.getLong("id") == id } ?: return fail(1004, "没有这个订单")
        if (o.optString("status") != "paid" || o.optString("shipStatus") !in setOf("", "pending")) return fail(1005, "这单现在不能发货")
        if (req.optString("trackingNo").isBlank() || req.optString("logisticsCompany").isBlank()) return fail(1006, "快递公司和运单号都要填")
        o.put("shipStatus", "shipped").put("trackingNo", req.getString("trackingNo")).put("logisticsCompany", req.getString("logisticsCompany"))
        return ok(JSONObject.NULL)
    }

    private fun earnings(m: JSONObject): JSONObject {
        val paid = list(m, "orders").filter { it.optString("status") == "paid" }
        val month = LocalDate.now().withDayOfMonth(1)
        return JSONObject()
            .put("totalIncome", paid.sumOf { it.optDouble("payAmount", 0.0) })
            .put("monthIncome", paid.filter { !dateOf(it).isBefore(month) }.sumOf { it.optDouble("payAmount", 0.0) })
            .put("paidOrderCount", paid.size)
            .put("month", month.format(DateTimeFormatter.ofPattern("yyyy-MM")))
    }

    /** The ledger oldest first, with the running balance before and after each entry. */
    private fun ledger(m: JSONObject): List<JSONObject> {
        var balance = 0L
        return list(m, "ledger").sortedBy { timeOf(it) }.map { t ->
            val before = balance
            balance += t.getLong("tokens")
            JSONObject(t.toString()).put("createTime", timeOf(t)).put("beforeTokens", before).put("afterTokens", balance)
        }
    }

    private fun balances(m: JSONObject): JSONObject {
        val ledger = list(m, "ledger")
        val total = ledger.filter { it.getLong("tokens") > 0 }.sumOf { it.getLong("tokens") }
        val consumed = -ledger.filter { it.getLong("tokens") < 0 }.sumOf { it.getLong("tokens") }
        val frozen = m.optLong("frozen")
        return JSONObject().put("merchantId", m.getLong("id")).put("total", total)
            .put("current", total - consumed - frozen).put("frozen", frozen).put("consumed", consumed)
    }

    private fun dashboard(m: JSONObject): JSONObject {
        val today = LocalDate.now()
        val spent = list(m, "ledger").filter { it.getLong("tokens") < 0 }
        fun since(day: LocalDate) = -spent.filter { !dateOf(it).isBefore(day) }.sumOf { it.getLong("tokens") }
        val b = balances(m)
        val threshold = m.optLong("lowBalanceThreshold")
        return b.put("consumedToday", since(today))
            .put("consumedThisWeek", since(today.minusDays(today.dayOfWeek.value - 1L)))
            .put("consumedThisMonth", since(today.withDayOfMonth(1)))
            .put("lowBalanceWarning", b.getLong("current") < threshold)
            .put("lowBalanceThreshold", threshold)
            .put("warnMessage", "")
            .put("leadNewCount", m.optLong("leadNewCount"))
            .put("dndActive", m.optBoolean("dndActive"))
    }

    // --- update site ---

    private fun updateSite(url: String): Reply {
        val u = data.optJSONObject("update") ?: return json(404, 404, "not found")
        val apk = File(dataFile.parentFile, u.getString("file"))
        val manifests = u.getJSONArray("manifests").let { a -> (0 until a.length()).map(a::getString) }
        return when (url) {
            in manifests -> {
                val bytes = apk.readBytes()
                val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                val merchant = JSONObject(u.getJSONObject("merchant").toString())
                    .put("url", u.getString("url")).put("sha256", sha).put("sizeMB", (bytes.size + (1 shl 20) - 1) shr 20)
                Reply(200, JSONObject().put("merchant", merchant).toString().toByteArray())
            }
            u.getString("url") -> Reply(200, apk.readBytes(), "application/vnd.android.package-archive")
            else -> json(404, 404, "not found")
        }
    }

    companion object {
        private val INACTIVE = setOf("cancelled_by_user", "cancelled_by_host", "rejected")
        private val FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** The data file given by the setting stub.data, else stubs/data.json. */
        fun dataFile() = File(System.getProperty("stub.data") ?: "stubs/data.json")

        private fun list(o: JSONObject, key: String): List<JSONObject> =
            o.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()

        /** Data times are "daysAgo" (whole days before today) plus "at" (HH:mm), so figures stay current. */
        private fun timeOf(o: JSONObject): String =
            LocalDateTime.of(dateOf(o), LocalTime.parse(o.optString("at", "09:00"))).format(FORMAT)

        private fun dateOf(o: JSONObject) = LocalDate.now().minusDays(o.optLong("daysAgo"))
    }
}
