/*
 * Small coloured tag for an order's or a registration's status. Only the codes the app knows get
 * a label and a tone; any other code is shown as it is, in neutral colours.
 */
package com.telravel.merchant.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun StatusTag(status: String, shipStatus: String = "") {
    val s = statusStyle(status, shipStatus)
    Text(
        s.text,
        color = s.fg,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        modifier = Modifier.background(s.bg, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

// 已支付的订单看发货状态：空或 pending 是待发货，其余原样显示。
private fun statusStyle(status: String, shipStatus: String): StatusStyle = when {
    status == "paid" && (shipStatus.isBlank() || shipStatus == "pending") -> toned("待发货", Tone.Warn)
    status == "paid" -> toned(shipStatus, Tone.Good)
    status == "cancelled_by_user" -> toned("已取消", Tone.Bad)
    status == "cancelled_by_host" -> toned("被取消", Tone.Bad)
    status == "rejected" -> toned("已拒绝", Tone.Bad)
    else -> StatusStyle(status, InkSoft, Sunken)
}

private fun toned(text: String, tone: Tone): StatusStyle = when (tone) {
    Tone.Good -> StatusStyle(text, Color(0xFF1F6B45), Color(0xFFE5F2EA))
    Tone.Warn -> StatusStyle(text, Warn, WarnBg)
    Tone.Bad -> StatusStyle(text, Color(0xFFB3352A), Color(0xFFFBE9E7))
}
