package com.telravel.merchant.data

/**
 * 报名记录。
 */
data class Registration(
    val id: Long,
    val userId: Long,
    val nickname: String,
    val avatar: String,
    val status: String,
    val contactName: String,
    val contactPhone: String,
    val remark: String,
    val createTime: String,
)
