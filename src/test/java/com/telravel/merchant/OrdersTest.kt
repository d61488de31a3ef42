/*
 * Tests of the 订单 tab: the order of the list and its paging, the ship dialog's checks, a ship that
 * fails, the read-only case, and dropping repeated orders across pages. The last test uses a
 * scripted server.
 */
package com.telravel.merchant

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test

class OrdersTest : AppTest() {

    @Test
    fun ordersPutShippableFirstAndPageIn() {
        // With 26 orders, 9 ids are paid and unshipped (1, 4, … 25) and 9 are paid and shipped (2,
        // 5, … 26).
        startStub(TestData.shop(orders = 26))
        launchLoggedIn()
        tap("订单")
        // page 1 holds ids 26..7; the newest, 26, is shipped; 25, 22, ... 7 can ship
        shown("已显示的 20 单里有 7 单等你发货 · 下面可加载更多")
        // The paid count comes from the earnings summary over all orders, not just the page shown:
        // 9 unshipped plus 9 shipped gives 18.
        shown("已付款 18 单")
        // The stub sends newest first (26 first), yet the first title on screen is 商品25, so
        // shippable orders must be placed ahead.
        assertEquals("商品25", rule.screenText().lines().first { it.startsWith("商品") })
        // The hosts are cut before scrolling to the footer, so the load of page 2 fails and the
        // footer shows the error with its retry text.
        val restore = cutNetwork()
        // header, earnings, 20 orders, then the footer
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(22)
        rule.settle()
        shown("网络不通，检查一下网络后重试 · 点这里重试")
        restore()
        tap("网络不通，检查一下网络后重试 · 点这里重试")
        scrollTo("单等你发货")
        // After the retry, page 2 adds ids 6..1, bringing 4 and 1 in for 9 shippable. All 26 are
        // now loaded, so the footer says everything is in.
        shown("有 9 单等你发货（已全部加载）")
    }

    @Test
    fun shippingAnOrderShowsItShipped() {
        startStub()
        launchLoggedIn()
        tap("订单")
        // In the default shop only order 1 is paid and unshipped, so this is its button.
        tap("发货")
        tap("确认发货")
        // Empty fields are caught in the dialog before any call, the company first, then the
        // tracking number.
        shown("请填写快递公司")
        rule.onNodeWithText("快递公司").performTextInput("顺丰")
        tap("确认发货")
        shown("运单号不能为空")
        // The spaces around SF100 must not reach the shipped line, which is matched below as "顺丰 ·
        // SF100".
        rule.onNodeWithText("运单号").performTextInput(" SF100 ")
        tap("确认发货")
        toastShown("已发货")
        shown("没有待发货的单")
        scrollTo("顺丰 · SF100")
    }

    @Test
    fun aFailedShipStaysInTheDialogWithTheError() {
        startStub()
        launchLoggedIn()
        tap("订单")
        tap("发货")
        rule.onNodeWithText("快递公司").performTextInput("顺丰")
        rule.onNodeWithText("运单号").performTextInput("SF1")
        // The test settles the typing before cutting the network, so only the ship call meets the
        // closed port.
        rule.settle()
        val restore = cutNetwork()
        tap("确认发货")
        shown("网络不通，检查一下网络后重试")
        restore()
        // After the error the dialog title is still shown, so a failed ship keeps the dialog open.
        shown("填写发货信息")
    }

    @Test
    fun aReadOnlyAccountCannotShip() {
        startStub()
        launchLoggedIn(TestData.VIEWER)
        tap("订单")
        // The viewer's only permission is activity:read, so order 1 is counted but marked as not
        // shippable by this account.
        shown("有 1 单待发货（只读身份不能发货）（已全部加载）")
        shown("只读身份不能发货，请让店主操作")
        // An exact match is used here, since 发货 also appears inside the longer texts on screen.
        absent("发货", substring = false)
    }

    @Test
    fun loadMoreDropsOrdersAlreadyShown() {
        // Page 2 repeats id 20, so 24 distinct orders show against a total of 25. All are unpaid,
        // so none are waiting to ship, and 24 < 25 keeps the load-more hint.
        fun page(ids: IntRange) = """{"code": 0, "data": {"total": 25, "list": [${ids.joinToString { """{"id": $it, "title": "单$it", "status": "unpaid"}""" }}]}}"""
        startScripted(
            "/merchant/context" to (200 to """{"code": 0, "data": {"isMerchant": true, "merchantId": 7, "role": "owner"}}"""),
            "/merchant/dashboard" to (200 to """{"code": 0, "data": {}}"""),
            "/merchant/order/my?page=1&size=20" to (200 to page(1..20)),
            "/merchant/order/my?page=2&size=20" to (200 to page(20..24)),
        )
        // The scripted server ignores Authorization, so any saved token lets the app start.
        session.save("a.b.c", "店主", TestData.OWNER)
        launch()
        tap("订单")
        scrollTo("单20")
        scrollTo("没有待发货")
        shown("已显示的 24 单里没有待发货 · 下面可加载更多")
    }
}
