/*
 * Summary row for the registration list that says how many cancelled or rejected registrations are
 * hidden or included, beside a button that flips the shared show-all flag. The message depends on
 * whether every page is loaded and on the flag; the button's label comes from ShowAllLabel and its
 * click from ShowAllToggle.
 */
package com.telravel.merchant.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.telravel.merchant.data.Registration

/**
 * hidden is shown as the cancelled/rejected count, and all.size gives the loaded count when not
 * every page is in.
 */
@Composable
@Suppress("FunctionName")
private fun LazyItemScope.RegistrationsSummaryItem(
    loadedAll: Boolean,
    hidden: Int,
    all: List<Registration>,
    showAll: MutableState<Boolean>,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            when {
                // Both loaded-all branches come first, so with everything loaded
                // the wording covers the whole activity. With 20 loaded, 3 hidden
                // and only the flag set, the third branch says 20 loaded are shown
                // including 3.
                loadedAll && showAll.value ->
                    "已显示全部（含 $hidden 位已取消/已拒绝）"
                loadedAll ->
                    "已隐藏 $hidden 位已取消/已拒绝的报名"
                showAll.value ->
                    "已显示已加载的 ${all.size} 位（含 $hidden 位已取消/已拒绝）"
                else ->
                    "已加载的 ${all.size} 位里隐藏了 $hidden 位已取消/已拒绝"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.weight(1f),
        )
        // remember with no keys builds the toggle once and reuses it, bound to the
        // showAll state from the first composition.
        TextButton(onClick = remember { ShowAllToggle(showAll) }) {
            ShowAllLabel(showAll)
        }
    }
}
