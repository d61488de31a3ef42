/*
 * Function object that forwards each call to the stored onCheckUpdate callback.
 */
package com.telravel.merchant.ui

private class CheckUpdateAction(private val onCheckUpdate: () -> Unit) : () -> Unit {
    override fun invoke() = onCheckUpdate()
}
