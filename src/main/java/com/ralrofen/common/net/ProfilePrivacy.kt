/*
 * Privacy setting values as snake_case strings; most carry a hidden_ prefix, and the except_ forms
 * are narrower versions of hiding.
 */
package com.ralrofen.common.net

/**
 * profile的隐私设置
 * */
object ProfilePrivacy {

    const val TYPE_HIDDEN_ALL = "hidden_all"
    const val TYPE_HIDDEN_ONLINE = "hidden_online"
    const val TYPE_HIDDEN_CURRENT_LOCATION = "hidden_current_location"
    const val TYPE_HIDDEN_ACTIVITY = "hidden_activity"
    const val TYPE_HIDDEN_LOGIN = "hidden_login"
    const val TYPE_HIDDEN_VIEW = "hidden_view"
    const val TYPE_HIDDEN_GENDER = "hidden_gender"
    const val TYPE_HIDDEN_EXCEPT_LIKED = "hidden_except_liked"
    const val TYPE_HIDDEN_EXCEPT_SAME_DISABILITY = "hidden_except_same_disability"
    const val TYPE_HIDDEN_EXCEPT_SELECTED_DISABILITY = "hidden_except_selected_disability"
    /**
     * This is the only value without a hidden prefix.
     */
    const val TYPE_INITIATE_CONTACT_ONLY = "initiate_contact_only"
    /**
     * The constant name says hidden, but the value sent is is_open_profile, with no hidden_
     * prefix.
     */
    const val TYPE_HIDDEN_IS_OPEN_PROFILE = "is_open_profile"

}
