package com.ralrofen.common.data.entity

/**
 * boosts的配置信息
 */
data class BoostInfoEntity(
    var boostsRemainCount: Int= 0, //普通boost每日剩余次数
    var normalBoostsRemainTime: Int = 0, //普通boost剩余时间(min)
    var giftBoostsRemainTime: Int = 0 //接到的boost持续剩余时间(second)
)
