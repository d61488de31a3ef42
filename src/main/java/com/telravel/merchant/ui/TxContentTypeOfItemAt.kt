/*
 * Wraps an item-based content-type function so that the lazy list can call it with an index into
 * the transaction list.
 */
package com.telravel.merchant.ui

import com.telravel.merchant.data.WalletTx

// Maps a list index to the content type of the transaction at that index.
class TxContentTypeOfItemAt(
    private val contentType: (WalletTx) -> Any?,
    private val items: List<WalletTx>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // A null result is returned unchanged.
        return contentType(items[index])
    }
}
