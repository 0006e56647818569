/*
 * Holds a token response mapped by Gson; every field is nullable, so a missing JSON key stays
 * null.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class AccessToken : Serializable {
    @SerializedName("access_token")
    var accessToken: String? = null

    /**
     * Bound to the JSON key spelled exactly "expried_in"; a response that uses any other key
     * leaves this null.
     */
    @SerializedName("expried_in")
    var expired: Int? = null

    @SerializedName("refresh_token")
    var refreshToken: String? = null

    override fun toString(): String {
        return "AccessToken(accessToken=$accessToken, expired=$expired, refreshToken=$refreshToken)"
    }
}
