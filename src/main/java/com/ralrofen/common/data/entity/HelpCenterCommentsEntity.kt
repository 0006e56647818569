/*
 * Serializable data class holding one comment's fields, each defaulted so an instance can be built
 * without arguments.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class HelpCenterCommentsEntity(
    var age: Int = 0,
    var avatar: String = "",
    var city: String = "",
    var commentId: Int = 0,
    var content: String = "",
    var hidden: String = "",
    var hiddenGender: String = "",
    var userId: String = "",
    var username: String = ""
):Serializable
