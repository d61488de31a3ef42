/*
 * Serves as the tracking-number field's change callback, storing accepted text in state shared
 * with the dialog.
 */
package com.telravel.merchant.ui

import androidx.compose.runtime.MutableState

private class ShipDialogTrackingInput(
    private val trackingNo: MutableState<String>,
    private val tip: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Input longer than 40 characters is ignored.
        if (it.length <= 40) {
            trackingNo.value = it
            // Rejected input leaves tip untouched.
            tip.value = ""
        }
    }
}
