package com.telravel.merchant.data

// 商户钱包仪表盘。
data class Dashboard(
    val merchantId: Long,
    val total: Long,
    val current: Long,
    val frozen: Long,
    val consumed: Long,
    val consumedToday: Long,
    val consumedThisWeek: Long,
    val consumedThisMonth: Long,
    val lowBalanceWarning: Boolean,
    val lowBalanceThreshold: Long,
    val warnMessage: String,
    val leadNewCount: Long,
    val dndActive: Boolean,
)
