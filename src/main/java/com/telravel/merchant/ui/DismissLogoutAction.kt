/*
 * Cancel handler that only sets confirmLogout to false and calls no logout callback.
 */
package com.telravel.merchant.ui

import androidx.compose.runtime.MutableState

private class DismissLogoutAction(private val confirmLogout: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { confirmLogout.value = false }
}
