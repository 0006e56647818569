package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * @description 评分实体
 */
data class ScoreEntity(
    val filled_in_count: Int,
    val total_count: Int,
    val user: Int,
    val weight: Int
) : Serializable
