/*
 * Holds one billing plan's pricing as mutable fields: Float prices for periods from one week to
 * twelve months, matching price-code strings and quote ids, plus plan and processor ids.
 */
package com.ralrofen.common.data.entity

/**
 * Every property defaults to zero or an empty string, so a no-argument constructor exists;
 * isPromotional is an Int flag, not a Boolean.
 */
data class BillingPlanDetailEntity(
    var basicMonthlyPrice: Float = 0F,
    var billingName: String = "",//plan name
    var isPromotional: Int = 0,
    var p1mPrice: Float = 0F,
    var p3mPrice: Float = 0F,
    var p6mPrice: Float = 0F,
    var p12mPrice: Float = 0F,
    var p1wPrice: Float = 0F,
    var planId: Int = 0,
    var processorId: Int = 0,
    var r1mPrice: Float = 0F,
    var r3mPrice: Float = 0F,
    var r6mPrice: Float = 0F,
    var r12mPrice: Float = 0F,
    var oneMonthQuoteId: Int = 0,
    var sixMonthsQuoteId: Int = 0,
    var threeMonthsQuoteId: Int = 0,
    var oneYearQuoteId: Int = 0,
    var p1mPriceCode: String = "",
    var p3mPriceCode: String = "",
    var p6mPriceCode: String = "",
    var p12mPriceCode: String = "",
    var p1wPriceCode: String = ""
)
