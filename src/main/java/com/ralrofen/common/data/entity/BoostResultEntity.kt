/*
 * Boost result list with count, pop-up flag and mode; every field defaults to empty or zero.
 */
package com.ralrofen.common.data.entity

data class BoostResultEntity(
    var list: List<BoostResultListUserEntity> = emptyList(),
    var totalCount: Int = 0,  //列表总长度
    var needPopUp: Int = 0,
    var type: Int = 0 // 0普通模式 1gold模式
)
