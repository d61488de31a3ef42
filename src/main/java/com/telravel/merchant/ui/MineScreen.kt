/*
 * Builds the merchant "Mine" page in Jetpack Compose from the session, the merchant context and
 * two backend calls. A one-shot effect loads the shop profile and then the onboarding status into
 * local state, and the cards re-render as each value arrives. The permission card reads only the
 * passed-in context, so it shows before any network result. Update checks, the download page and
 * logout are all handed to the caller through callbacks; this screen only shows their progress.
 * Logout always goes through a confirmation dialog that is drawn over the page.
 */
package com.telravel.merchant.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telravel.merchant.BuildConfig
import com.telravel.merchant.data.ApiClient
import com.telravel.merchant.data.ApplyStatus
import com.telravel.merchant.data.MerchantContext
import com.telravel.merchant.data.MerchantProfile
import com.telravel.merchant.data.Session
import com.telravel.merchant.data.SessionExpired
import java.util.concurrent.CancellationException

// 打开外部链接；没有可处理的应用时静默忽略。
fun openUrl(c: Context, url: String) {
    runCatching {
        c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

// "我的" —— 展示后端给到的 permissions / 商铺资料 / 入驻状态。
@Composable
fun MineScreen(
    session: Session,
    ctx: MerchantContext,
    onLoggedOut: () -> Unit,
    onOpenDownloadPage: () -> Unit,
    checkingUpdate: Boolean = false,
    onCheckUpdate: () -> Unit = {},
) {
    // Screen-local state held by remember, so it is lost and reloaded whenever the composable
    // leaves and re-enters composition. Both values stay null until their request succeeds, and a
    // failed request also leaves them null.
    var profile by remember { mutableStateOf<MerchantProfile?>(null) }
    var apply by remember { mutableStateOf<ApplyStatus?>(null) }
    var tip by remember { mutableStateOf("") }
    var confirmLogout by remember { mutableStateOf(false) }
    val appCtx = LocalContext.current

    // Keyed on Unit, so it runs once per entry into composition. The profile request always runs
    // before the status request.
    LaunchedEffect(Unit) {
        profile = try {
            ApiClient(session).myMerchant()
        } catch (e: SessionExpired) {
            onLoggedOut()
            return@LaunchedEffect
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // Handles errors the same way as the profile request, but a null result here hides the
        // whole onboarding card.
        apply = try {
            ApiClient(session).applyStatus()
        } catch (e: SessionExpired) {
            onLoggedOut()
            return@LaunchedEffect
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(PagePad),
        verticalArrangement = Arrangement.spacedBy(Space.m),
    ) {
        Text("我的", style = MaterialTheme.typography.displaySmall, color = MaterialTheme.colorScheme.onBackground)

        MerchantCard {
            Column {
                // Falls back to the same placeholder for a null profile, a null name or a blank
                // name.
                Text(
                    profile?.name?.ifBlank { "店铺信息未获取" } ?: "店铺信息未获取",
                    style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold,
                )
                // The status suffix is added only when it is non-blank. For example, merchant 12
                // with status text "营业中" gives "店铺 #12 · <role> · 营业中", and with a blank status
                // the last part is left off.
                Text(
                    "店铺 #${ctx.merchantId} · ${roleText(ctx.role)}" +
                        (profile?.statusText?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 2.dp),
                )
                // The contact line shows only when a phone number is present. The contact name
                // alone never brings it up.
                profile?.takeIf { it.contactPhone.isNotBlank() }?.let {
                    Text("联系 ${it.contactName}  ${it.contactPhone}", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = Space.xs))
                }
                profile?.takeIf { it.address.isNotBlank() }?.let {
                    Text(it.address, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        MerchantCard {
            Column {
                Text("我有的权限", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(Space.xs))
                // An empty permission list gets an explanatory message instead of an empty line.
                // It notes that write actions are still checked again on the server.
                if (ctx.permissions.isEmpty()) {
                    Text(
                        "服务端没有返回权限码。写操作（如发货）将由服务端二次判定。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Text(ctx.permissions.joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
                // The read-only warning depends only on canWrite, not on the permission list shown
                // above.
                if (!ctx.canWrite) {
                    Spacer(Modifier.height(Space.s))
                    NoteBar("当前是只读身份：能看数据，不能发货或改动。", warn = true)
                }
            }
        }

        // This card appears only after applyStatus succeeded, so a failed or still-pending request
        // shows nothing here.
        apply?.let { a ->
            MerchantCard {
                Column {
                    Text("入驻状态", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                    // Branch order matters: isMerchant wins over any qualificationStatus. For
                    // example, isMerchant=false with "rejected" and a blank rejectReason gives the
                    // bare rejection text with no colon. A profile with any other status shows
                    // that raw status in brackets.
                    val statusText = when {
                        a.isMerchant -> "已通过审核，店铺已开通"
                        a.qualificationStatus == "pending" -> "资料已提交，等待平台审核"
                        a.qualificationStatus == "rejected" -> "审核未通过" + (a.rejectReason.takeIf { it.isNotBlank() }?.let { "：$it" } ?: "")
                        a.hasProfile -> "资料已提交（状态：${a.qualificationStatus}）"
                        else -> "还没有提交过入驻资料"
                    }
                    Text(statusText, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = Space.xs))
                }
            }
        }

        // About —— version + API host, plus the in-app update check.
        MerchantCard {
            Column {
                Text("关于", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(Space.xs))
                DetailRow("版本", "v${BuildConfig.VERSION_NAME}（${BuildConfig.VERSION_CODE}）")
                DetailRow("接口", BuildConfig.API_BASE.substringAfter("//").substringBefore("/app-api"))

                Spacer(Modifier.height(Space.s))
                // Clicks are turned off while checkingUpdate is true, so repeated taps cannot
                // start overlapping checks. The caller owns that flag and clears it.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(RadiusBlock))
                        .clickable(enabled = !checkingUpdate) { onCheckUpdate() }
                        .padding(horizontal = Space.xs, vertical = Space.s),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("检查更新", style = MaterialTheme.typography.bodyMedium)
                        Text(
                            if (checkingUpdate) "正在查询最新版本…" else "有新版会直接在这里下载并安装",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // A spinner takes the place of the chevron while the caller reports a check in
                    // progress.
                    if (checkingUpdate) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    } else {
                        Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
                    }
                }
                Spacer(Modifier.height(Space.xs))
                OutlinedButton(onClick = onOpenDownloadPage, modifier = Modifier.fillMaxWidth()) {
                    Text("下载页面", maxLines = 1)
                }
                // The tip line is drawn only when tip is non-blank, which keeps the card from
                // growing by an empty line.
                if (tip.isNotBlank()) {
                    Text(
                        tip, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = Space.xs),
                    )
                }
            }
        }

        MerchantCard {
            Column {
                Text("隐私与协议", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(Space.xs))
                // The two link rows are styled the same as the update row. Each opens its page
                // through openUrl with the application's context.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(RadiusBlock))
                        .clickable { openUrl(appCtx, "https://www.shop-app.example/privacy") }
                        .padding(horizontal = Space.xs, vertical = Space.s),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("隐私政策", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
                }
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(RadiusBlock))
                        .clickable { openUrl(appCtx, "https://www.shop-app.example/agreement") }
                        .padding(horizontal = Space.xs, vertical = Space.s),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("用户协议", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    Text("›", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
                }
            }
        }

        // Tapping only sets the confirmation flag. The actual logout waits for the dialog below.
        OutlinedButton(onClick = { confirmLogout = true }, modifier = Modifier.fillMaxWidth()) {
            Text("退出登录", color = MaterialTheme.colorScheme.error, maxLines = 1)
        }
        Text(
            "退出后本机不再保留登录凭据；店铺数据仍在服务端，重新登录即可看到。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Start,
        )

        Spacer(Modifier.height(Space.xl))
    }

    // Drawn outside the scrolling Column so it floats over the page. Confirming clears the flag
    // before calling onLoggedOut, while dismissing or cancelling only clears it.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            title = { Text("退出登录？") },
            text = { Text("退出后需要重新输入店铺 ID 和口令才能进入。") },
            confirmButton = {
                TextButton(onClick = { confirmLogout = false; onLoggedOut() }) { Text("退出", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirmLogout = false }) { Text("算了") } },
        )
    }
}
