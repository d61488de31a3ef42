/*
 * Function object that opens the privacy page through openUrl with the stored Context.
 */
package com.telravel.merchant.ui

import android.content.Context

private class OpenPrivacyAction(private val appCtx: Context) : () -> Unit {
    override fun invoke() { openUrl(appCtx, "https://www.portal.example/privacy") }
}
