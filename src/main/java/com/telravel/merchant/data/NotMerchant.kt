package com.telravel.merchant.data

/** 非商户身份。 */
class NotMerchant(message: String) : Exception(message)
