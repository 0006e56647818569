/*
 * Sign-up form keys, all in the user group, covering account, profile, match preferences and
 * third-party login ids.
 */
package com.ralrofen.common.net

object SignUpKey {
    const val EMAIL = "user[email]"
    const val PASSWORD = "user[password]"
    const val USERNAME = "user[username]"
    const val HEADLINE = "user[headline]"
    const val GENDER = "user[gender]"
    const val BIRTHDAY = "user[birthday]"
    const val POSITIVE_SINCE = "user[positiveSince]"
    /**
     * Sign-up sends country, state and city under plain names, while UpdateProfileParamsKey uses
     * countryId, stateId and cityId.
     */
    const val COUNTRY = "user[country]"
    const val STATE = "user[state]"
    const val CITY = "user[city]"
    const val INCOME = "user[income]"
    /**
     * LIVING_WITH sends user[disability].
     */
    const val LIVING_WITH = "user[disability]"
    const val userTid = "user[tid]"
    const val userAfJson="user[afJson]"
    const val MATCH_AGE_MIN = "user[matchAgeMin]"
    const val MATCH_AGE_MAX = "user[matchAgeMax]"
    const val MATCH_GENDER = "user[matchGender]"
    const val AVATAR = "user[avatar]"
    const val AF_INVITATION_CODE = "user[afInvitationCode]"
    const val FACEBOOK = "user[facebook]"
    /**
     * GOOGLE and TIKTOKUID send Uid-suffixed keys, while FACEBOOK sends plain user[facebook].
     */
    const val GOOGLE = "user[googleUid]"
    const val TIKTOKUID = "user[tiktokUid]"
}
