/*
 * Builds the orders list header as a callable object that is constructed with the counts and then
 * invoked inside a lazy list item to draw a title and a status line.
 */
package com.telravel.merchant.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telravel.merchant.data.MerchantOrder

/** A strip above the list: the "订单" title and the waiting count, noting
 *  when the loaded page doesn't cover every order yet. */
class OrdersScreenItem(
    private val waiting: Int,
    private val orders: List<MerchantOrder>,
    private val waitingWord: String,
    private val total: MutableState<Int>,
) {
    /**
     * total.value is read during composition, so a changed total recomposes this text.
     */
    @Composable operator fun invoke(scope: LazyItemScope) {
        Column {
        Text(
            "订单",
            style = MaterialTheme.typography.displaySmall,
            color = MaterialTheme.colorScheme.onBackground,
        )
        Text(
            when {
                // The four cases depend on waiting and on whether the loaded page is smaller than
                // total; for example, 20 loaded of 35 with 3 waiting picks this branch.
                waiting > 0 && orders.size < total.value ->
                    "已显示的 ${orders.size} 单里有 $waiting 单${waitingWord} · 下面可加载更多"
                // Reached when orders.size >= total.value, meaning every order is loaded.
                waiting > 0 -> "有 $waiting 单${waitingWord}（已全部加载）"
                // Nothing waiting inside the shown page — but the page isn't
                // everything, so don't claim "none at all".
                orders.size < total.value -> "已显示的 ${orders.size} 单里没有待发货 · 下面可加载更多"
                else -> "没有待发货的单"
            },
            style = MaterialTheme.typography.labelMedium,
            color = if (waiting > 0) Warn else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        }
    }
}
