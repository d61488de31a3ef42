/*
 * Centered note saying that no one still coming is among the registrations, worded by whether
 * every page has been loaded.
 */
package com.telravel.merchant.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.telravel.merchant.data.Registration

@Composable
@Suppress("FunctionName")
private fun LazyItemScope.RegistrationsFooterNote(
    loadedAll: Boolean,
    all: List<Registration>,
) {
    // With all pages loaded it speaks of the whole activity; otherwise it names the loaded count
    // and invites scrolling, since later pages are still unseen.
    Text(
        if (loadedAll) "这个活动目前只剩已取消/已拒绝的报名，没有还要来的人。"
        else "已加载的 ${all.size} 位里没有还要来的人 —— 后面几页还没看，可以继续往下翻。",
        modifier = Modifier.fillMaxWidth().padding(vertical = Space.m),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
        textAlign = TextAlign.Center,
    )
}
