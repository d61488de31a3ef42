package com.telravel.merchant.data

/** 商户档案。 */
data class MerchantProfile(
    val id: Long,
    val name: String,
    val logo: String,
    val contactName: String,
    val contactPhone: String,
    val address: String,
    val status: String,
    val statusText: String,
    val rating: Double
)
