/*
 * Wraps the merchant backend's HTTP endpoints as suspend functions. Each one switches to the IO
 * dispatcher, calls a private request helper, and maps the JSON reply into model objects. Every
 * call goes through envelope, which opens the connection and adds the bearer token from session.
 * It then goes through finish, which turns HTTP status codes and the reply's own code field into
 * SessionExpired, NotMerchant or ApiException before any parsing. So callers get either a mapped
 * value or an exception. login stores the token other calls send, and merchantContext writes the
 * merchant id and role into session. The file's helpers turn failures and JSON fields into
 * display text, mapping network exceptions to fixed user-facing messages and absent or null JSON
 * values to empty strings.
 */
package com.telravel.merchant.data

import com.telravel.merchant.BuildConfig
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the merchant backend endpoints. Authenticates with the Bearer token
 * stored in [Session].
 */
class ApiClient(private val session: Session) {

    /**
     * Every endpoint path is appended to this prefix by plain string concatenation, so paths must
     * start with a slash.
     */
    private val base = BuildConfig.API_BASE

    /**
     * Sends no Authorization header (auth = false), so a stale token in session cannot affect the
     * login call. The session is saved before the token is returned, so later calls on this client
     * are already authenticated.
     */
    suspend fun login(mobile: String, password: String): String = withContext(Dispatchers.IO) {
        val body = JSONObject().put("mobile", mobile).put("password", password)
        val resp = request("POST", "/auth/login/password", body.toString(), auth = false)
        val token = resp.str("token")
        // An envelope with code 0 but no token is treated as a failure rather than saving an empty
        // session.
        if (token.isBlank()) throw ApiException("登录成功但没拿到 token")
        val user = resp.optJSONObject("userInfo") ?: JSONObject()
        // Blank profile fields fall back to a default name and to the mobile number the user
        // typed, so session.save always receives non-blank display values.
        val nickname = user.str("nickname").ifBlank { "商家" }
        val mobileStr = user.str("mobile").ifBlank { mobile }
        session.save(token, nickname, mobileStr)
        token
    }

    suspend fun merchantContext(): MerchantContext = withContext(Dispatchers.IO) {
        val d = request("GET", "/merchant/context")
        val role = d.str("role")
        // strList returns an empty list when the array is absent and drops blank entries.
        val perms = d.optJSONArray("permissions").strList()
        val ctx = MerchantContext(
            isMerchant = d.optBoolean("isMerchant"),
            merchantId = d.optLong("merchantId"),
            role = role,
            permissions = perms,
        )
        // Session is only written when the server confirms merchant status. A non-merchant reply
        // leaves the previously stored merchantId and role unchanged.
        if (ctx.isMerchant) {
            session.merchantId = ctx.merchantId
            session.role = ctx.role
        }
        ctx
    }

    suspend fun dashboard(): Dashboard = withContext(Dispatchers.IO) {
        val d = request("GET", "/merchant/dashboard")
        Dashboard(
            merchantId = d.optLong("merchantId"),
            total = d.optLong("total"),
            current = d.optLong("current"),
            frozen = d.optLong("frozen"),
            consumed = d.optLong("consumed"),
            consumedToday = d.optLong("consumedToday"),
            consumedThisWeek = d.optLong("consumedThisWeek"),
            consumedThisMonth = d.optLong("consumedThisMonth"),
            lowBalanceWarning = d.optBoolean("lowBalanceWarning"),
            lowBalanceThreshold = d.optLong("lowBalanceThreshold"),
            warnMessage = d.str("warnMessage"),
            leadNewCount = d.optLong("leadNewCount"),
            dndActive = d.optBoolean("dndActive"),
        )
    }

    /**
     * Convenience form that discards the total count from the paged variant.
     */
    suspend fun myActivities(page: Int = 1, size: Int = 20): List<MerchantActivity> =
        myActivitiesPage(page, size).first

    /**
     * Returns the page's items plus the server's total item count, which callers can compare with
     * page * size to decide whether more pages exist.
     */
    suspend fun myActivitiesPage(page: Int = 1, size: Int = 20): Pair<List<MerchantActivity>, Int> =
        withContext(Dispatchers.IO) {
            val (arr, total) = requestPageWithTotal("/merchant/travel/plans?page=$page&size=$size")
            // Non-object array entries are skipped by mapNotNull. Objects with a missing or
            // non-positive id get id 0 or below from optLong and are removed by the filter. For
            // example, two entries with ids 5 and 0 yield a one-item list.
            val list = (0 until arr.length()).mapNotNull { idx ->
                arr.optJSONObject(idx)?.let {
                    MerchantActivity(
                        id = it.optLong("id"),
                        title = it.str("title"),
                        destination = it.str("destination"),
                        startDate = it.str("startDate"),
                        endDate = it.str("endDate"),
                        pricePerPerson = it.optDouble("pricePerPerson", 0.0),
                        maxParticipants = it.optInt("maxParticipants"),
                        currentParticipants = it.optInt("currentParticipants"),
                        status = it.str("status"),
                        registrationCount = it.optLong("registrationCount"),
                    )
                }
            }.filter { it.id > 0 }
            list to total
        }

