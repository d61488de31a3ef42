package com.telravel.merchant.data

/** 收益概览。 */
data class Earnings(
    val totalIncome: Double, val monthIncome: Double,
    val paidOrderCount: Long, val month: String
)
