/*
 * Tests of the start and login screens: what a launch shows with and without a stored session,
 * typing a login, the input checks made before any call, the server's refusal, and the two
 * agreement links.
 */
package com.telravel.merchant

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class StartAndLoginTest : AppTest() {

    @Test
    fun startShowsLoginWithoutTokenAndTheTabsWithOne() {
        startStub()
        launch()
        shown("登录你的店铺")

        // storedLogin saves a token through ApiClient, so the second launch starts logged in.
        storedLogin()
        launch()
        shown("店铺 #7 · 店主")
        listOf("工作台", "订单", "活动", "我的").forEach { shown(it) }
    }

    @Test
    fun loginSavesTheSessionAndOpensTheTabs() {
        startStub()
        launch()
        rule.typeLogin(TestData.OWNER, TestData.PASSWORD)
        shown("店铺 #7 · 店主")
        assertTrue(session.loggedIn)
        assertEquals("店主甲", session.nickname)
    }

    @Test
    fun loginTipsAndServerMessage() {
        startStub()
        launch()
        // 1390000 has 7 digits, so the length check fires first. The test then appends 0001 to
        // reach 11 digits and clears the password to hit the next check.
        rule.typeLogin("1390000", "x")
        shown("请输入 11 位手机号")
        rule.onNodeWithText("手机号").performTextInput("0001")
        rule.onNodeWithText("密码").performTextClearance()
        tap("登录")
        shown("请输入密码")
        // The stub answers code 1001 with its own message, and the app shows that message as sent.
        rule.onNodeWithText("密码").performTextInput("wrong")
        tap("登录")
        shown("手机号或密码不正确")
        assertTrue(!session.loggedIn)
    }

    @Test
    fun privacyAndTermsOpenABrowser() {
        startStub()
        launch()
        tap("隐私协议")
        // Only the end of the path is checked, not the host.
        nextStarted().let { assertEquals(Intent.ACTION_VIEW, it.action); assertTrue(it.dataString!!.endsWith("/privacy")) }
        tap("用户协议")
        assertTrue(nextStarted().dataString!!.endsWith("/terms"))
    }
}
