/*
 * Adapts an item-based content-type function to an index-based one by looking up the package in
 * the captured list.
 */
package com.telravel.merchant.ui

import com.telravel.merchant.data.WalletPackage

// Maps a list index to the content type of the package at that index.
class PackageContentTypeOfItemAt(
    private val contentType: (WalletPackage) -> Any?,
    private val items: List<WalletPackage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // A null result is passed straight through.
        return contentType(items[index])
    }
}
