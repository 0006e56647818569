/*
 * Holds an access token with its user id; it is not Serializable, unlike the other entities here.
 */
package com.ralrofen.common.data.entity

data class InsUserEntity(
        val access_token: String = "",
        val user_id: String = ""
)
