/*
 * What the start command and the tests share: typing a login, waiting for the app to settle after
 * its network calls, and reading the text on screen.
 */
package com.telravel.merchant

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput

/** Waits until no loading or busy text ("正在…", "…中…") is left on screen. */
fun ComposeTestRule.settle(timeoutMs: Long = 20_000) {
    waitForIdle()
    waitUntil(timeoutMs) {
        onAllNodes(hasText("正在", substring = true) or hasText("中…", substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes().isEmpty()
    }
}

/** Every text and input value on screen (dialogs included), one per line, in layout order. */
fun ComposeTestRule.screenText(): String {
    val out = mutableListOf<String>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) out += "[${it.text}]" }
        n.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(atLeastOneRootRequired = true).forEach(::walk)
    return out.joinToString("\n")
}

/** Types [phone] and [password] into the login fields, taps 登录 and waits for the app to settle. */
fun ComposeTestRule.typeLogin(phone: String, password: String) {
    onNodeWithText("手机号").performTextInput(phone)
    onNodeWithText("密码").performTextInput(password)
    onNodeWithText("登录").performClick()
    settle()
}
