/*
 * Loads the orders screen: earnings go into their state first, then page 1 of orders is fetched,
 * its total count is stored and its list is returned.
 */
package com.telravel.merchant.ui

import androidx.compose.runtime.MutableState
import com.telravel.merchant.data.ApiClient
import com.telravel.merchant.data.Earnings
import com.telravel.merchant.data.MerchantOrder
import com.telravel.merchant.data.SessionExpired
import java.util.concurrent.CancellationException

/** Fetches earnings first (best-effort — any failure other than session
 *  expiry or cancellation leaves it null), then the first page of orders,
 *  storing the total count. */
internal suspend fun loadOrders(
    api: ApiClient,
    earningsState: MutableState<Earnings?>,
    totalState: MutableState<Int>,
): List<MerchantOrder> {
    // Expiry and cancellation rethrow and abort the load, while other earnings errors just store
    // null.
    earningsState.value = try { api.earnings() } catch (e: SessionExpired) {
        throw e
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { null }

    // Unlike earnings, a failure here reaches the caller.
    val (list, count) = api.myOrdersPage(1)
    totalState.value = count
    return list
}
