/*
 * Describes a token package with a CNY price and a subscribeFlag.
 */
package com.telravel.merchant.data

data class WalletPackage(
    val id: Long,
    val name: String,
    val tokens: Long,
    val bonusTokens: Long,
    val priceCny: Double,
    val subscribeFlag: Int,
) {
    /**
     * Recomputed on each read, e.g. tokens 100 plus bonusTokens 20 gives 120.
     */
    val totalTokens: Long get() = tokens + bonusTokens
}
