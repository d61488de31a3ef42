package com.telravel.merchant.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Label of the ship dialog's confirm button; shows progress while submitting.
private fun shipDialogButtonLabel(
    busy: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    Text(
        text = if (busy.value) {
            "\u63d0\u4ea4\u4e2d\u2026"
        } else {
            "\u786e\u8ba4\u53d1\u8d27"
        },
    )
}
