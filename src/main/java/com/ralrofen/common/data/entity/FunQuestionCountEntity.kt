/*
 * Pairs an answered count with a total count, comparing by value over both.
 */
package com.ralrofen.common.data.entity

data class FunQuestionCountEntity(
    var answeredCnt: Int = 0,
    var totalCnt: Int = 0
)
