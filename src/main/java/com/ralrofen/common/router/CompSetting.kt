/*
 * Gathers the path and key strings for the settings, account, report and web-page screens, one
 * nested object per screen. Most PATH values start with "/setting/", while ShowYourStory uses
 * "/tabAppCenter/". Several objects add key strings next to their path, and Hidden holds a key
 * with no path. Some key values repeat across objects (user_info, user_id, moment_id,
 * type_report), so constants with those values can be used in place of each other whichever object
 * name the caller picks.
 */
package com.ralrofen.common.router

object CompSetting {

    object InAppNotification {
        const val PATH = "/setting/inAppPushNotification"
    }

    object AppCenter {
        const val PATH = "/setting/app_center"
    }

    object HelpFqa {
        const val PATH = "/setting/help_fqa"
    }

    object About {
        const val PATH = "/setting/about"
    }

    object Advice {
        const val PATH = "/setting/advice"
        /**
         * Advice carries two separate paths, one plain and one for adding, both under the same
         * "/setting/" group.
         */
        const val ADD_PATH = "/setting/add_advice"
    }

    object Setting {
        const val PATH = "/setting/setting"
        const val KEY_START_PAGE = "key_start_page"
        const val KEY_IS_FORM_REGISTRY = "key_is_form_registry"
        /**
         * The PATH_FRG_ values sit under the same "/setting/" group as PATH. The strings carry no
         * marker that sets them apart from PATH, so only the constant names show which kind each
         * one is.
         */
        const val PATH_FRG_SETTING = "/setting/setting_fragment"
        const val PATH_FRG_NOTIFICATION = "/setting/setting_notification"
        const val PATH_FRG_NEW_NOTIFICATION = "/setting/setting_new_notification"
        const val PATH_FRG_FAQ = "/setting/setting_help"
        const val PATH_FRG_WINK = "/setting/setting_wink"
        const val PATH_FRG_EMAIL = "/setting/setting_change_email"
        const val PATH_FRG_PASSWORD = "/setting/setting_change_password"
        const val PATH_FRG_PHONE_NUMBER = "/setting/setting_phone_number"
        const val PATH_FRG_ABOUT = "/setting/setting_change_about"
        const val PATH_FRG_PRIVACY = "/setting/setting_privacy"
    }

    object WebPage {
        /**
         * Three paths live here, and the keys below are declared once for all of them. Adding a
         * fourth web path can reuse these keys rather than defining new ones.
         */
        const val PATH = "/setting/web_page"
        const val BIRD_PATH = "/setting/bird_web_page"
        const val BIRD_RANK_PATH = "/setting/bird_rank_page"
        const val WEB_TITLE = "web_title"
        const val WEB_URL = "web_url"
        const val IDENTIFY_KEY = "identify_key"
        const val WEB_SHOW_BIRD_TIPS = "web_show_bird_tips"
        const val IS_FINISH = "is_finish"
        const val NEED_LOGIN = "need_login"
    }

    object BlockList {
        const val PATH = "/setting/block_list"
        const val JUMP_PAGE = "jumpPage"
    }

    object PrivateNoteList {
        const val PATH = "/setting/private_note"
    }

    object PaymentHistoryList {
        const val PATH = "/setting/payment_history_list"
    }

    object Report {
        /**
         * TYPE here and ReportChatRoom.REPORT_TYPE hold the same string "type_report". The same
         * goes for USER_INFO, USER_ID and MOMENT_ID in both objects, so any of these keys matches
         * its counterpart in the other object.
         */
        const val PATH = "/setting/report_feedback"
        const val USER_INFO = "user_info"
        const val USER_ID = "user_id"
        const val MOMENT_ID = "moment_id"
        const val BLOG_ID = "blog_id"
        const val STORY_ID = "story_id"
        const val COMPANION_ID = "companion_id"
        const val TYPE = "type_report"
        const val HIDE_BLOCK = "hide_block"
        const val IS_SHOW_CHATS = "is_show_chats"
        const val REPORT_ATTACH_ID = "report_attach_id"
        const val IS_VIDEO = "is_video"
    }

