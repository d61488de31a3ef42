package com.telravel.merchant.data

/** 商户活动。 */
data class MerchantActivity(
    val id: Long,
    val title: String,
    val destination: String,
    val startDate: String,
    val endDate: String,
    val pricePerPerson: Double,
    val maxParticipants: Int,
    val currentParticipants: Int,
    val status: String,
    val registrationCount: Long
)
