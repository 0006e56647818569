package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * How long the app has been running and how many members it has.
 */
data class AppMemberEntity(
    var foundYears: Int = 0,
    var memberCount: Int = 0
) : Serializable
