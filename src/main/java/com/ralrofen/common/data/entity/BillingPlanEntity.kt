/*
 * Wraps one BillingPlanDetailEntity under android, defaulting to an all-default instance.
 */
package com.ralrofen.common.data.entity

data class BillingPlanEntity(
    var android: BillingPlanDetailEntity = BillingPlanDetailEntity()
)
