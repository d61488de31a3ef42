/*
 * Base of the app tests: Robolectric runs MainActivity as the program joins it, against the stub
 * backend of stubs/ fed with data the test writes (TestData), or against a scripted server that
 * answers chosen paths with chosen replies.
 */
package com.telravel.merchant

import android.app.Application
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.telravel.merchant.data.ApiClient
import com.telravel.merchant.data.Session
import com.telravel.merchant.data.VersionChecker
import com.telravel.merchant.stub.StubRouting
import com.telravel.merchant.stub.StubServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(MainThreadDispatcher())

    @get:Rule
    val tmp = TemporaryFolder()

    private val closers = mutableListOf<() -> Unit>()

    init {
        // Each test starts its own server, maybe on a port an earlier one had: no kept-alive connections.
        System.setProperty("http.keepAlive", "false")
    }

    val app: Application get() = ApplicationProvider.getApplicationContext()
    val session get() = Session(app)

    @After
    fun closeAll() {
        scenario?.close()
        scenario = null
        closers.reversed().forEach { it() }
        closers.clear()
    }

    /** Writes [data] (and the update APK it names) and starts the stub on it. */
    fun startStub(data: JSONObject = TestData.shop()): File {
        val file = File(tmp.root, "data.json").apply { writeText(data.toString()) }
        File(tmp.root, "m.apk").writeText("stand-in apk bytes")
        val stub = StubServer(file).start()
        closers += { stub.stop() }
        return file
    }

    /** Starts a server that answers each path (after the host) with (status, body); anything else 404. */
    fun startScripted(vararg replies: Pair<String, Pair<Int, String>>) {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val path = ex.requestURI.toString().substringAfter(BuildConfig.API_BASE.substringAfter("https:/"))
            val (status, body) = replies.toMap()[path] ?: (404 to "")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        closers += { server.stop(0) }
        System.setProperty("stub.address", "127.0.0.1:${server.address.port}")
        StubRouting.install()
    }

    /** Points the app's hosts at a closed port until the returned function restores them. */
    fun cutNetwork(): () -> Unit {
        val address = System.getProperty("stub.address")
        val dead = ServerSocket(0).use { it.localPort }
        System.setProperty("stub.address", "127.0.0.1:$dead")
        return { System.setProperty("stub.address", address) }
    }

    /** Logs in through ApiClient, leaving a stored session as a earlier run would. */
    fun storedLogin(phone: String = TestData.OWNER) = runBlocking { ApiClient(session).login(phone, TestData.PASSWORD) }

    private var scenario: ActivityScenario<MainActivity>? = null

    /** Launches MainActivity (closing one launched before) and waits for it to settle. */
    fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.settle()
    }

    /** Stored login, launch, and the tabs are up. */
    fun launchLoggedIn(phone: String = TestData.OWNER) {
        storedLogin(phone)
        launch()
    }

    fun pressBack() {
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.settle()
    }

    /** Waits up to 5 s for [text] to show, then clicks it. */
    fun tap(text: String) {
        runCatching { rule.waitUntil(5_000) { count(text, false) > 0 } }
        rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        rule.settle()
    }

    fun scrollTo(text: String) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
        rule.settle()
    }

    private fun count(text: String, substring: Boolean) =
        rule.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().size

    /** Waits up to 5 s for [text] (a part of a text) to show. */
    fun shown(text: String) {
        runCatching { rule.waitUntil(5_000) { count(text, true) > 0 } }
        assertTrue("'$text' is not on screen:\n${rule.screenText()}", count(text, true) > 0)
    }

    fun absent(text: String, substring: Boolean = true) =
        assertTrue("'$text' is on screen:\n${rule.screenText()}", count(text, substring) == 0)

    /** Waits up to 5 s for the latest toast to read [text]. */
    fun toastShown(text: String) {
        runCatching { rule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == text } }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    fun nextStarted() = shadowOf(app).nextStartedActivity
}

