package com.ralrofen.common.net

/**
 * Profile update form keys, all in the user group, covering own location, match preferences and
 * personal details. Some keys are shared: PERSONALITY and PERSONALITY_TAGS both send
 * user[personality], and a few constant names differ from their key wording, so look up fields by
 * the key string rather than the constant name.
 */
object UpdateProfileParamsKey {
    const val BIRTHDAY = "user[birthday]"
    /**
     * Location is sent as ids here, unlike SignUpKey, which uses user[country], user[state] and
     * user[city].
     */
    const val COUNTRY_ID = "user[countryId]"
    const val STATE_ID = "user[stateId]"
    const val CITY_ID = "user[cityId]"
    /**
     * LIVING_WITH sends user[disability], and MATCH_LIVING_WITH below sends user[matchDisability].
     */
    const val LIVING_WITH = "user[disability]"
    const val INCOME = "user[income]"
    const val MARITAL = "user[marital]"
    const val SEXUALITY = "user[sexuality]"
    const val GENDER = "user[gender]"
    const val AGREE_GUIDELINE = "user[agreeGuidelines]"
    const val AGREE_TENOR_PRIVACY_POLICY = "user[agreeTenorPrivacyPolicy]"
    const val FORCE_UPDATE = "user[forceUpdate]"
    const val USERNAME = "user[username]"
    const val PASSWORD = "user[password]"

    const val MATCH_AGE_MIN = "user[matchAgeMin]"
    const val MATCH_AGE_MAX = "user[matchAgeMax]"

    /**
     * The match location keys mirror the own-location ids with a match prefix, and MATCH_DISTANCE
     * is a separate key.
     */
    const val MATCH_COUNTRY_ID = "user[matchCountryId]"
    const val MATCH_STATE_ID = "user[matchStateId]"
    const val MATCH_CITY_ID = "user[matchCityId]"
    const val MATCH_DISTANCE = "user[matchDistance]"

    const val MATCH_RELATIONSHIP = "user[matchRelationship]"
    const val MATCH_LIVING_WITH = "user[matchDisability]"

    /**
     * Minimum and maximum are separate keys, as with the match age pair.
     */
    const val MATCH_HEIGHT_MIN = "user[matchHeightMin]"
    const val MATCH_HEIGHT_MAX = "user[matchHeightMax]"
    const val MATCH_GENDER = "user[matchGender]"
    const val MATCH_ABOUT = "user[matchAbout]"

    const val EMAIL = "user[email]"
    const val HEADLINE = "user[headline]"
    const val HEIGHT = "user[height]"
    const val BODY = "user[body]"
    const val ABOUT = "user[about]"
    const val SIGN = "user[sign]"

    const val PET = "user[pet]"
    const val EDUCATION = "user[education]"

    const val NET_WORTH = "user[netWorth]"
    const val OCCUPATION = "user[occupation]"
    /**
     * OCCUPATION_DETAIL sends occupationDetail and DETAIL_OCCUPATION sends detailOccupation; these
     * are two distinct keys.
     */
    const val OCCUPATION_DETAIL = "user[occupationDetail]"
    const val DETAIL_OCCUPATION = "user[detailOccupation]"

    const val RELIGION = "user[religion]"
    const val POLITICAL_BELIEF = "user[politicalBelief]"
    const val HAVE_CHILDREN = "user[haveChildren]"
    const val WANT_CHILDREN = "user[wantChildren]"
    const val EYES = "user[eyes]"
    const val POSITIVE_SINCE = "user[positiveSince]"
    const val ETHNICITY = "user[ethnicity]"
    /**
     * The key is learnedFromExperience.
     */
    const val LEARNED_EXPERIENCE = "user[learnedFromExperience]"
    const val WEIGHT = "user[weight]"
    const val SMOKE = "user[smoke]"
    const val DRINK = "user[drink]"
    const val RELATION = "user[relation]"
    const val MUSIC = "user[favoriteMusic]"
    const val FRIENDLY_JOKE = "user[friendlyJoke]"
    const val SCHOOL = "user[school]"
    const val FAVORITE_THING = "user[favoriteThings]"
    const val HOBBY = "user[hobby]"
    const val PERSONALITY = "user[personality]"
    const val HAIR = "user[hair]"
    const val RELOCATION = "user[relocationPreference]"
    const val RELATIONSHIP_HISTORY = "user[relationshipHistory]"
    /**
     * The constant name and the key wording differ here, so search by the key string.
     */
    const val RECEIVED_HPV_VACCINE = "user[receivedGardasilVaccine]"
    const val LANGUAGE = "user[language]"
    const val PERSONALITY_DESC = "user[personalityDesc]"
    const val GOT_PRIDE_BADGE = "user[gotPrideBadge]"
    const val LAST_PRIDE_BADGE_POPUP_TIME = "user[lastPrideBadgePopupTime]"


    /**
     * This is the same key as PERSONALITY above.
     */
    const val PERSONALITY_TAGS = "user[personality]"
    const val VIDEO_ID = "user[videoId]"
    /**
     * The key is displayCertifiedIncomeIcon.
     */
    const val SHOW_CERTIFIED_INCOME_ICON = "user[displayCertifiedIncomeIcon]"
}
