/*
 * The start command (see README): runs the app as a user would, under Robolectric (its host
 * here), against the stand-in backend of stubs/. Starts the stub with stubs/data.json (or the file
 * in -Dstub.data), launches MainActivity and, given -Dphone and -Dpassword, types them into the
 * login fields and taps 登录. Prints the text of the screen it ends on.
 */
package com.telravel.merchant

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.telravel.merchant.stub.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createEmptyComposeRule(MainThreadDispatcher())

    @Test
    fun start() {
        val stub = StubServer(StubServer.dataFile()).start()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.settle()
            val phone = System.getProperty("phone").orEmpty()
            if (phone.isNotBlank()) rule.typeLogin(phone, System.getProperty("password").orEmpty())
            println("===== screen =====\n" + rule.screenText() + "\n==================")
        }
        stub.stop()
    }
}
