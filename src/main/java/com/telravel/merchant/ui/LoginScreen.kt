/*
 * Renders a scrollable merchant sign-in form, checks the phone number and password locally, then
 * calls ApiClient.login on a coroutine. It calls onLoggedIn only when that call returns without
 * throwing. The form state lives in remembered mutable values: mobile and password hold the input,
 * busy blocks double submission and changes the button label, and tip holds the one error message
 * shown under the fields. Editing either field clears tip, so an old error disappears as soon as
 * the user types.
 */
package com.telravel.merchant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.telravel.merchant.data.ApiClient
import com.telravel.merchant.data.ApiException
import com.telravel.merchant.data.Session
import com.telravel.merchant.data.humanize
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// 商家端登录页：与用户端共用手机号 + 密码。
@Composable
fun LoginScreen(session: Session, onLoggedIn: () -> Unit) {
    // The client is remembered with no key, so recompositions reuse one instance built from the
    // first session passed in. A different session argument later would not rebuild it.
    val client = remember { ApiClient(session) }
    // This scope belongs to the composition, so leaving the screen cancels an in-flight login.
    // That is why CancellationException is rethrown below.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var mobile by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var tip by remember { mutableStateOf("") }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = PagePad),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start,
    ) {
        Text("悦途 · 商家", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        Text("登录你的店铺", Modifier.padding(top = Space.xs), color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.displaySmall)
        Text("用你在悦途用的同一个手机号登录。还不是商家？登录后按页面引导提交入驻资料。", Modifier.padding(top = Space.s, bottom = Space.xl), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // An edit is rejected as a whole if it would pass 11 characters or contains a non-digit.
        // For example, pasting "138 0000 0000" is dropped and the field keeps its previous value,
        // rather than keeping only the digits.
        OutlinedTextField(
            value = mobile, onValueChange = { if (it.length <= 11 && it.all(Char::isDigit)) { mobile = it; tip = "" } },
            modifier = Modifier.fillMaxWidth(), label = { Text("手机号") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), singleLine = true
        )
        Spacer(Modifier.height(Space.m))
        // Input longer than 64 characters is ignored. Any characters are accepted up to that
        // length.
        OutlinedTextField(
            value = password, onValueChange = { if (it.length <= 64) { password = it; tip = "" } },
            modifier = Modifier.fillMaxWidth(), label = { Text("密码") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true
        )
        if (tip.isNotBlank()) Text(tip, Modifier.padding(top = Space.m), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(Space.l))
        // The busy check guards against a click handled before recomposition has applied enabled =
        // !busy.
        Button(onClick = {
            if (busy) return@Button
            when {
                // Since the field only admits digits, length 11 means a complete digit string. A
                // partial entry such as "1380000" (7 digits) stops here.
                mobile.length != 11 -> tip = "请输入 11 位手机号"
                // A password made only of spaces is rejected. Spaces around a real password are
                // still sent as typed.
                password.isBlank() -> tip = "请输入密码"
                else -> {
                    busy = true; tip = ""
                    // The catch order matters. ApiException comes first so its own message is
                    // shown. Cancellation is rethrown so it never shows as a network error. The
                    // finally block resets busy in every outcome.
                    scope.launch {
                        // onLoggedIn runs only after login returns. If onLoggedIn itself throws a
                        // non-API exception, the generic catch turns it into a tip.
                        try { client.login(mobile, password); onLoggedIn() }
                        catch (e: ApiException) { tip = e.message ?: "登录失败" }
                        catch (e: CancellationException) { throw e }
                        catch (e: Exception) { tip = humanize(e, "登录失败，请检查网络后重试") }
                        finally { busy = false }
                    }
                }
            }
        }, modifier = Modifier.fillMaxWidth(), enabled = !busy) {
            Text(if (busy) "登录中…" else "登录")
        }
        Row(Modifier.fillMaxWidth().padding(top = Space.m), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Text("忘记密码？在悦途用户端 App 或小程序里找回。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.height(Space.xl))
        Text("商家端只显示你自己店铺的数据：订单、报名、额度。不会看到其他商家的任何信息。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Normal, style = MaterialTheme.typography.labelSmall)
        Row(Modifier.fillMaxWidth().padding(top = Space.s), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // The context is taken from LocalContext during composition and captured by this click
            // handler.
            TextButton(onClick = { openUrl(context, "https://www.merchant-app.example/privacy") }) { Text("隐私协议") }
            Text("·", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            TextButton(onClick = { openUrl(context, "https://www.merchant-app.example/terms") }) { Text("用户协议") }
        }
    }
}
