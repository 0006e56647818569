/*
 * Pairs an integer canUpdate value, defaulting to 0, with a VerifyInfo that defaults to a new
 * instance.
 */
package com.ralrofen.common.data.entity

data class VerifyInfoEntity(
    val canUpdate: Int = 0,
    val verifyInfo: VerifyInfo = VerifyInfo(),
)
