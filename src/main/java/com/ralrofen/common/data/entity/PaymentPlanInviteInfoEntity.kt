/*
 * Holds invitee free-day counts for each subscription length, all starting at zero.
 */
package com.ralrofen.common.data.entity

class PaymentPlanInviteInfoEntity {
    var freeHalfyearDays: Int = 0
    var freeMonthDays: Int = 0
    var freeQuarterDays: Int = 0
    var freeOneyearDays: Int = 0
}