    suspend fun registrations(activityId: Long, page: Int = 1, size: Int = 50): List<Registration> =
        registrationsPage(activityId, page, size).first

    suspend fun registrationsPage(activityId: Long, page: Int = 1, size: Int = 50): Pair<List<Registration>, Int> =
        withContext(Dispatchers.IO) {
            // activityId is inserted into the path as is, and page/size become query parameters.
            val (arr, total) = requestPageWithTotal("/merchant/travel/plan/$activityId/registrations?page=$page&size=$size")
            val list = (0 until arr.length()).mapNotNull { idx ->
                arr.optJSONObject(idx)?.let {
                    Registration(
                        id = it.optLong("id"),
                        userId = it.optLong("userId"),
                        nickname = it.str("nickname").ifBlank { "用户${it.optLong("userId")}" },
                        avatar = it.str("avatar"),
                        status = it.str("status"),
                        contactName = it.str("contactName"),
                        contactPhone = it.str("contactPhone"),
                        remark = it.str("remark"),
                        createTime = it.str("createTime"),
                    )
                }
            }.filter { it.id > 0 }
            list to total
        }

    suspend fun myOrders(page: Int = 1, size: Int = 20): List<MerchantOrder> =
        myOrdersPage(page, size).first

    suspend fun myOrdersPage(page: Int = 1, size: Int = 20): Pair<List<MerchantOrder>, Int> =
        withContext(Dispatchers.IO) {
            val (arr, total) = requestPageWithTotal("/merchant/order/my?page=$page&size=$size")
            val list = (0 until arr.length()).mapNotNull { idx ->
                arr.optJSONObject(idx)?.let {
                    MerchantOrder(
                        id = it.optLong("id"),
                        orderNo = it.str("orderNo"),
                        title = it.str("title"),
                        payAmount = it.optDouble("payAmount", 0.0),
                        status = it.str("status"),
                        payTime = it.str("payTime"),
                        createTime = it.str("createTime"),
                        shipStatus = it.str("shipStatus"),
                        trackingNo = it.str("trackingNo"),
                        logisticsCompany = it.str("logisticsCompany"),
                    )
                }
            }.filter { it.id > 0 }
            list to total
        }

    suspend fun earnings(): Earnings = withContext(Dispatchers.IO) {
        val d = request("GET", "/merchant/earnings/summary")
        Earnings(
            totalIncome = d.optDouble("totalIncome", 0.0),
            monthIncome = d.optDouble("monthIncome", 0.0),
            paidOrderCount = d.optLong("paidOrderCount"),
            month = d.str("month"),
        )
    }

