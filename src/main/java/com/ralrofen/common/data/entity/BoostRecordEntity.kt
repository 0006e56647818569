/*
 * Boost record; only startTime and endTime default to zero, so every other field must be passed
 * when constructing it.
 */
package com.ralrofen.common.data.entity

data class BoostRecordEntity(
        var startTime: Long = 0,
        var endTime: Long = 0,
        var myRownum: Int, //排名
        var notified: Int,
        var poppedUp: Int,
        var recommendReason: Int,
        var type: Int, //boost类型 0普通 1公告
        var userId: Int,
        var usedTime: String) //使用时间
