/*
 * Flips the shared show-all flag each time it is invoked, used as a click handler.
 */
package com.telravel.merchant.ui

internal class ShowAllToggle(private val showAll: androidx.compose.runtime.MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
                        showAll.value = !showAll.value
                    }
}
