/*
 * Persists the merchant login session and a few flags in a private SharedPreferences file. Each
 * property reads storage on every get and writes it asynchronously with apply on every set. The
 * user id has no setter: save and the userId getter derive it from the token's payload segment and
 * cache it under its own key. clear removes the login fields but does not remove the last
 * update-check timestamp, so that value survives logout.
 */
package com.telravel.merchant.data

import android.content.Context
import android.util.Base64
import org.json.JSONObject

/**
 * 极简会话存储（SharedPreferences）。
 */
class Session(context: Context) {
    private val sp = context.getSharedPreferences("telravel_merchant", Context.MODE_PRIVATE)

    /**
     * A missing value reads back as an empty string rather than null, and an empty token is what
     * makes loggedIn false.
     */
    var token: String
        get() = sp.getString(KEY_TOKEN, "") ?: ""
        set(value) = sp.edit().putString(KEY_TOKEN, value).apply()

    var nickname: String
        get() = sp.getString(KEY_NICK, "") ?: ""
        set(value) = sp.edit().putString(KEY_NICK, value).apply()

    var mobile: String
        get() = sp.getString(KEY_MOBILE, "") ?: ""
        set(value) = sp.edit().putString(KEY_MOBILE, value).apply()

    /**
     * 0 means no merchant id is stored; after clear it reads back as 0 again.
     */
    var merchantId: Long
        get() = sp.getLong(KEY_MERCHANT, 0L)
        set(value) = sp.edit().putLong(KEY_MERCHANT, value).apply()

    var role: String
        get() = sp.getString(KEY_ROLE, "") ?: ""
        set(value) = sp.edit().putString(KEY_ROLE, value).apply()

    /** 上次检查更新时间戳。 */
    var lastUpdateCheck: Long
        get() = sp.getLong(KEY_UPDATE_AT, 0L)
        set(value) = sp.edit().putLong(KEY_UPDATE_AT, value).apply()

    /**
     * 当前商家的 userId —— 从缓存或 JWT token 中解析，解析成功后写回缓存。
     */
    val userId: Long get() {
        // A cached positive id wins. Otherwise the token is parsed again on every call, and only a
        // positive result is written back, so a token without a usable id keeps returning 0
        // without caching anything.
        val cached = sp.getLong(KEY_UID, 0L)
        if (cached > 0) return cached
        return userIdFromToken(token).also { uid ->
            if (uid > 0) sp.edit().putLong(KEY_UID, uid).apply()
        }
    }

    /**
     * Only checks that a non-blank token is present; nothing here looks at the token's contents.
     */
    val loggedIn: Boolean get() = token.isNotBlank()

    fun save(token: String, nickname: String, mobile: String) {
        val uid = userIdFromToken(token)   // token 是 "base64payload.sig" 格式，userId 在 payload JSON 里
        val editor = sp.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_NICK, nickname)
            .putString(KEY_MOBILE, mobile)
        // If the new token has no readable userId, the previously cached id is neither overwritten
        // nor removed and stays in place.
        if (uid > 0) editor.putLong(KEY_UID, uid)
        editor.apply()
    }

    fun clear() {
        sp.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_NICK)
            .remove(KEY_MOBILE)
            .remove(KEY_UID)
            .remove(KEY_MERCHANT)
            .remove(KEY_ROLE)
            .apply()
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_NICK = "nickname"
        const val KEY_MOBILE = "mobile"
        const val KEY_UID = "userId"
        const val KEY_MERCHANT = "merchantId"
        const val KEY_ROLE = "role"
        const val KEY_UPDATE_AT = "lastUpdateCheckAt"

        /** JWT token = base64url(payload).signature，payload JSON 中有 userId 字段 */
        fun userIdFromToken(token: String): Long {
            // For a token shaped like aaa.bbb.ccc, parts[1] is bbb, the payload segment; with
            // fewer than two segments the result is 0.
            val parts = token.split('.')
            if (parts.size < 2) return 0L
            // Any Base64 or JSON failure becomes 0, and so does a payload without userId, so 0
            // uniformly means the id is unknown.
            return runCatching {
                // Trailing '=' characters are trimmed because the decode flags ask for unpadded
                // input.
                val json = String(Base64.decode(
                    parts[1].trimEnd('='), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
                JSONObject(json).optLong("userId", 0L)
            }.getOrDefault(0L)
        }
    }
}
