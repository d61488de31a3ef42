/*
 * Tests of the workbench tab: the dashboard figures and low-balance warning, the links to orders
 * and wallet, the blocked view for an account with no shop, and retry after a failed load, both
 * inside the app and at start.
 */
package com.telravel.merchant

import org.junit.Assert.assertFalse
import org.junit.Test

class WorkbenchTest : AppTest() {

    @Test
    fun workbenchShowsFiguresAndOpensOrdersAndWallet() {
        // A threshold of 5000, above the current 970, turns the low-balance warning on.
        startStub(TestData.shop(threshold = 5000))
        launchLoggedIn()
        // ledger: 1000 in, 2 × 10 out today, 10 frozen
        shown("可用额度只剩 970，低于预警线 5,000")
        shown("你开着免打扰")
        shown("已冻结 10 · 累计已用 20")
        shown("有 2 条新线索还没看")
        tap("去看看")
        shown("有 1 单等你发货（已全部加载）")
        tap("工作台")
        tap("钱包")
        shown("总额度 1,000")
    }

    @Test
    fun aNonMerchantSeesTheBlockedBlockAndCanSwitchAccount() {
        startStub()
        launchLoggedIn(TestData.NEWBIE)
        shown("暂时看不到工作台")
        shown("当前账号还没有入驻成为商家")
        tap("换个账号登录")
        shown("登录你的店铺")
        assertFalse(session.loggedIn)
    }

    @Test
    fun aFailedLoadShowsTheErrorAndRetryLoadsAgain() {
        startStub()
        launchLoggedIn()
        val restore = cutNetwork()
        // Leaving for 订单 and coming back makes 工作台 load again while the hosts point at a closed
        // port.
        tap("订单")
        tap("工作台")
        shown("网络不通，检查一下网络后重试")
        restore()
        tap("重试")
        shown("店铺 #7 · 店主")
    }

    @Test
    fun aFailedStartShowsTheErrorAndRetryEntersTheShop() {
        startStub()
        storedLogin()
        // The network is cut before the launch, so the very first load at start fails.
        val restore = cutNetwork()
        launch()
        shown("网络不通，检查一下网络后重试")
        restore()
        tap("重试")
        shown("店铺 #7 · 店主")
    }
}
