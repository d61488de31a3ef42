/*
 * Sealed screen states: loading, login needed, ready with merchant context, or failed with
 * message.
 */
package com.telravel.merchant

import com.telravel.merchant.data.MerchantContext

sealed interface Gate {
    data object Loading : Gate
    data object NeedLogin : Gate
    data class Ready(val ctx: MerchantContext) : Gate
    data class Fail(val msg: String) : Gate
}
