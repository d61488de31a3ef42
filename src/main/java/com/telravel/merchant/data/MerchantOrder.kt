package com.telravel.merchant.data

/** 商户订单项。 */
data class MerchantOrder(
    val id: Long,
    val orderNo: String,
    val title: String,
    val payAmount: Double,
    val status: String,
    val payTime: String,
    val createTime: String,
    val shipStatus: String,
    val trackingNo: String,
    val logisticsCompany: String
) {
    /** 已支付且待发货才可发货。 */
    val canShip: Boolean get() = status == "paid" && (shipStatus.isBlank() || shipStatus == "pending")
}
