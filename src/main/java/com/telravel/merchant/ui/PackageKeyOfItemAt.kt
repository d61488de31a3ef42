/*
 * Turns a key function that works on items into one that works on indexes, using the captured
 * package list.
 */
package com.telravel.merchant.ui

import com.telravel.merchant.data.WalletPackage

// Maps a list index to the key of the package at that index.
class PackageKeyOfItemAt(
    private val key: (WalletPackage) -> Any,
    private val items: List<WalletPackage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside the list throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
