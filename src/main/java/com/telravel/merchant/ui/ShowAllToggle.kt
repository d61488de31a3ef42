/*
 * Flips the shared show-all flag each time it is invoked, used as a click handler.
 */
package com.telravel.merchant.ui

import androidx.compose.runtime.MutableState

internal class ShowAllToggle(private val showAll: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAll.value = !showAll.value
    }
}
