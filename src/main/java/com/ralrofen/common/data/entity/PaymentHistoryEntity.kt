/*
 * Holds one payment record, keeping each date both as text and as a Long timestamp; every field
 * defaults to empty or zero.
 */
package com.ralrofen.common.data.entity

data class PaymentHistoryEntity(
    var amount: String = "",
    var currency: String = "",
    var expiredDate: String = "",
    var paymentDate: String = "",
    var paymentId: String = "",
    var type: String = "",
    var transId: String = "",
    var username: String = "",
    var typeName: String = "",
    var paymentDateTsp: Long = 0L,
    var expiredDateTsp: Long = 0L,
)
