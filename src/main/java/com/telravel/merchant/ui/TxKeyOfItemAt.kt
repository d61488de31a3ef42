/*
 * Converts an item key function into an index key function over the captured transaction list.
 */
package com.telravel.merchant.ui

import com.telravel.merchant.data.WalletTx

// Maps a list index to the key of the transaction at that index.
class TxKeyOfItemAt(
    private val key: (WalletTx) -> Any,
    private val items: List<WalletTx>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside the list throws.
        return key(items[index])
    }
}
