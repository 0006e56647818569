/*
 * Holds a long-lived access token response, with Gson mapping the snake_case JSON keys onto these
 * camelCase properties.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Keys missing from the JSON keep the empty or zero defaults.
 */
data class InsLongLivedTokenEntity(
        @SerializedName("access_token")
        var accessToken: String = "",

        @SerializedName("token_type")
        var tokenType: String = "",

        /**
         * The number of seconds until the token expires.
         */
        @SerializedName("expires_in")
        var expiresIn: Int = 0,
) : Serializable
