package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * The token that a TikTok login gives.
 */
data class TiktokTokenEntity(
    var accessToken: String = ""
) : Serializable
