/*
 * Decides whether a newer merchant build exists by fetching a JSON manifest from each source in
 * list order on the IO dispatcher. It compares the manifest's merchant section with the installed
 * BuildConfig.VERSION_CODE. tryOne returns null for a source that gives no usable answer, and
 * check then moves on to the next source. The first Has or UpToDate ends the loop, and Failed is
 * returned only when every source returned null. A Has result carries a Remote with an absolute
 * download URL and a force flag.
 */
package com.telravel.merchant.data

import com.telravel.merchant.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 自动检查更新（商家端）。
 *
 * versions.json 按优先级依次拉取各源，任一拿到合法 merchant 段就用，都挂才 Failed。
 */
object VersionChecker {

    internal const val SITE = "https://www.merchant-site.example"

    /** 更新清单源，顺序 = 优先级。 */
    internal val MANIFESTS = listOf(
        "https://mirror.storage.example/app/android/versions.json",
        "$SITE/download/versions.json"
    )

    sealed interface CheckResult {
        data class Has(val remote: Remote) : CheckResult
        object UpToDate : CheckResult   // 当前已是最新
        object Failed : CheckResult     // 多源都挂了，无法判断
    }

    data class Remote(
        val versionName: String,
        val versionCode: Int,
        val url: String,          // 绝对 URL
        val notes: String,
        val force: Boolean,
        val sha256: String = "",  // 字节一致性校验（APK 完整性）
        val sizeMB: Int = 0,      // 体积提示
    )

    suspend fun check(): CheckResult = withContext(Dispatchers.IO) {
        for (manifest in MANIFESTS) {
            val r = tryOne(manifest)
            if (r != null) return@withContext r
        }
        CheckResult.Failed
    }

    /**
     * 尝试单个 manifest 源：
     *  - 拉到合法 merchant 段 → Has / UpToDate（明确结论，停止所有源）
     *  - 任何异常 / 非 200 / 无 merchant 段 → null（告诉上层切下一源）
     */
    private fun tryOne(manifest: String): CheckResult? = runCatching {
        val conn = (URL(manifest).openConnection() as HttpURLConnection).apply {
            // Both timeouts are in milliseconds, so each source gets 8 seconds to connect and 8
            // seconds to read.
            connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")   // 绕过缓存
        }
        // Any status other than 200 counts as no answer, so the next source is tried.
        if (conn.responseCode != 200) { conn.disconnect(); return@runCatching null }
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        // A manifest without a merchant object is also treated as no answer, not as up to date.
        val m = JSONObject(text).optJSONObject("merchant") ?: return@runCatching null

        // 与当前安装的版本号比较
        val remoteVc = m.optInt("versionCode")
        if (remoteVc <= BuildConfig.VERSION_CODE) return@runCatching CheckResult.UpToDate
        // The update is forced when the manifest says so, or when the installed code is below
        // minSupportedCode, which defaults to 1. For example, installed 5 with minSupportedCode 7
        // gives force true even when force is false.
        val minSupported = m.optInt("minSupportedCode", 1)
        CheckResult.Has(
            Remote(
                versionName = m.optString("versionName").ifBlank { "" },
                versionCode = remoteVc,
                url = abs(m.optString("url")),
                notes = m.optString("notes"),
                force = m.optBoolean("force") || BuildConfig.VERSION_CODE < minSupported,
                sha256 = m.optString("sha256"),
                sizeMB = m.optInt("sizeMB"),
            )
        )
    }.getOrNull()

    /**
     * Anything starting with http, including https, is kept as is. A relative path such as
     * /download/a.apk gets SITE prepended.
     */
    private fun abs(url: String) = if (url.startsWith("http")) url else SITE + url
}
