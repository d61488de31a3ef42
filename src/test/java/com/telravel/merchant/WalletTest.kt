/*
 * Walks the wallet screen over 25 ledger entries: balances, packages, paging down to the oldest
 * entry, and back to the workbench.
 */
package com.telravel.merchant

import org.junit.Test

class WalletTest : AppTest() {

    @Test
    fun walletShowsBalancesPackagesAndPagesTheLedger() {
        startStub(TestData.shop(ledger = 25))
        launchLoggedIn()
        tap("钱包")
        // 1000 in, 24 × 10 out, 10 frozen
        shown("总额度 1,000")
        shown("750")
        shown("累计已用")
        shown("小包")
        // 120 is the package's 100 tokens plus its 20 bonus.
        shown("120 额度（含赠送 20）")
        scrollTo("流水 · 共 25 条")
        shown("消耗25")
        scrollTo("消耗6")
        scrollTo("余额 1,000")
        pressBack()
        shown("店铺 #7 · 店主")
    }
}
