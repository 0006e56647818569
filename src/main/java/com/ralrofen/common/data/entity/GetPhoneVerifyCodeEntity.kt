/*
 * Mutable data class holding one string key, which defaults to empty.
 */
package com.ralrofen.common.data.entity

data class GetPhoneVerifyCodeEntity(
    var key: String = ""
)
