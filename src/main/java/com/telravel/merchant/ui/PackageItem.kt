/*
 * Draws the package at the given index of the captured list with PackageRow, as the item body of a
 * lazy list.
 */
package com.telravel.merchant.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telravel.merchant.data.WalletPackage

class PackageItem(
    private val items: List<WalletPackage>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // An index outside the list throws IndexOutOfBoundsException.
        PackageRow(items[index])
    }
}
