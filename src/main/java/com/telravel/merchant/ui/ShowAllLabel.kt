/*
 * Button label naming the next action: with everything shown it offers to show only those still
 * coming, otherwise to show all.
 */
package com.telravel.merchant.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
@Suppress("FunctionName")
internal fun RowScope.ShowAllLabel(showAll: MutableState<Boolean>) {
    Text(if (showAll.value) "只看会来的" else "显示全部")
}
