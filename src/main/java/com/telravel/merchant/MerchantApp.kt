/*
 * The app's shell, driven by Gate. Without a token it shows the login screen; with one it loads the
 * merchant context, then shows the four tabs (workbench, orders, activities, mine) with the wallet
 * page over them. Session expiry, switch-account and logout all clear the session and return to
 * login. The shell also runs the update check, from Mine or by itself at most once a day, and shows
 * the update dialog that downloads and installs a newer APK.
 */
package com.telravel.merchant

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.telravel.merchant.data.ApiClient
import com.telravel.merchant.data.ApkDownloader
import com.telravel.merchant.data.MerchantContext
import com.telravel.merchant.data.NotMerchant
import com.telravel.merchant.data.Session
import com.telravel.merchant.data.SessionExpired
import com.telravel.merchant.data.VersionChecker
import com.telravel.merchant.data.humanize
import com.telravel.merchant.ui.ActivitiesScreen
import com.telravel.merchant.ui.DashboardScreen
import com.telravel.merchant.ui.ErrorBlock
import com.telravel.merchant.ui.LoadingBlock
import com.telravel.merchant.ui.LoginScreen
import com.telravel.merchant.ui.MineScreen
import com.telravel.merchant.ui.OrdersScreen
import com.telravel.merchant.ui.Space
import com.telravel.merchant.ui.WalletScreen
import com.telravel.merchant.ui.openUrl
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

private const val DAY_MS = 24L * 60 * 60 * 1000

@Composable
fun MerchantApp(session: Session) {
    var gate by remember { mutableStateOf<Gate>(if (session.loggedIn) Gate.Loading else Gate.NeedLogin) }
    val toLogin = { session.clear(); gate = Gate.NeedLogin }

    when (val g = gate) {
        Gate.NeedLogin -> LoginScreen(session) { gate = Gate.Loading }
        Gate.Loading -> {
            LoadingBlock("正在进入店铺…")
            LaunchedEffect(Unit) {
                gate = try {
                    Gate.Ready(ApiClient(session).merchantContext())
                } catch (e: SessionExpired) {
                    session.clear()
                    Gate.NeedLogin
                } catch (e: NotMerchant) {
                    // 还不是商家：照样进入，各页显示看不了的说明，「我的」显示入驻状态。
                    Gate.Ready(MerchantContext(isMerchant = false, merchantId = 0, role = "", permissions = emptyList()))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Gate.Fail(humanize(e))
                }
            }
        }
        is Gate.Fail -> ErrorBlock(g.msg) { gate = Gate.Loading }
        is Gate.Ready -> Tabs(session, g.ctx, toLogin)
    }
}

private val TABS = listOf("工作台" to Icons.Filled.Home, "订单" to Icons.Filled.ShoppingCart, "活动" to Icons.Filled.DateRange, "我的" to Icons.Filled.Person)

@Composable
private fun Tabs(session: Session, ctx: MerchantContext, toLogin: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var tab by remember { mutableStateOf(0) }
    var walletOpen by remember { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }
    var update by remember { mutableStateOf<VersionChecker.Remote?>(null) }

    // 手动检查把「已是最新 / 检查失败」告诉用户；启动时的自动检查只在有新版时弹窗。
    fun checkUpdate(manual: Boolean) {
        if (checking) return
        checking = true
        scope.launch {
            val r = VersionChecker.check()
            checking = false
            if (r != VersionChecker.CheckResult.Failed) session.lastUpdateCheck = System.currentTimeMillis()
            when (r) {
                is VersionChecker.CheckResult.Has -> update = r.remote
                VersionChecker.CheckResult.UpToDate -> if (manual) Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show()
                VersionChecker.CheckResult.Failed -> if (manual) Toast.makeText(context, "检查更新失败，稍后再试", Toast.LENGTH_SHORT).show()
            }
        }
    }

    LaunchedEffect(Unit) {
        if (System.currentTimeMillis() - session.lastUpdateCheck >= DAY_MS) checkUpdate(manual = false)
    }

    update?.let { UpdateDialog(it) { update = null } }

    if (walletOpen) {
        WalletScreen(session, onBack = { walletOpen = false }, onExpired = toLogin, onSwitchAccount = toLogin)
        return
    }
    Scaffold(
        bottomBar = {
            NavigationBar {
                TABS.forEachIndexed { i, (label, icon) ->
                    NavigationBarItem(selected = tab == i, onClick = { tab = i }, icon = { Icon(icon, contentDescription = null) }, label = { Text(label) })
                }
            }
        },
    ) { pad ->
        Box(Modifier.padding(pad)) {
            when (tab) {
                0 -> DashboardScreen(session, ctx, onOpenOrders = { tab = 1 }, onOpenWallet = { walletOpen = true }, onExpired = toLogin, onSwitchAccount = toLogin)
                1 -> OrdersScreen(session, canWrite = ctx.canWrite, onExpired = toLogin, onSwitchAccount = toLogin)
                2 -> ActivitiesScreen(session, onExpired = toLogin, onSwitchAccount = toLogin)
                else -> MineScreen(
                    session, ctx,
                    onLoggedOut = toLogin,
                    onOpenDownloadPage = { openUrl(context, VersionChecker.SITE + "/download") },
                    checkingUpdate = checking,
                    onCheckUpdate = { checkUpdate(manual = true) },
                )
            }
        }
    }
}

/** 新版本弹窗：版本、说明、大小；确认后下载、校验并调起安装。强制更新不能关掉。 */
@Composable
private fun UpdateDialog(remote: VersionChecker.Remote, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!remote.force && !busy) onDismiss() },
        title = { Text("发现新版本 v${remote.versionName}") },
        text = {
            Column {
                if (remote.notes.isNotBlank()) Text(remote.notes)
                if (remote.sizeMB > 0) Text("安装包约 ${remote.sizeMB} MB", Modifier.padding(top = Space.s))
                if (remote.force) Text("这个版本需要更新后才能继续使用。", Modifier.padding(top = Space.s))
                if (err.isNotBlank()) Text(err, Modifier.padding(top = Space.s), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(enabled = !busy, onClick = {
                busy = true
                err = ""
                scope.launch {
                    try {
                        val apk = ApkDownloader.download(context, remote)
                        context.startActivity(ApkDownloader.installIntent(context, apk))
                        if (!remote.force) onDismiss()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        err = humanize(e, "下载失败，稍后再试")
                    } finally {
                        busy = false
                    }
                }
            }) { Text(if (busy) "下载中…" else "下载并安装") }
        },
        dismissButton = if (remote.force) null else {
            { TextButton(enabled = !busy, onClick = onDismiss) { Text("以后再说") } }
        },
    )
}
