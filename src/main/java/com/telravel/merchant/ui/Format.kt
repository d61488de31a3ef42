/*
 * Display text for token amounts, money and the server's "yyyy-MM-dd HH:mm:ss" (or ISO) times.
 */
package com.telravel.merchant.ui

import java.time.Duration
import java.time.LocalDateTime
import java.util.Locale

/** 额度：千分位，如 12,345。 */
fun tokenText(tokens: Long): String = String.format(Locale.US, "%,d", tokens)

/** 金额：¥ 加两位小数。 */
fun moneyText(amount: Double): String = String.format(Locale.US, "¥%.2f", amount)

/** 「月-日 时:分」；认不出的时间原样返回。 */
fun shortTime(time: String): String {
    val m = TIME.find(time.trim()) ?: return time.trim()
    return "${m.groupValues[2]}-${m.groupValues[3]} ${m.groupValues[4]}:${m.groupValues[5]}"
}

/** 「刚刚 / N 分钟前 / N 小时前 / N 天前」，一周以上或认不出时退回 shortTime。 */
fun relativeTime(time: String): String {
    val m = TIME.find(time.trim()) ?: return shortTime(time)
    val (y, mo, d, h, mi) = m.destructured
    val at = LocalDateTime.of(y.toInt(), mo.toInt(), d.toInt(), h.toInt(), mi.toInt())
    val minutes = Duration.between(at, LocalDateTime.now()).toMinutes()
    return when {
        minutes < 0 -> shortTime(time)
        minutes < 1 -> "刚刚"
        minutes < 60 -> "$minutes 分钟前"
        minutes < 24 * 60 -> "${minutes / 60} 小时前"
        minutes < 7 * 24 * 60 -> "${minutes / (24 * 60)} 天前"
        else -> shortTime(time)
    }
}

private val TIME = Regex("""^(\d{4})-(\d{2})-(\d{2})[T ](\d{2}):(\d{2})""")
