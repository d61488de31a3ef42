/*
 * Exception type whose non-blank message humanize shows to users as-is.
 */
package com.telravel.merchant.data

class ApiException(message: String) : Exception(message)
