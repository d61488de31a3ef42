/*
 * Maps a list index to the content type of the registration at that index, which may be null.
 */
package com.telravel.merchant.ui

import com.telravel.merchant.data.Registration

class ItemContentTypeLookup(
    private val contentType: (Registration) -> Any?,
    private val items: List<Registration>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
