package com.telravel.merchant.data

// 商户资质申请状态。
data class ApplyStatus(
    val hasProfile: Boolean,
    val qualificationStatus: String,
    val merchantId: Long,
    val isMerchant: Boolean,
    val rejectReason: String,
)
