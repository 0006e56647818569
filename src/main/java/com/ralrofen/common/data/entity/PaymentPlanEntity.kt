/*
 * Bundles a promo, the promo and regular billing plans and invitee free days, each defaulting to a
 * default-constructed instance.
 */
package com.ralrofen.common.data.entity

data class PaymentPlanEntity(
    var promo: PaymentPromoEntity = PaymentPromoEntity(),
    var promoPlan: BillingPlanEntity = BillingPlanEntity(),
    var regularPlan: BillingPlanEntity = BillingPlanEntity(),
    var inviteeFreeDays: PaymentPlanInviteInfoEntity = PaymentPlanInviteInfoEntity()
)
