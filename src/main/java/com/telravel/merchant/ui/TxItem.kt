/*
 * Draws the transaction at the given index of the captured list with TxRow for each lazy list
 * item.
 */
package com.telravel.merchant.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telravel.merchant.data.WalletTx

class TxItem(
    private val items: List<WalletTx>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // An index outside the list throws IndexOutOfBoundsException.
        TxRow(items[index])
    }
}
