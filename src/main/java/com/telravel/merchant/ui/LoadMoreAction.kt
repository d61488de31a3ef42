/*
 * Bundles everything needed to fetch the next page of registrations into a no-argument callable
 * for use as a callback.
 */
package com.telravel.merchant.ui

import com.telravel.merchant.data.ApiClient
import com.telravel.merchant.data.MerchantActivity
import com.telravel.merchant.data.Registration

private class LoadMoreAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val state: androidx.compose.runtime.MutableState<UiState<List<Registration>>>,
    private val loadingMore: androidx.compose.runtime.MutableState<Boolean>,
    private val total: androidx.compose.runtime.MutableState<Int>,
    private val moreError: androidx.compose.runtime.MutableState<String?>,
    private val api: ApiClient,
    private val activity: MerchantActivity,
    private val onExpired: () -> Unit,
    private val page: androidx.compose.runtime.MutableState<Int>,
) : Function0<Unit> {
    override fun invoke() {
        // The MutableState holders themselves, not their current values, are passed on, so the
        // loader's updates reach the UI.
        loadRegistrationsMore(
        scope = scope,
        state = state,
        loadingMore = loadingMore,
        total = total,
        moreError = moreError,
        api = api,
        activity = activity,
        onExpired = onExpired,
        page = page,
    )
    }
}
