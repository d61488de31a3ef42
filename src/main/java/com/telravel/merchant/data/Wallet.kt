/*
 * Holds a merchant's wallet amounts as Long values, plus the pay gateway and the mockPay flag.
 */
package com.telravel.merchant.data

data class Wallet(
    val merchantId: Long,
    val tokenBalance: Long,
    val available: Long,
    val frozen: Long,
    val consumed: Long,
    val payGateway: String,
    val mockPay: Boolean,
)
