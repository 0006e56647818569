package com.ralrofen.common.net

/**
 * Header and parameter names for auth, signing and device details; their casing differs from key
 * to key, so each must be matched exactly.
 */
object TokenKey {
    const val TOKEN = "Token"
    const val SIGN_KEY = "Signature"
    const val NONCE = "nonce"
    const val TIMESTAMP = "Timestamp"
    const val APP_ID = "AppId"
    const val CLIENT_VERSION = "clientversion"
    const val DEVICE_TYPE = "devicetype"
    const val DEVICE_TOKEN = "devicetoken"
    const val RELEASE_SPRINT = "releaseSprint"
    const val HEADER_DEVICE_UUID = "UUID"


    /**
     * Snake_case names that match the OAuth 2.0 token request fields.
     */
    const val GRANT_TYPE = "grant_type"
    const val REFRESH_TOKEN = "refresh_token"
}
