package com.telravel.merchant

import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

class ActivitiesTest : AppTest() {

    @Test
    fun activitiesShowCountsAndOpenRegistrations() {
        startStub()
        launchLoggedIn()
        tap("活动")
        shown("活动名单 · 共 2 个")
        shown("累计报名 3 人")
        shown("当前 1/9 人")
        shown("其中 2 人已取消")
        tap("湖边徒步")
        shown("报名名单 · 共 3 条")
    }

    @Test
    fun registrationsHideCancelledDialAndGoBack() {
        startStub()
        launchLoggedIn()
        tap("活动")
        tap("湖边徒步")
        shown("阿甲")
        absent("阿乙")
        absent("阿丙")
        tap("已隐藏 2 条已取消 / 已拒绝 · 点这里显示（共 3 条）")
        shown("阿乙")
        shown("已拒绝")
        tap("13711112222")
        nextStarted().let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals("tel:13711112222", it.dataString)
        }
        rule.onNodeWithContentDescription("返回").performClick()
        rule.settle()
        shown("活动名单 · 共 2 个")
        tap("湖边徒步")
        pressBack()
        shown("活动名单 · 共 2 个")
    }
}
