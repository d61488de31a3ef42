/*
 * One wallet ledger entry with its token change and the balances before and after.
 */
package com.telravel.merchant.data

data class WalletTx(
    val id: Long,
    val tokens: Long,
    val type: String,
    val description: String,
    val beforeTokens: Long,
    val afterTokens: Long,
    val bizNo: String,
    val createTime: String,
) {
    /**
     * Zero counts as a credit, so only negative tokens mark a debit.
     */
    val isCredit: Boolean get() = tokens >= 0
}
