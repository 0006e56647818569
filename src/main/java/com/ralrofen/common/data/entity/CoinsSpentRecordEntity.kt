/*
 * Records one coin spend with amount, creation time, user and profile identifiers, and integer
 * type flags.
 */
package com.ralrofen.common.data.entity

data class CoinsSpentRecordEntity(
    var coins: Int = 0,
    var created: Long = 0,
    var profId: String = "",
    var type: Int = 0,
    var userId: String = "",
    var username: String = "",
    var isShowProfile: Int = 0,
)
