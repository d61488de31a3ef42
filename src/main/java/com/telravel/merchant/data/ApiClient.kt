/*
 * Turns failures and JSON fields into display text, mapping network exceptions to fixed
 * user-facing messages and absent or null JSON values to empty strings.
 */
package com.telravel.merchant.data

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONObject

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
