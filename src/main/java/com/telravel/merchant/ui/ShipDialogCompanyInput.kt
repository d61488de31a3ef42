/*
 * Serves as the company field's change callback, writing accepted text into state the dialog
 * shares.
 */
package com.telravel.merchant.ui

import androidx.compose.runtime.MutableState

private class ShipDialogCompanyInput(
    private val company: MutableState<String>,
    private val tip: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Input longer than 30 characters is ignored.
        if (it.length <= 30) {
            company.value = it
            // An accepted edit also empties tip.
            tip.value = ""
        }
    }
}
