/*
 * Fetches page 1 of an activity's registrations, stores the reported total and resets the page
 * counter, returning only the rows.
 */
package com.telravel.merchant.ui

import androidx.compose.runtime.MutableState
import com.telravel.merchant.data.ApiClient
import com.telravel.merchant.data.MerchantActivity
import com.telravel.merchant.data.Registration

// First page (including the total) loaded when the registrations screen opens.
private suspend fun loadRegistrationsFirstPage(
    api: ApiClient,
    activity: MerchantActivity,
    total: MutableState<Int>,
    page: MutableState<Int>,
): List<Registration> {
    val (rows, totalCount) = api.registrationsPage(activity.id, 1)
    total.value = totalCount
    // Both assignments come after the fetch, so if the call throws, total and page keep their
    // earlier values.
    page.value = 1
    return rows
}
