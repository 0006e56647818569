/*
 * Bundles payment records with an auto-renew flag and subscription type; no field has a default.
 */
package com.ralrofen.common.data.entity

data class PaymentHistoryListEntity(
    var isAutoRenew: Int,
    var subscribeType: String,
    var paymentList: List<PaymentHistoryEntity>
)
