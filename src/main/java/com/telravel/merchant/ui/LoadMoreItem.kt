/*
 * Renders the transaction list's footer by passing the loaded transaction count, the expected
 * total, the loading flag and the last paging error to LoadMoreRow. It also passes a callback that
 * calls loadMoreTx with the shared page, total, loading, error and screen states, so one load can
 * update all of them.
 */
package com.telravel.merchant.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telravel.merchant.data.ApiClient
import com.telravel.merchant.data.Wallet
import com.telravel.merchant.data.WalletPackage
import com.telravel.merchant.data.WalletTx
import kotlinx.coroutines.CoroutineScope

// Footer row of the transaction list that pages in further transactions.
internal class LoadMoreItem(
    private val txs: List<WalletTx>,
    private val txTotal: MutableState<Int>,
    private val loadingMore: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val state: MutableState<UiState<Triple<Wallet, List<WalletPackage>, List<WalletTx>>?>>,
    private val moreError: MutableState<String?>,
    private val api: ApiClient,
    private val onExpired: () -> Unit,
    private val txPage: MutableState<Int>,
) {
    /**
     * Reading each state's value here makes the row recompose whenever that state changes.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        LoadMoreRow(
            txs.size, txTotal.value,
            loadingMore.value,
            {
                // Runs only when the row invokes the callback, and it receives the state holders
                // themselves so it can write to them.
                loadMoreTx(
                    scope = scope,
                    state = state, loadingMore = loadingMore, txTotal = txTotal,
                    moreError = moreError, api = api, onExpired = onExpired,
                    txPage = txPage
                )
            },
            moreError.value
        )
    }
}
