/*
 * Holds three integer verification values, none with a default, so callers must supply all three.
 */
package com.ralrofen.common.data.entity

data class AvatarVerifiedInfoEntity(
    val verified: Int,
    val verifiedType: Int,
    val canSendVerifyPhoto: Int
)
