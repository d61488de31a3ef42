/*
 * Fetches the merchant's dashboard once and renders it as a scrolling page. The page shows alerts,
 * quota figures, pending work and a wallet entry. The fetch runs in a LaunchedEffect through
 * loadOnce, which folds the result or the thrown exception into a UiState that picks which block
 * is drawn. The error block's retry bumps loadKey, which restarts the effect and so the fetch. All
 * navigation goes back to the caller through the callbacks, including onExpired when the session
 * has lapsed.
 */
package com.telravel.merchant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.telravel.merchant.data.ApiClient
import com.telravel.merchant.data.Dashboard
import com.telravel.merchant.data.MerchantContext
import com.telravel.merchant.data.NotMerchant
import com.telravel.merchant.data.Session
import com.telravel.merchant.data.SessionExpired
import com.telravel.merchant.data.humanize
import java.util.concurrent.CancellationException

// 工作台：余额告警、免打扰提示、额度、待处理事项和钱包入口。
@Composable
fun DashboardScreen(
    session: Session,
    ctx: MerchantContext,
    onOpenOrders: () -> Unit,
    onOpenWallet: () -> Unit,
    onExpired: () -> Unit,
    onSwitchAccount: () -> Unit,
) {
    // The client is built from the session on the first composition and reused across
    // recompositions, so recomposing never opens a new client.
    val client = remember { ApiClient(session) }
    // Starts as Loading, so the first frame shows the loading block before the effect has run.
    var state by remember { mutableStateOf<UiState<Dashboard>>(UiState.Loading) }
    // Only a change of this counter restarts the effect; the retry in the Fail branch is the only
    // place that changes it.
    var loadKey by remember { mutableStateOf(0) }
    // When loadKey changes, the running effect is cancelled before the new one starts, so two
    // fetches never race to write state.
    LaunchedEffect(loadKey) {
        // Resets to Loading first, so a retry replaces the error block with the spinner instead of
        // leaving the old message up during the reload.
        state = UiState.Loading
        // If the session has expired, loadOnce calls onExpired and yields Loading, so the spinner
        // stays on screen and no error is shown.
        state = loadOnce(onExpired, "当前账号不能查看工作台") { client.dashboard() }
    }

    // Reading state into s once lets each branch smart-cast it to its UiState subtype.
    when (val s = state) {
        UiState.Loading -> LoadingBlock("正在读店铺数据…")
        is UiState.Blocked -> BlockedBlock("暂时看不到工作台", s.msg, onSwitchAccount)
        is UiState.Fail -> ErrorBlock(s.msg) { loadKey++ }
        is UiState.Ok -> {
            val d = s.value
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(PagePad),
                verticalArrangement = Arrangement.spacedBy(Space.m),
            ) {
                Text("工作台", style = MaterialTheme.typography.displaySmall, color = MaterialTheme.colorScheme.onBackground)
                Text(
                    text = "店铺 #${d.merchantId} · ${roleText(ctx.role)}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // —— 告警区 ——
                if (d.lowBalanceWarning) {
                    // The server's warnMessage wins; if it is blank, a message is built from
                    // current and lowBalanceThreshold, e.g. "可用额度只剩 3 … 低于预警线 10".
                    NoteBar(
                        text = d.warnMessage.ifBlank {
                            "可用额度只剩 ${tokenText(d.current)}，低于预警线 ${tokenText(d.lowBalanceThreshold)}"
                        },
                        isAlert = true,
                    )
                }
                // Shown alongside the low-balance bar, not instead of it, since the two flags are
                // checked independently.
                if (d.dndActive) {
                    NoteBar(
                        text = "你开着免打扰：新线索不会推送提醒，但会记在下面。",
                    )
                }

                // —— 额度 ——
                MerchantCard {
                    Column {
                        // The main figure switches to the warn colour under the same flag that
                        // shows the alert bar, so the two always agree.
                        MetricTile(
                            label = "可用额度",
                            value = tokenText(d.current),
                            sub = "已冻结 ${tokenText(d.frozen)} · 累计已用 ${tokenText(d.consumed)}",
                            accent = if (d.lowBalanceWarning) Warn else MaterialTheme.colorScheme.onSurface,
                        )
                        Spacer(Modifier.height(Space.m))
                        // Each tile has weight 1f, so the three periods split the row width into
                        // equal thirds whatever their text length.
                        Row(Modifier.fillMaxWidth()) {
                            MetricTile("今日消耗", tokenText(d.consumedToday), modifier = Modifier.weight(1f))
                            MetricTile("本周", tokenText(d.consumedThisWeek), modifier = Modifier.weight(1f))
                            MetricTile("本月", tokenText(d.consumedThisMonth), modifier = Modifier.weight(1f))
                        }
                    }
                }

                // —— 待处理 ——
                MerchantCard {
                    Column {
                        Text("要处理的", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(Space.s))
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "去「订单」发货：能发货的单会排在最前",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.weight(1f),
                            )
                            Button(onClick = onOpenOrders) { Text("去看看") }
                        }
                        // The lead lines appear only for a positive count; zero or a negative
                        // value shows nothing.
                        if (d.leadNewCount > 0) {
                            Spacer(Modifier.height(Space.s))
                            Text(
                                "有 ${d.leadNewCount} 条新线索还没看",
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // 线索页还没做，提示去小程序里看
                            Text(
                                "线索页在当前版本还没做，先在商户端小程序里看。",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }

                // —— 钱包入口 ——
                MerchantCard {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("额度不够了？", style = MaterialTheme.typography.titleSmall)
                            Text(
                                "在「钱包」里看余额与流水；充值走平台收款渠道。",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        Button(onClick = onOpenWallet) { Text("钱包") }
                    }
                }

                // total is the lifetime recharged amount, set apart from the card figures as a
                // footnote.
                Text(
                    text = "累计充值 ${tokenText(d.total)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

// 角色码转成中文名，未知的原样返回。
fun roleText(role: String): String = when (role) {
    "owner" -> "店主"
    "operator" -> "运营"
    "viewer" -> "只读"
    "merchant" -> "商家"
    "" -> "角色未知"
    else -> role
}

// 跑一次加载并把异常归类：会话过期时回调并保持加载中，非商户转 Blocked，其余转 Fail。
suspend fun <T> loadOnce(onExpired: () -> Unit, blocked: String, block: suspend () -> T): UiState<T> =
    try {
        // The block's value is wrapped as Ok only when it returns normally; any throw falls to the
        // handlers below in order.
        UiState.Ok(block())
    } catch (e: SessionExpired) {
        onExpired()
        // Returns Loading, not Fail, so the screen keeps its spinner while onExpired takes over.
        UiState.Loading
    } catch (e: NotMerchant) {
        // The exception's own message is preferred; the caller's blocked text is the fallback when
        // it is null.
        UiState.Blocked(e.message ?: blocked)
    } catch (e: CancellationException) {
        // Cancellation, such as a restart from loadKey, is rethrown so the coroutine really stops.
        // It must be caught before Exception, or it would be turned into a Fail state.
        throw e
    } catch (e: Exception) {
        // Every other exception becomes Fail with text from humanize, which the error block shows
        // next to its retry.
        UiState.Fail(humanize(e))
    }