    /**
     * The server's data is ignored; success is just the absence of an exception from finish. Both
     * text fields are trimmed before sending.
     */
    suspend fun shipOrder(orderId: Long, trackingNo: String, logisticsCompany: String) = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("trackingNo", trackingNo.trim())
            .put("logisticsCompany", logisticsCompany.trim())
        request("POST", "/merchant/order/$orderId/ship", body.toString())
        // Makes the withContext block yield Unit rather than the JSONObject returned by request.
        Unit
    }

    // --- wallet ---

    suspend fun wallet(): Wallet = withContext(Dispatchers.IO) {
        // Reads the same total/current keys as dashboard but exposes them as tokenBalance and
        // available.
        val d = request("GET", "/merchant/wallet")
        Wallet(
            merchantId = d.optLong("merchantId"),
            tokenBalance = d.optLong("total"),
            available = d.optLong("current"),
            frozen = d.optLong("frozen"),
            consumed = d.optLong("consumed"),
            payGateway = d.str("payGateway"),
            mockPay = d.optBoolean("mockPay"),
        )
    }

    suspend fun packages(): List<WalletPackage> = withContext(Dispatchers.IO) {
        // This endpoint's data is a bare array, not a paged object, so requestArray is used and no
        // total is available.
        val arr = requestArray("GET", "/merchant/wallet/packages")
        (0 until arr.length()).mapNotNull { idx ->
            arr.optJSONObject(idx)?.let {
                WalletPackage(
                    id = it.optLong("id"),
                    name = it.str("name"),
                    tokens = it.optLong("tokens"),
                    bonusTokens = it.optLong("bonusTokens"),
                    priceCny = it.optDouble("priceCny", 0.0),
                    subscribeFlag = it.optInt("subscribeFlag"),
                )
            }
        }.filter { it.id > 0 }
    }

    suspend fun transactions(page: Int = 1, size: Int = 20): List<WalletTx> =
        transactionsPage(page, size).first

    suspend fun transactionsPage(page: Int = 1, size: Int = 20): Pair<List<WalletTx>, Int> =
        withContext(Dispatchers.IO) {
            val (arr, total) = requestPageWithTotal("/merchant/wallet/transactions?page=$page&size=$size")
            val list = (0 until arr.length()).mapNotNull { idx ->
                arr.optJSONObject(idx)?.let {
                    WalletTx(
                        id = it.optLong("id"),
                        tokens = it.optLong("tokens"),
                        type = it.str("type"),
                        description = it.str("description"),
                        beforeTokens = it.optLong("beforeTokens"),
                        afterTokens = it.optLong("afterTokens"),
                        bizNo = it.str("bizNo"),
                        createTime = it.str("createTime"),
                    )
                }
            }.filter { it.id > 0 }
            list to total
        }

    // --- apply / setup ---

    suspend fun applyStatus(): ApplyStatus = withContext(Dispatchers.IO) {
        // Any missing boolean reads as false and any missing id as 0, so an empty data object
        // means no profile and not a merchant.
        val d = request("GET", "/merchant/apply/status")
        ApplyStatus(
            hasProfile = d.optBoolean("hasProfile"),
            qualificationStatus = d.str("qualificationStatus"),
            merchantId = d.optLong("merchantId"),
            isMerchant = d.optBoolean("isMerchant"),
            rejectReason = d.str("rejectReason"),
        )
    }

    /**
     * `GET /merchant/my` returns `data` as an object or null. Uses [envelope] directly so a
     * missing `data` yields null instead of an empty object.
     */
    suspend fun myMerchant(): MerchantProfile? = withContext(Dispatchers.IO) {
        // Errors such as 401 or 403 still surface as exceptions from finish. Only a successful
        // envelope without a data object produces null.
        val env = envelope("GET", "/merchant/my", null)
        val d = env.optJSONObject("data") ?: return@withContext null   // data:null → no profile
        MerchantProfile(
            id = d.optLong("id"),
            name = d.str("name"),
            logo = d.str("logo"),
            contactName = d.str("contactName"),
            contactPhone = d.str("contactPhone"),
            address = d.str("address"),
            status = d.str("status"),
            statusText = d.str("statusText"),
            rating = d.optDouble("rating", 0.0),
        )
    }

    // --- plumbing ---

    /** A paged list: the `data.list` array plus the `data.total`. */
    private fun requestPageWithTotal(path: String): Pair<JSONArray, Int> {
        // A data value that is missing or not an object yields an empty array and total 0. For
        // example, data {list:[a,b], total:37} gives (two-element array, 37).
        val d = envelope("GET", path, null).optJSONObject("data")
        val list = d?.optJSONArray("list") ?: JSONArray()
        return list to (d?.optInt("total") ?: 0)
    }

    /**
     * A missing or non-object data yields an empty JSONObject, so callers' opt reads fall back to
     * their defaults instead of failing.
     */
    private fun request(method: String, path: String, body: String? = null, auth: Boolean = true): JSONObject =
        envelope(method, path, body, auth).optJSONObject("data") ?: JSONObject()

    private fun requestArray(method: String, path: String, body: String? = null, auth: Boolean = true): JSONArray =
        envelope(method, path, body, auth).optJSONArray("data") ?: JSONArray()

    private fun envelope(method: String, path: String, body: String?, auth: Boolean = true): JSONObject {
        // Each call opens a fresh connection; no connection state is shared between requests.
        val conn = URL(base + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Connect timeout 15 s and read timeout 20 s, both in milliseconds.
        conn.connectTimeout = 15000
        conn.readTimeout = 20000
        conn.setRequestProperty("Accept", "application/json")
        // Redirects are not followed, so a 3xx reaches finish and is reported as a wrong host or
        // path rather than silently fetching another page.
        conn.instanceFollowRedirects = false
        if (auth && session.token.isNotBlank()) {
            conn.setRequestProperty("Authorization", "Bearer ${session.token}")
        }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // toByteArray encodes as UTF-8 by default in Kotlin, matching the charset declared in
            // Content-Type.
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        return finish(conn)
    }

    private fun finish(conn: HttpURLConnection): JSONObject {
        // Reading responseCode performs the request if it has not run yet, so all failures of the
        // call itself surface here.
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // errorStream can be null when the server sends no body, and orEmpty turns that into an
        // empty string for the checks below.
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // Fallback message when the account has no merchant identity and the server gave none.
        val noMerchantMsg = "当前账号还没有商家身份"
        // HTTP 401: token missing or expired.
        if (code == 401) throw SessionExpired()
        // HTTP 403: the account lacks the merchant role.
        if (code == 403) throw NotMerchant(errMsg(text).ifBlank { noMerchantMsg })
        // HTTP 404 whose message says the account isn't onboarded as a merchant.
        if (code == 404 && looksLikeNotOnboarded(errMsg(text))) throw NotMerchant(errMsg(text).ifBlank { noMerchantMsg })
        // The status checks run in order: 401, then 403, then onboarding-related 404, then 3xx,
        // then any other non-2xx. A 404 without onboarding wording therefore falls through to the
        // generic ApiException.
        if (code in 300..399) throw ApiException("接口被重定向（$code），域名或路径不对")
        if (code !in 200..299) {
            val m = errMsg(text).ifBlank { "服务返回 $code" }
            throw ApiException(m)
        }
        // An HTML body on a 2xx status, such as a gateway page, is rejected before JSON parsing so
        // the user gets a clearer message.
        if (text.startsWith("<")) throw ApiException("接口返回的是网页而不是数据")
        val json = try { JSONObject(text) } catch (e: Throwable) { throw ApiException("响应不是 JSON") }
        // A missing code field reads as 0 and counts as success.
        val ec = json.optInt("code", 0)
        // 401 inside the envelope (HTTP 200) is also a session problem.
        if (ec == 401) throw SessionExpired()
        // The message is taken from msg first, then message, then the built-in fallback.
        if (ec == 403) throw NotMerchant(json.str("msg").ifBlank { json.str("message") }.ifBlank { noMerchantMsg })
        // 404 inside the envelope (HTTP 200) for an onboarding/role error.
        if (ec == 404 && looksLikeNotOnboarded(errMsg(text))) {
            throw NotMerchant(json.str("msg").ifBlank { json.str("message") }.ifBlank { noMerchantMsg })
        }
        // Any other nonzero code fails with the server's message, or a generic text containing the
        // code, for example code 1002 with no msg.
        if (ec != 0) {
            val m = (json.str("msg").ifBlank { json.str("message") }).ifBlank { "操作失败（$ec）" }
            throw ApiException(m)
        }
        return json
    }

    /** True when an error message indicates the account is not enrolled as a merchant. */
    private fun looksLikeNotOnboarded(msg: String): Boolean =
        msg.contains("入驻") || (msg.contains("商家") && msg.contains("角色"))

    /** Best-effort `msg`/`message` extraction from a (possibly HTML/empty) error body. */
    private fun errMsg(text: String): String {
        // Empty bodies and HTML pages yield an empty string, so callers fall back to their own
        // default messages.
        if (text.isBlank() || text.startsWith("<")) return ""
        return try { val o = JSONObject(text); o.str("msg").ifBlank { o.str("message") } } catch (_: Throwable) { "" }
    }

    private fun JSONArray?.strList(): List<String> {
        if (this == null) return emptyList()
        // Blank items are dropped, so the result holds only non-blank permission strings in their
        // original order.
        return (0 until length()).mapNotNull { idx -> optString(idx).takeIf { it.isNotBlank() } }
    }
}

// 把底层网络异常转成用户看得懂的话；其他异常有消息则原样给，否则用兜底文案。
fun humanize(e: Throwable, fallback: String = "加载失败，稍后再试"): String = when (e) {
    is UnknownHostException, is ConnectException -> "网络不通，检查一下网络后重试"
    is SocketTimeoutException -> "网络有点慢，稍后再试"
    else -> {
        // A blank message also falls back, e.g. a message of " " yields the fallback text.
        val m = e.message
        if (m.isNullOrBlank()) fallback else m
    }
}

/** 空/“null”→“”。 */
internal fun JSONObject.str(k: String): String = if (isNull(k)) "" else optString(k).takeIf { it != "null" }.orEmpty()