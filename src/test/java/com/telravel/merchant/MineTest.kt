/*
 * Tests of the 我的 tab: each test starts the stub on TestData, logs in through a stored session,
 * launches, opens the tab, then checks the text on screen and the intents its links start.
 */
package com.telravel.merchant

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class MineTest : AppTest() {

    @Test
    fun mineShowsTheShopAboutAndLinks() {
        startStub()
        launchLoggedIn()
        tap("我的")
        shown("测试小店")
        shown("店铺 #7 · 店主 · 营业中")
        shown("联系 甲  13700000000")
        shown("order:write")
        shown("已通过审核，店铺已开通")
        shown("v1.0.5（6）")
        shown("api.shop-backend.example")
        absent("当前是只读身份")
        tap("隐私政策")
        // nextStarted takes the next activity intent Robolectric recorded, so each call consumes
        // one. This one must be a view intent for the privacy link, and the call after the next
        // tap reads the download link's intent.
        nextStarted().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://www.shop-app.example/privacy", it.dataString) }
        tap("下载页面")
        assertEquals("https://www.merchant-site.example/download", nextStarted().dataString)
    }

    @Test
    fun mineTellsReadOnlyAndOnboardingStatus() {
        startStub()
        launchLoggedIn(TestData.VIEWER)
        tap("我的")
        shown("当前是只读身份：能看数据，不能发货或改动。")
        // closeAll closes the activity and stops the first server, so the next startStub can write
        // the data again and start a new server before logging in as another account.
        closeAll()
        startStub()
        launchLoggedIn(TestData.NEWBIE)
        tap("我的")
        // NEWBIE's merchantId 0 matches no merchant, so /merchant/my returns null data and
        // /merchant/apply/status returns the user's own apply block, with its reject reason.
        shown("店铺信息未获取")
        shown("审核未通过：执照不清晰")
    }

    @Test
    fun logoutAsksThenClearsTheSession() {
        startStub()
        launchLoggedIn()
        tap("我的")
        tap("退出登录")
        // Cancelling must leave the session alone, which the shop name still being on screen
        // shows.
        tap("算了")
        shown("测试小店")
        tap("退出登录")
        tap("退出")
        shown("登录你的店铺")
        assertFalse(session.loggedIn)
    }

    @Test
    fun anExpiredSessionReturnsToLogin() {
        startStub()
        launchLoggedIn()
        // The forged token has three parts but no HMAC from this server, so userOf finds no user
        // and every later call gets 401. The app must then drop the session and show the login
        // screen.
        session.token = "e30.e30.forged"
        tap("活动")
        shown("登录你的店铺")
        assertFalse(session.loggedIn)
    }
}
