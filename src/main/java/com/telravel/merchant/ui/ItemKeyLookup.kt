/*
 * Maps a list index to the key of the registration at that index; an out-of-range index throws.
 */
package com.telravel.merchant.ui

import com.telravel.merchant.data.Registration

class ItemKeyLookup(
    private val key: (Registration) -> Any,
    private val items: List<Registration>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
