/*
 * Shows a merchant's orders as a paged list and provides a dialog for entering a courier and
 * tracking number to ship an order. OrdersScreen keeps the load state, paging counters and the
 * order picked for shipping in remembered state. A LaunchedEffect keyed on reloadKey fetches page
 * one plus today's earnings, and bumping reloadKey (on retry or after a successful shipment)
 * reruns it from scratch. loadMore appends later pages to the loaded list. ShipDialog checks its
 * input locally and gets server errors back through a done callback. Any SessionExpired leads to
 * onExpired.
 */
package com.telravel.merchant.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telravel.merchant.R
import com.telravel.merchant.data.ApiClient
import com.telravel.merchant.data.Earnings
import com.telravel.merchant.data.MerchantOrder
import com.telravel.merchant.data.Session
import com.telravel.merchant.data.SessionExpired
import com.telravel.merchant.data.humanize
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun OrdersScreen(
    session: Session,
    canWrite: Boolean,   // 只读身份在 UI 层关闭发货
    onExpired: () -> Unit,
    onSwitchAccount: () -> Unit,
) {
    // remember has no key, so the client stays bound to the session passed on first composition.
    val client = remember { ApiClient(session) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Starts as Loading and is replaced wholesale by the initial load; loadMore only extends it
    // while it is Ok.
    var state by remember { mutableStateOf<UiState<List<MerchantOrder>>>(UiState.Loading) }
    var today by remember { mutableStateOf<Earnings?>(null) }
    // Incrementing this restarts the LaunchedEffect below, which reloads from page one.
    var reloadKey by remember { mutableStateOf(0) }
    // While non-null, ShipDialog is shown for this order.
    var shipTarget by remember { mutableStateOf<MerchantOrder?>(null) }

    // 分页状态：加载更多失败时保留已追加的订单，并给出 inline 错误。
    val totalState = remember { mutableStateOf(0) }
    var total by totalState
    // The last page fetched so far; loadMore requests page + 1.
    var page by remember { mutableStateOf(1) }
    var loadingMore by remember { mutableStateOf(false) }
    var moreError by remember { mutableStateOf("") }

    // 拉下一页并按 id 去重追加；已在加载或已拉全时不做任何事。
    fun loadMore() {
        // Snapshots the current list before launching; this does nothing unless the screen is in
        // the Ok state.
        val cur = (state as? UiState.Ok)?.value ?: return
        // Stops once the list has caught up with the server count, e.g. 20 loaded with total 20,
        // and blocks overlapping requests.
        if (loadingMore || cur.size >= total) return
        loadingMore = true
        moreError = ""
        val key = reloadKey
        scope.launch {
            try {
                // page only advances after a successful fetch, so a failed attempt retries the
                // same page next time; a reload started meanwhile (e.g. after shipping) wins.
                val r = client.myOrdersPage(page + 1)
                if (key != reloadKey) return@launch
                page += 1
                total = r.second
                // Drops ids already shown, e.g. loaded {1,2} plus fetched {2,3} appends only 3,
                // which keeps the LazyColumn keys unique.
                state = UiState.Ok(cur + r.first.filterNot { np -> cur.any { it.id == np.id } })
            } catch (_: SessionExpired) {
                onExpired()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not caught by the generic handler and
                // shown as an error.
                throw e
            } catch (e: Exception) {
                moreError = humanize(e, "加载更多失败")
            } finally {
                // Runs on every path, including expiry and failure, so the footer can trigger
                // another attempt.
                loadingMore = false
            }
        }
    }

    // Runs on first composition and on every reloadKey change, resetting paging before the first
    // page arrives.
    LaunchedEffect(reloadKey) {
        state = UiState.Loading
        page = 1
        moreError = ""
        // The result of loadOnce becomes the new state; total and today are set as side effects
        // inside the block.
        state = loadOnce(onExpired, "当前账号不能查看订单") {
            val r = client.myOrdersPage(1)
            total = r.second
            // A failure here only hides the earnings header and never blocks the order list.
            today = runCatching { client.earnings() }.getOrNull()
            r.first
        }
    }

    // Copied to a local so the null check smart-casts and the lambdas below keep this exact order.
    val target = shipTarget
    if (target != null) {
        ShipDialog(
            order = target,
            onDismiss = { shipTarget = null },
            onConfirm = { no, company, done ->
                scope.launch {
                    try {
                        // The dialog delivers (no, company), and shipOrder takes the id, then
                        // number, then company.
                        client.shipOrder(target.id, no, company)
                        Toast.makeText(context, "已发货", Toast.LENGTH_SHORT).show()
                        shipTarget = null
                        // After success the dialog closes and the list reloads from page one to
                        // show the new status.
                        reloadKey++
                    } catch (_: SessionExpired) {
                        onExpired()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Hands the message back to the dialog, which clears its busy flag and
                        // shows the error inline.
                        done(humanize(e, "发货失败"))
                    }
                }
            },
        )
    }

    when (val st = state) {
        UiState.Loading -> LoadingBlock("正在读订单…")
        is UiState.Blocked -> BlockedBlock("暂时看不到订单", st.msg, onSwitchAccount)
        is UiState.Fail -> ErrorBlock(st.msg, onRetry = { reloadKey++ })
        is UiState.Ok -> {
            // Orders that can ship come first; sortedWith is stable, so each group keeps the
            // server order.
            val allOrders = st.value.sortedWith(compareByDescending { it.canShip })  // 待发货置顶
            val waiting = allOrders.count { it.canShip }
            // 待发货提示词随身份变：只读身份提前说明不能发货
            val waitingLabel = if (canWrite) "等你发货"
                else "待发货（只读身份不能发货）"

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(PagePad),
                verticalArrangement = Arrangement.spacedBy(Space.m),
            ) {
                // Gets the waiting count, the full list, the role-dependent label and the server
                // total.
                item { OrdersScreenItem(waiting, allOrders, waitingLabel, totalState)(this) }
                today?.let { t -> item { EarningsHeader(t) } }
                if (allOrders.isEmpty()) {
                    item { EmptyOrders() }
                } else {
                    // Rows are keyed by order id.
                    items(allOrders, key = { it.id }) { order ->
                        OrderRow(order, canWrite, onShip = { shipTarget = order })
                    }
                    item {
                        // The footer gets the shown count, total, loading flag and inline error; its
                        // click calls loadMore, which applies its own guards.
                        LoadMoreRow(allOrders.size, total, loadingMore, { loadMore() }, moreError)
                    }
                }
            }
        }
    }
}



