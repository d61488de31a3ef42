/*
 * Function object that opens the terms page through openUrl with the stored Context.
 */
package com.telravel.merchant.ui

import android.content.Context

private class OpenTermsAction(private val appCtx: Context) : () -> Unit {
    override fun invoke() { openUrl(appCtx, "https://www.portal.example/terms") }
}
