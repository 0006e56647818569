/*
 * Serializable badge for a user; followers and followersFormat default to empty strings, while
 * type and typeDescr must be given.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class SocialMediaBadgesUserEntity(
    val followers: String = "",
    val followersFormat: String = "",
    val type: String,
    val typeDescr: String,
) : Serializable