/** Data the tests feed the stub: one shop with an owner, a viewer, and an account with no shop. */
object TestData {
    const val OWNER = "13900000001"
    const val VIEWER = "13900000002"
    const val NEWBIE = "13900000003"
    const val PASSWORD = "pw-2026"

    /** orders: ids 1..n, i % 3 == 1 paid and unshipped, == 2 paid and shipped, == 0 unpaid. */
    fun shop(orders: Int = 3, ledger: Int = 3, threshold: Long = 100, update: String? = null): JSONObject = JSONObject(
        """{"api": "${BuildConfig.API_BASE}",
        "users": [
          {"id": 1, "mobile": "$OWNER", "password": "$PASSWORD", "nickname": "店主甲", "merchantId": 7, "role": "owner", "permissions": ["order:write"]},
          {"id": 2, "mobile": "$VIEWER", "password": "$PASSWORD", "nickname": "只读乙", "merchantId": 7, "role": "viewer", "permissions": ["activity:read"]},
          {"id": 3, "mobile": "$NEWBIE", "password": "$PASSWORD", "nickname": "新人丙", "merchantId": 0,
           "apply": {"hasProfile": true, "qualificationStatus": "rejected", "rejectReason": "执照不清晰"}}],
        "merchants": [{"id": 7, "name": "测试小店", "contactName": "甲", "contactPhone": "13700000000", "address": "测试路 1 号",
          "statusText": "营业中", "frozen": 10, "lowBalanceThreshold": $threshold, "leadNewCount": 2, "dndActive": true,
          "packages": [{"id": 1, "name": "小包", "tokens": 100, "bonusTokens": 20, "priceCny": 9.9}],
          "ledger": [{"id": 1, "tokens": 1000, "type": "recharge", "description": "充值", "daysAgo": 3}
            ${(2..ledger).joinToString("") { """, {"id": $it, "tokens": -10, "type": "consume", "description": "消耗$it", "daysAgo": 0, "at": "08:${10 + it % 40}"}""" }}],
          "orders": [${(1..orders).joinToString(", ") { order(it) }}],
          "activities": [
            {"id": 1, "title": "湖边徒步", "destination": "湖边", "startDate": "2027-01-02", "endDate": "2027-01-03", "pricePerPerson": 50, "maxParticipants": 9,
             "registrations": [
               {"id": 1, "userId": 11, "nickname": "阿甲", "status": "confirmed", "contactName": "甲", "contactPhone": "13711112222"},
               {"id": 2, "userId": 12, "nickname": "阿乙", "status": "cancelled_by_user"},
               {"id": 3, "userId": 13, "nickname": "阿丙", "status": "rejected"}]},
            {"id": 2, "title": "山顶露营", "pricePerPerson": 80, "maxParticipants": 5, "registrations": []}]}]
        ${update?.let { """, "update": $it""" } ?: ""}}""",
    )

    private fun order(i: Int) = when (i % 3) {
        1 -> """{"id": $i, "orderNo": "NO$i", "title": "商品$i", "payAmount": ${i * 10}, "status": "paid", "shipStatus": ""}"""
        2 -> """{"id": $i, "orderNo": "NO$i", "title": "商品$i", "payAmount": ${i * 10}, "status": "paid", "shipStatus": "shipped", "trackingNo": "T$i", "logisticsCompany": "快递$i"}"""
        else -> """{"id": $i, "orderNo": "NO$i", "title": "商品$i", "payAmount": ${i * 10}, "status": "unpaid"}"""
    }

    /** The update site's section: versions.json at [manifests], the APK m.apk beside the data. */
    fun update(versionCode: Int, force: Boolean = false, manifests: List<String> = VersionChecker.MANIFESTS) = """{"manifests": [${manifests.joinToString { "\"$it\"" }}], "url": "https://www.merchant-site.example/download/m.apk", "file": "m.apk",
        "merchant": {"versionName": "9.9", "versionCode": $versionCode, "notes": "新东西", "force": $force}}"""
}
