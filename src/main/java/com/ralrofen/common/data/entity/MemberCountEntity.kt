/*
 * Pairs female and male strings with integer foundYears and memberCount, which default to zero.
 */
package com.ralrofen.common.data.entity

data class MemberCountEntity(
    val female:String="",
    val foundYears:Int=0,
    val male:String="",
    val memberCount:Int=0
)
