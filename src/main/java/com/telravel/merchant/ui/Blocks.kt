/*
 * Building blocks every screen shares: the card, the note bar, figure tiles and label rows, the
 * whole-page loading, error, blocked and empty blocks, and the load-more footer of a paged list.
 */
package com.telravel.merchant.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

/** 卡片：白底、细边、圆角 18。 */
@Composable
fun MerchantCard(
    modifier: Modifier = Modifier,
    contentPadding: Dp = Space.l,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(RadiusCard),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(Dp.Hairline, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Box(Modifier.padding(contentPadding)) { content() }
    }
}

/** 提示条：告警用错误色，警示用暖橙，其余是普通说明。 */
@Composable
fun NoteBar(text: String, isAlert: Boolean = false, warn: Boolean = false) {
    val (fg, bg) = when {
        isAlert -> MaterialTheme.colorScheme.onErrorContainer to MaterialTheme.colorScheme.errorContainer
        warn -> Warn to WarnBg
        else -> MaterialTheme.colorScheme.onPrimaryContainer to MaterialTheme.colorScheme.primaryContainer
    }
    Text(
        text,
        color = fg,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier
            .fillMaxWidth()
            .background(bg, RoundedCornerShape(RadiusBlock))
            .padding(horizontal = Space.m, vertical = Space.s),
    )
}

/** 一个数字指标：标签、数值、可选的小字说明。 */
@Composable
fun MetricTile(
    label: String,
    value: String,
    sub: String = "",
    accent: Color = MaterialTheme.colorScheme.onSurface,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Text(value, color = accent, style = MaterialTheme.typography.headlineSmall)
        if (sub.isNotBlank()) {
            Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** 左标签右数值的一行。 */
@Composable
fun DetailRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = Space.xs)) {
        Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun CenterBlock(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(PagePad),
        verticalArrangement = Arrangement.spacedBy(Space.m, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

@Composable
fun LoadingBlock(text: String) = CenterBlock {
    CircularProgressIndicator()
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
}

@Composable
fun ErrorBlock(msg: String, onRetry: () -> Unit) = CenterBlock {
    Text(msg, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    Button(onClick = onRetry) { Text("重试") }
}

/** 当前账号看不了这一页（不是商家等）：说明原因，并可换个账号登录。 */
@Composable
fun BlockedBlock(title: String, msg: String, onSwitchAccount: () -> Unit) = CenterBlock {
    Text(title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onBackground)
    Text(msg, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    OutlinedButton(onClick = onSwitchAccount) { Text("换个账号登录") }
}

@Composable
fun EmptyBlock(title: String, sub: String) = CenterBlock {
    Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
    Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
}

/**
 * 分页列表的底：加载中、失败可点重试、还有下一页（露出即自动续拉）、或已全部加载。
 */
@Composable
fun LoadMoreRow(shown: Int, total: Int, loadingMore: Boolean, onLoadMore: () -> Unit, error: String?) {
    Box(Modifier.fillMaxWidth().padding(vertical = Space.m), contentAlignment = Alignment.Center) {
        when {
            loadingMore -> Text("正在加载更多…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            !error.isNullOrBlank() -> Text("$error · 点这里重试", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium, modifier = Modifier.clickable { onLoadMore() })
            shown < total -> {
                LaunchedEffect(shown) { onLoadMore() }
                Text("加载更多", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium, modifier = Modifier.clickable { onLoadMore() })
            }
            else -> Text("— 全部 —", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
    }
}
