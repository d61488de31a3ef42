/*
 * Draws the load-more footer of a lazy registrations list as an item-content object. Each
 * composition reads the shared total, loading and error states and passes them to LoadMoreRow. The
 * row's callback launches loadMore on the given scope with the same states, page, api, activity
 * and onExpired, so its results come back through those states.
 */
package com.telravel.merchant.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.telravel.merchant.data.ApiClient
import com.telravel.merchant.data.MerchantActivity
import com.telravel.merchant.data.Registration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * all.size is fixed when the object is built, while the other values are read from their states on
 * every invocation.
 */
private class LoadMoreItem(
    private val all: List<Registration>,
    private val total: MutableState<Int?>,
    private val loadingMore: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val state: MutableState<UiState<List<Registration>>>,
    private val moreError: MutableState<String?>,
    private val api: ApiClient,
    private val activity: MerchantActivity,
    private val onExpired: () -> Unit,
    private val page: MutableState<Int>,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        // 参数未变且可跳过时直接跳过本组
        if (((changed and 0x51) != 0x10) || !composer.skipping) {
            // Start and end tracing check the same flag, so trace events stay paired around the
            // row.
            if (isTraceInProgress()) {
                traceEventStart(-1723528768, changed, -1, "com.telravel.merchant.ui.RegistrationsScreen.<anonymous>.<anonymous>.<anonymous> (ActivitiesScreen.kt:427)")
            }
            // changed and default are passed as 0 for LoadMoreRow.
            LoadMoreRow(
                registrationsShown = all.size,
                totalCount = total.value,
                loadingMore = loadingMore.value,
                onLoadMore = { scope.launch { loadMore(state, loadingMore, total, moreError, api, activity, onExpired, page) } },
                error = moreError.value,
                composer = composer,
                changed = 0,
                default = 0,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else composer.skipToGroupEnd()
    }
}
