/*
 * Merchant screens that page through the merchant's own activities and, for a tapped activity,
 * through its registrations, with a tap-to-dial phone number on each registrant. ActivitiesScreen
 * keeps the activity list, the server's total and the last fetched page number in remembered
 * state. A LaunchedEffect keyed on loadTick loads page 1, and a footer item at the end of the
 * LazyColumn calls loadMore to append later pages. Selecting an activity swaps the list for
 * RegistrationsScreen, which repeats the same first-page-then-append pattern for one activity id
 * and hides cancelled or rejected registrations until the user expands them. Both screens hand
 * session expiry to onExpired, pass a blocked account's switch action to onSwitchAccount, and
 * retry a failed first load by bumping loadTick.
 */
package com.telravel.merchant.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.telravel.merchant.data.ApiClient
import com.telravel.merchant.data.MerchantActivity
import com.telravel.merchant.data.Registration
import com.telravel.merchant.data.Session
import com.telravel.merchant.data.SessionExpired
import com.telravel.merchant.data.humanize
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * 商家的活动列表；点开一个活动就是它的报名名单 —— 谁报了、留了什么联系方式。
 * 报名人留的电话点一下就能拨出去。
 */
@Composable
fun ActivitiesScreen(
    session: Session,
    onExpired: () -> Unit,
    onSwitchAccount: () -> Unit,
) {
    // Built once per composition of this screen and reused for every page request, bound to the
    // session given on first composition.
    val client = remember { ApiClient(session) }
    // loadMore launches its requests in this scope rather than in the footer's LaunchedEffect, so
    // a request keeps running after the footer switches to its loading text and that effect leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Only the Ok variant carries a list that loadMore can extend; in every other state loadMore
    // returns at once.
    var state by remember { mutableStateOf<UiState<List<MerchantActivity>>>(UiState.Loading) }
    // Incrementing this restarts the first-page LaunchedEffect; the error block's retry does
    // exactly that.
    var loadTick by remember { mutableStateOf(0) }
    // While non-null, the registrations of this activity are shown in place of the list.
    var selected by remember { mutableStateOf<MerchantActivity?>(null) }
    // 分页：已知总条数与当前页码，到底续拉下一页，追加在末尾。
    var total by remember { mutableStateOf(0) }
    // Last page merged into the list; the next request asks for page + 1.
    var page by remember { mutableStateOf(1) }
    // Blocks a second page request while one is in flight and selects the footer's loading text.
    var loadingMore by remember { mutableStateOf(false) }
    // Blank means no error; a non-blank message stops the automatic load and shows a tap-to-retry
    // footer instead.
    var moreError by remember { mutableStateOf("") }

    // 续拉下一页、追加到末尾（去掉已在列表里的活动）
    fun loadMore() {
        // cur is the list as it stood when the request started, and the new page is appended to
        // it.
        val cur = (state as? UiState.Ok)?.value ?: return
        // Stops when a request is already running or the loaded count has reached the server's
        // total, e.g. 40 loaded of 40.
        if (loadingMore || cur.size >= total) return
        // Set before launching, so a second call in the same frame returns early.
        loadingMore = true
        moreError = ""
        scope.launch {
            try {
                // page advances only after the request succeeds, so a failure retries the same
                // page next time.
                val (more, newTotal) = client.myActivitiesPage(page + 1)
                page += 1
                total = newTotal
                // Appends only items whose id isn't loaded yet, e.g. loaded ids 1,2,3 and page ids
                // 3,4 add just 4; this keeps the LazyColumn's id keys unique when items shift
                // between pages.
                state = UiState.Ok(cur + more.filter { x -> cur.none { it.id == x.id } })
            } catch (e: SessionExpired) {
                // An expired session goes to the caller instead of becoming a footer error.
                onExpired()
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope, as when the screen leaves composition, isn't
                // reported as a load failure.
                throw e
            } catch (e: Exception) {
                moreError = humanize(e, "加载更多失败")
            } finally {
                // Cleared in every outcome so the footer can start another load.
                loadingMore = false
            }
        }
    }

    // Runs on first composition and whenever loadTick changes. It sets Loading, clears any footer
    // error, then fetches page 1.
    LaunchedEffect(loadTick) {
        state = UiState.Loading
        moreError = ""
        // The block records the server total and resets page to 1 before returning the first
        // page's list; loadOnce's result becomes the new state.
        state = loadOnce(onExpired, "当前账号不能查看活动") {
            val (list, count) = client.myActivitiesPage(1)
            total = count; page = 1; list
        }
    }

    // 点开一个活动 → 显示它的报名名单（报名人 & 留的联系电话）
    selected?.let { act ->
        RegistrationsScreen(
            session = session,
            activity = act,
            onBack = { selected = null },
            onExpired = onExpired,
            onSwitchAccount = onSwitchAccount,
        )
        // The early return renders only the registrations. The list's state and effect above stay
        // remembered with the same key, so going back shows the loaded list without refetching.
        return
    }

    when (val s = state) {
        // Loading, blocked and failed states replace the whole list.
        UiState.Loading -> LoadingBlock("正在读你的活动…")
        is UiState.Blocked -> BlockedBlock("暂时看不到活动", s.msg, onSwitchAccount)
        is UiState.Fail -> ErrorBlock(s.msg) { loadTick++ }
        is UiState.Ok -> {
            // An empty first page shows the empty block, so no footer is composed and no further
            // page is requested.
            if (s.value.isEmpty()) {
                EmptyBlock("还没有发布过活动", "在结伴客用户端发布行程后，会出现在这里，并且能看到谁报了名。")
            } else LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(PagePad),
                verticalArrangement = Arrangement.spacedBy(Space.m),
            ) {
                item {
                    // The count header is left out while the total is 0.
                    if (total > 0) Text(
                        "活动名单 · 共 $total 个",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(horizontal = 2.dp),
                    )
                }
                // Rows are keyed by activity id, which is why appended pages are filtered for ids
                // already present.
                items(s.value, key = { it.id }) { act ->
                    ActivityRow(act, onClick = { selected = act })
                }
                // 列表底：还有下一页就自动追加，失败可点重试
                item {
                    // The footer's branches are checked in order: in flight, failed, more to load,
                    // then everything loaded.
                    Box(Modifier.fillMaxWidth().padding(vertical = Space.m), contentAlignment = Alignment.Center) {
                        when {
                            loadingMore -> Text("正在加载更多…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                            moreError.isNotBlank() -> Text("$moreError · 点这里重试", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium, modifier = Modifier.clickable { loadMore() })
                            // The footer composes only when the list is scrolled to it, so
                            // reaching it starts the next page. Keying on the list size fires once
                            // per size, e.g. at 20 and again at 40 if the footer is still in view.
                            s.value.size < total -> {
                                LaunchedEffect(s.value.size) { loadMore() }
                                // A tap calls the same loadMore, which returns at once while a
                                // request is running.
                                Text("加载更多", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium, modifier = Modifier.clickable { loadMore() })
                            }
                            else -> Text("— 全部 —", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
                item { Spacer(Modifier.height(Space.m)) }
            }
        }
    }
}

/** 活动一行：标题、报名人数、目的地、日期、价格。 */
@Composable
private fun ActivityRow(activity: MerchantActivity, onClick: () -> Unit) {
    // 已取消人数 = 累计报名 − 当前人数
    val cancelledCount = (activity.registrationCount - activity.currentParticipants).toInt()
    // The whole card opens the registrations. With 10 registrations and 7 current participants,
    // cancelledCount above is 3.
    MerchantCard(modifier = Modifier.clickable(onClick = onClick)) {
        Column {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    activity.title.ifBlank { "未命名活动" },
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f),
                )
                // 累计报名与当前人数
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        "累计报名 ${activity.registrationCount} 人",
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Text(
                        "当前 ${activity.currentParticipants}/${activity.maxParticipants} 人",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Destination, date range and cancelled note are joined with " · " after blanks are
            // dropped. A zero cancelled count yields an empty string that the filter removes.
            val meta = listOfNotNull(
                activity.destination.ifBlank { null },
                dateRange(activity.startDate, activity.endDate),
                if (cancelledCount > 0) "其中 ${cancelledCount} 人已取消" else "",
            ).filter { it.isNotBlank() }.joinToString(" · ")
            Text(
                meta,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 2.dp),
            )
            Row(Modifier.padding(top = Space.s), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${moneyText(activity.pricePerPerson)} / 人",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // Pushes the registrations hint to the right end of the row.
                Spacer(Modifier.weight(1f))
                Text(
                    "看报名名单 ›",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/**
 * Both values blank give "", and a blank end gives only the start.
 */
private fun dateRange(start: String, end: String): String {
    // 只留「月-日」
    fun short(s: String): String {
        // Drops any time part after 'T', then keeps the last two of three dash-separated fields,
        // so "YYYY-MM-DDThh:mm" becomes "MM-DD". Anything without exactly three fields comes back
        // as the date part unchanged.
        val date = s.substringBefore('T')
        val parts = date.split('-')
        return if (parts.size == 3) "${parts[1]}-${parts[2]}" else date
    }
    return when {
        start.isBlank() && end.isBlank() -> ""
        // A blank start with a set end reaches the range branch, where short gives "" for the
        // start.
        end.isBlank() -> short(start)
        else -> "${short(start)} ~ ${short(end)}"
    }
}

/** 已取消 / 已拒绝的报名不算有效报名。 */
private fun isActiveRegistration(status: String): Boolean =
    status !in setOf("cancelled_by_user", "cancelled_by_host", "rejected")

/**
 * 单个活动的报名名单：谁报了、留了什么联系方式。点报名人的电话直接拨出去。
 * 已取消 / 已拒绝的默认收起。
 */
@Composable
private fun RegistrationsScreen(
    session: Session,
    activity: MerchantActivity,
    onBack: () -> Unit,
    onExpired: () -> Unit,
    onSwitchAccount: () -> Unit,
) {
    val client = remember { ApiClient(session) }
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<UiState<List<Registration>>>(UiState.Loading) }
    var loadTick by remember { mutableStateOf(0) }
    // Off by default, so cancelled and rejected registrations are left out of the rows until the
    // toggle is tapped.
    var showInactive by remember { mutableStateOf(false) }
    // 分页：已知总条数与当前页码，到底续拉下一页，追加在末尾。
    var total by remember { mutableStateOf(0) }
    var page by remember { mutableStateOf(1) }
    var loadingMore by remember { mutableStateOf(false) }
    var moreError by remember { mutableStateOf("") }

    // 续拉下一页报名、追加到末尾（去掉已在名单里的报名）
    fun loadMore() {
        val cur = (state as? UiState.Ok)?.value ?: return
        if (loadingMore || cur.size >= total) return
        loadingMore = true
        moreError = ""
        scope.launch {
            try {
                // Asks only for this activity's registrations, one page past the last merged one.
                val (more, newTotal) = client.registrationsPage(activity.id, page + 1)
                // Same id-based dedupe as the activity list; page still advances when every item
                // of the page was already loaded.
                val fresh = more.filter { x -> cur.none { it.id == x.id } }
                page += 1
                total = newTotal
                state = UiState.Ok(cur + fresh)
            } catch (e: SessionExpired) {
                onExpired()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                moreError = humanize(e, "加载更多失败")
            } finally {
                loadingMore = false
            }
        }
    }

    // 系统返回键也回到活动列表
    BackHandler { onBack() }

    // Keyed on the activity id as well as loadTick. Every paging field is reset before page 1, so
    // a retry or another activity never continues from an old page, total or in-flight flag.
    LaunchedEffect(activity.id, loadTick) {
        state = UiState.Loading
        moreError = ""; total = 0; page = 1; loadingMore = false
        state = loadOnce(onExpired, "只有活动组织者能看报名名单") {
            val (list, count) = client.registrationsPage(activity.id, 1)
            total = count; page = 1; list
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(
                start = Space.xs, end = PagePad, top = Space.s, bottom = Space.xs,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Column(modifier = Modifier.weight(1f)) {
                Text(activity.title.ifBlank { "活动" }, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // Shows the server total once it is known, and plain text while it is 0.
                Text(
                    if (total > 0) "报名名单 · 共 $total 条" else "报名名单",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        when (val s = state) {
            UiState.Loading -> LoadingBlock("正在读报名名单…")
            is UiState.Blocked -> BlockedBlock("看不到报名名单", s.msg, onSwitchAccount)
            is UiState.Fail -> ErrorBlock(s.msg) { loadTick++ }
            is UiState.Ok -> {
                val all = s.value
                // Any status other than the two cancellations and rejection counts as active,
                // including unknown ones.
                val active = all.filter { isActiveRegistration(it.status) }
                // Counts only loaded registrations, e.g. 20 loaded with 5 inactive gives 5, even
                // if later pages hold more.
                val hiddenCount = all.size - active.size
                val shown = if (showInactive) all else active
                // 服务端的报名已全部拉下
                val loadedAll = total in 1..all.size
                // Emptiness is judged on all loaded registrations, so a list made only of
                // cancelled entries still gets the list with an explanation.
                if (all.isEmpty()) {
                    EmptyBlock("还没有人报名", "有人报名后会出现在这里，并带联系方式 —— 点手机号就能直接拨出去确认。")
                } else LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(PagePad),
                    verticalArrangement = Arrangement.spacedBy(Space.s),
                ) {
                    item {
                        Text(
                            "已取消 / 已拒绝的默认收起，点手机号可直接拨给报名人确认。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(horizontal = 2.dp),
                        )
                    }

                    if (hiddenCount > 0) item {
                        // Says "total" only once everything is loaded; otherwise it reports the
                        // loaded count.
                        val suffix = if (loadedAll) "共 ${all.size} 条" else "已加载 ${all.size} 条"
                        Text(
                            text = if (showInactive) "含已取消 / 已拒绝 $hiddenCount 条 · 点这里收起（$suffix）"
                            else "已隐藏 $hiddenCount 条已取消 / 已拒绝 · 点这里显示（$suffix）",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier
                                .clickable { showInactive = !showInactive }
                                .padding(horizontal = 2.dp, vertical = Space.xs),
                        )
                    }

                    // When every loaded registration is hidden, a note replaces the rows and
                    // mentions further loading unless loadedAll.
                    if (shown.isEmpty()) {
                        // 当前没有有效报名人 → 说明一下
                        item {
                            val text = if (loadedAll) "这个活动的报名人都取消 / 拒绝了。"
                            else "已加载的 ${all.size} 条报名都已取消 / 拒绝，到底会继续加载更多。"
                            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        }
                    } else {
                        items(shown, key = { it.id }) { reg -> RegistrationRow(reg) }
                    }

                    // 列表底：还有下一页就自动追加，失败可点重试
                    item {
                        Box(Modifier.fillMaxWidth().padding(vertical = Space.m), contentAlignment = Alignment.Center) {
                            when {
                                loadingMore -> Text("正在加载更多…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                                moreError.isNotBlank() -> Text("$moreError · 点这里重试", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium, modifier = Modifier.clickable { loadMore() })
                                // Same automatic load as the activity list. It also runs while
                                // every loaded row is hidden, so later pages can still bring in
                                // active registrations.
                                all.size < total -> {
                                    LaunchedEffect(all.size) { loadMore() }
                                    Text("加载更多", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium, modifier = Modifier.clickable { loadMore() })
                                }
                                else -> Text("— 全部 —", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 一行报名人：昵称 + 联系人 + 电话（点击直接拨号） + 留言 + 提交时间 + 状态。 */
@Composable
private fun RegistrationRow(registration: Registration) {
    // Context used to start the dialer from the phone number's click handler.
    val ctx = LocalContext.current
    MerchantCard(contentPadding = Space.m) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 头像：昵称首字
            Box(
                modifier = Modifier.size(36.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the nickname's first character, or "客" when the nickname is empty or
                // starts with a blank.
                Text(
                    registration.nickname.take(1).ifBlank { "客" },
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
            Column(modifier = Modifier.padding(start = Space.m).weight(1f)) {
                Text(registration.nickname, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Medium, maxLines = 1)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The contact name appears only when present, followed by a separator before
                    // the phone.
                    if (registration.contactName.isNotBlank()) {
                        Text(
                            text = "${registration.contactName} · ",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (registration.contactPhone.isNotBlank()) {
                        Text(
                            text = registration.contactPhone,
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall,
                            textDecoration = TextDecoration.Underline,
                            modifier = Modifier
                                .clickable {
                                    // ACTION_DIAL opens the dialer with the number filled in
                                    // without placing the call. runCatching keeps a device with no
                                    // app for this intent from crashing the row.
                                    runCatching {
                                        ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${registration.contactPhone}")))
                                    }
                                }
                                .padding(horizontal = 1.dp, vertical = Space.xs),
                        )
                    } else Text(
                        "没有留联系方式",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (registration.remark.isNotBlank()) {
                    Text(
                        registration.remark,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
            // Status tag and relative submit time sit at the row's right edge.
            Column(horizontalAlignment = Alignment.End) {
                StatusTag(registration.status)
                Text(
                    relativeTime(registration.createTime),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