/**
 * Renders one order card: title or order number, status, amount with pay or create time, the
 * shipping action, and logistics if present.
 */
@Composable
private fun OrderRow(order: MerchantOrder, canWrite: Boolean, onShip: () -> Unit) {
    MerchantCard {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 品名为空时退回显示订单号
                Text(
                    text = if (order.title.isBlank()) "订单 " + order.orderNo else order.title,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                StatusTag(order.status, order.shipStatus)
            }
            Text(
                order.orderNo,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 2.dp),
            )
            Row(Modifier.padding(top = Space.s), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    moneyText(order.payAmount),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // 没有支付时间时显示「未支付 · 下单 <时间>」
                val paid = shortTime(order.payTime)
                // Example: a blank payTime gives "  未支付 · 下单 " plus the shortened create time.
                Text(
                    "  " + if (paid.isBlank()) "未支付 · 下单 " + shortTime(order.createTime) else paid,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.weight(1f))
                // 只读身份不显示发货按钮，改为直接提示
                if (order.canShip && canWrite) {
                    // Only shown when the order can ship and the identity can write; the click
                    // opens ShipDialog through shipTarget.
                    Button(onClick = onShip) { Text(stringResource(R.string.ship_button)) }
                } else if (order.canShip) {
                    // A read-only identity sees this hint instead of a button.
                    Text("只读身份不能发货，请让店主操作", color = Warn, style = MaterialTheme.typography.labelSmall)
                }
            }
            // 已填运单号时展示快递公司与运单号
            if (order.trackingNo.isNotBlank()) {
                // A blank company is dropped, so "SF1" alone shows as "SF1", and with a company it
                // shows as "Company · SF1".
                val logistics = listOfNotNull(
                    order.logisticsCompany.takeIf { it.isNotBlank() },
                    order.trackingNo,
                ).joinToString(" · ")
                Text(logistics, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = Space.xs))
            }
        }
    }
}

/** 发货录入：快递公司 + 运单号输入，提交前先在本地校验。 */
@Composable
private fun ShipDialog(
    order: MerchantOrder,
    onDismiss: () -> Unit,
    onConfirm: (no: String, company: String, done: (String) -> Unit) -> Unit,
) {
    // These fields start empty each time the dialog enters composition, because the parent removes
    // it when shipTarget is null.
    var company by remember { mutableStateOf("") }
    var no by remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }
    // While a request is in flight, this blocks outside dismissal, the cancel button and a second
    // submit.
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(stringResource(R.string.ship_dialog_title)) },
        text = {
            Column {
                val name = if (order.title.isBlank()) order.orderNo else order.title
                Text("$name · ${moneyText(order.payAmount)}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(Space.m))
                OutlinedTextField(company, { company = it; err = "" }, label = { Text(stringResource(R.string.field_company)) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(Space.s))
                OutlinedTextField(no, { no = it; err = "" }, label = { Text(stringResource(R.string.field_tracking_no)) }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                if (err.isNotBlank()) Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = Space.s))
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (!busy) when {
                    // Checks run in order, so only the first missing field is reported.
                    company.isBlank() -> err = "请填写快递公司"
                    no.isBlank() -> err = "运单号不能为空"
                    else -> {
                        busy = true
                        err = ""
                        // Sends trimmed values. done is only called on failure; on success the
                        // parent removes the dialog, so busy never needs resetting.
                        onConfirm(no.trim(), company.trim()) { msg -> busy = false; err = msg }
                    }
                }
            }) { Text(if (busy) "提交中…" else stringResource(R.string.confirm_ship)) }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** 收益概览：本月收入，累计收入与已付款单数作小字。 */
@Composable
private fun EarningsHeader(earnings: Earnings) {
    MerchantCard {
        MetricTile(
            label = if (earnings.month.isBlank()) "本月收入" else "${earnings.month} 收入",
            value = moneyText(earnings.monthIncome),
            sub = "累计 ${moneyText(earnings.totalIncome)} · 已付款 ${earnings.paidOrderCount} 单",
            accent = Credit,
        )
    }
}

@Composable
private fun EmptyOrders() {
    EmptyBlock("还没有订单", "有人下单后会出现在这里，能发货的单排在最前。")
}
