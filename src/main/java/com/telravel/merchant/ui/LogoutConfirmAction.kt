/*
 * Confirm handler that sets confirmLogout to false first, then invokes onLoggedOut.
 */
package com.telravel.merchant.ui

import androidx.compose.runtime.MutableState

private class LogoutConfirmAction(private val onLoggedOut: () -> Unit, private val confirmLogout: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { confirmLogout.value = false; onLoggedOut() }
}