    object ReportChatRoom {
        const val PATH = "/setting/report_chatroom"

        const val ITEM_SELECT_LIST = "itemSelectList"
        const val USER_INFO = "user_info"
        const val USER_ID = "user_id"
        /**
         * ChatRoom_ID and ChatRoom_Title use mixed case in their names while their values are
         * lower case, so search by the value, not the name, when tracing where they are used.
         */
        const val ChatRoom_ID = "chatroom_ID"
        const val MOMENT_ID = "moment_id"
        const val REPORT_TYPE = "type_report"
        const val ChatRoom_Title = "chatroom_title"

    }

    object PushNotification {
        const val PATH = "/setting/pushNotification"
    }

    object DatingAssistant {
        const val PATH = "/setting/dating_assistant"
    }

    object Hidden {
        /**
         * Unlike the other objects, Hidden holds no PATH. Its single value is in mixed case and
         * does not match its constant name.
         */
        const val PAGE_FROM_HIDDEN = "Hide_from_search"
    }


    object ChooseNotificationSetting {
        const val PATH = "/setting/chooseNotificationSetting"
    }

    object CustomizedWinks {
        const val PATH = "/setting/customizedWink"
        const val WINK_POSITION = "wink_position"
        const val SHOW_ADD_DIALOG = "SHOW_ADD_DIALOG"
    }

    object FontSizeSet {
        const val PATH = "/setting/fontSize"
    }

    object ShowYourStory {
        /**
         * This PATH uses the "/tabAppCenter/" prefix instead of "/setting/" even though it is
         * declared among the settings screens, so no rule based on the enclosing object yields
         * this string.
         */
        const val PATH = "/tabAppCenter/show_your_story"
        const val IS_FROM_DELETE_ACCOUNT = "is_from_delete_account"
        const val ACCOUNT_PASSWORD = "account_password"
    }

    object DeleteAccount {
        const val PATH = "/setting/delete_account"
        const val DELETE_ACCOUNT_REASON = "delete_account_reason"
    }

    object DeleteAccountOther {
        const val PATH = "/setting/delete_account_other"
    }

    object DeleteAccountConfirmActivity {
        const val PATH = "/setting/deleteAccountConfirmActivity"
        const val SHOW_RATE_US = "show_rate_us"
    }

    object DisableAccount {
        const val PATH = "/setting/disable_account"
        const val DISABLE_ACCOUNT_PASSWORD = "disable_account_password"
    }

    object SuspendFeedback {
        const val PATH = "/setting/suspend_feedback"
        const val DISABLE_VERIFY = "disable_verify"
        const val OPEN_FROM = "open_from"
        /**
         * This key's value contains a space and breaks from the snake_case style of the other keys
         * here, so it must be copied character for character.
         */
        const val KEY_YOUR_EMAIL = "your email"
    }

    object ResetPasses {
        const val PATH = "/setting/reset_passes"
    }

    object Feedback {
        const val PATH = "/setting/feedback"
        const val KEY_IS_SHOW_EMAIL_VERIFY = "key_is_show_email_verify"

        const val KEY_NEED_INPUT_EMAIL = "key_need_input_email"

        const val KEY_CONTAIN_DEVELOPER = "key_contain_developer"
        const val KEY_DEFAULT_TOPIC = "key_default_topic"
        const val KEY_OPEN_FROM = "key_open_from"
        const val KEY_FEEDBACK_EMAIL = "key_feedback_email"
    }

    object PatterLock {
        const val PATH = "/setting/lock_pattern"
        const val IS_OPEN_MAIN = "is_open_main"
    }

    object SetPatterLock {
        const val PATH = "/setting/setting_lock_pattern"
    }

    object PatterLockGuide {
        const val PATH = "/setting/lock_pattern_guide"
    }

    object SetAutoMessage {
        const val PATH = "/setting/set_auto_message"
    }

    object PrivacySafeGuarder {
        const val PATH = "/setting/privacy_safe_guarder"
    }
}
