/*
 * Ships one order and reports the outcome through the caller's states and callbacks, calling done
 * only on a failure that is not session expiry and never on success.
 */
package com.telravel.merchant.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.telravel.merchant.data.ApiClient
import com.telravel.merchant.data.MerchantOrder
import com.telravel.merchant.data.SessionExpired
import com.telravel.merchant.data.humanize
import java.util.concurrent.CancellationException

/** Ships the order; on success closes the dialog (shipTarget = null), shows a
 *  toast and bumps the refresh tick. Session expiry goes to onExpired, other
 *  failures are reported through done. */
internal suspend fun shipOrderAndNotify(
    api: ApiClient,
    order: MerchantOrder,
    trackingNo: String,
    company: String,
    ctx: Context,
    onExpired: () -> Unit,
    done: (err: String?) -> Unit,
    shipTarget: MutableState<MerchantOrder?>,
    tick: MutableState<Int>,
) {
    try {
        api.shipOrder(order.id, trackingNo, company)
        // Clearing shipTarget closes the dialog, and the tick increment signals a refresh only
        // after the ship call has succeeded.
        shipTarget.value = null
        Toast.makeText(ctx, "已发货，运单号 $trackingNo", Toast.LENGTH_LONG).show()
        tick.value += 1
    } catch (e: SessionExpired) {
        onExpired()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        done(humanize(e, "发货失败"))
    }
}
