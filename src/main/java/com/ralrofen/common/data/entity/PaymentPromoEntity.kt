package com.ralrofen.common.data.entity

/**
 * All fields default to zero or an empty list, so an unset instance reads as no promo with no gift
 * days.
 */
data class PaymentPromoEntity(
    //promo结束时间戳
    var endTime: Int = 0,
    //是否为promo，0：否、1：是
    var isPromo: Int = 0,
    //proid
    var promoId: Int = 0,
    //剩余结束时间戳
    var remainingTime: Int = 0,
    var showGuide: Int = 0,
    //promo开始时间戳
    var startTime: Int = 0,
    //promo类型，0:双月、1:季度, 2:半年
    var type: Int = 0,
    //付费商品-半年 赠送天数
    var freeHalfyearDays: Int = 0,
    //付费商品-月 赠送天数
    var freeMonthDays: Int = 0,
    //付费商品-季度 赠送天数
    var freeQuarterDays: Int = 0,
    var banner: MutableList<PaymentPlanBannerEntity> = mutableListOf()
)
