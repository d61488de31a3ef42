package com.telravel.merchant

import com.telravel.merchant.data.ApiClient
import com.telravel.merchant.data.ApiException
import com.telravel.merchant.data.NotMerchant
import com.telravel.merchant.data.SessionExpired
import com.telravel.merchant.data.humanize
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ApiClientTest : AppTest() {

    /** What ApiClient.dashboard() throws when the server answers (status, body). */
    private fun failure(status: Int, body: String): Throwable? {
        startScripted("/merchant/dashboard" to (status to body))
        return runCatching { runBlocking { ApiClient(session).dashboard() } }.exceptionOrNull()
    }

    private fun assertFails(type: Class<*>, msg: String, e: Throwable?) {
        assertEquals(type, e?.javaClass)
        assertEquals(msg, e?.message)
    }

    @Test
    fun httpStatusesMapToTheirExceptions() {
        assertFails(SessionExpired::class.java, "登录已过期，请重新登录", failure(401, ""))
        assertFails(NotMerchant::class.java, "不是商家", failure(403, """{"msg": "不是商家"}"""))
        assertFails(NotMerchant::class.java, "当前账号还没有商家身份", failure(403, "<html>"))
        assertFails(NotMerchant::class.java, "请先完成入驻", failure(404, """{"message": "请先完成入驻"}"""))
        assertFails(ApiException::class.java, "没有这个页", failure(404, """{"msg": "没有这个页"}"""))
        assertFails(ApiException::class.java, "接口被重定向（302），域名或路径不对", failure(302, ""))
        assertFails(ApiException::class.java, "服务返回 500", failure(500, ""))
    }

    @Test
    fun bodiesOfA200MapToTheirExceptions() {
        assertFails(ApiException::class.java, "接口返回的是网页而不是数据", failure(200, "<!doctype html>"))
        assertFails(ApiException::class.java, "响应不是 JSON", failure(200, "ok"))
        assertFails(SessionExpired::class.java, "登录已过期，请重新登录", failure(200, """{"code": 401}"""))
        assertFails(NotMerchant::class.java, "商家角色未开通", failure(200, """{"code": 404, "msg": "商家角色未开通"}"""))
        assertFails(ApiException::class.java, "操作失败（1002）", failure(200, """{"code": 1002}"""))
        assertFails(ApiException::class.java, "余额不足", failure(200, """{"code": 1002, "msg": "余额不足"}"""))
    }

    @Test
    fun humanizeTellsNetworkFailuresAndFallsBackOnBlank() {
        assertEquals("网络不通，检查一下网络后重试", humanize(UnknownHostException("x")))
        assertEquals("网络不通，检查一下网络后重试", humanize(ConnectException()))
        assertEquals("网络有点慢，稍后再试", humanize(SocketTimeoutException()))
        assertEquals("兜底", humanize(ApiException(" "), "兜底"))
        assertEquals("余额不足", humanize(ApiException("余额不足")))
    }

    @Test
    fun sessionReadsUserIdFromTheTokenAndClearForgetsIt() {
        startStub()
        storedLogin()
        runBlocking { ApiClient(session).merchantContext() }
        assertEquals(1L, session.userId)
        assertEquals(7L, session.merchantId)
        session.lastUpdateCheck = 5
        session.clear()
        assertEquals("", session.token)
        assertEquals(0L, session.userId)
        assertEquals(0L, session.merchantId)
        assertEquals(5L, session.lastUpdateCheck)
    }
}
