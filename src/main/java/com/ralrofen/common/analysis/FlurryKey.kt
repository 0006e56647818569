/*
 * Defines only compile-time String constants in the companion object of FlurryKey, with no
 * methods, no mutable state and no required call order. The values read as event names (page
 * views, touches, clicks, pay results), as parameter keys such as KEY_FROM, KEY_TYPE and
 * KEY_RESULT, and as parameter values such as KEY_SUCCESSFUL or the LEAVING_REASON_ words. Callers
 * read them as FlurryKey.NAME, and because each is a const val the compiler copies the literal
 * into every use site, so only the string text reaches whatever consumes it. Several names share
 * one value, and a few values contain a %s specifier, a percent sign or spaces that matter when
 * the text is formatted, compared or concatenated.
 */
package com.ralrofen.common.analysis

/**
 * Nothing needs an instance, because the class has no fields or methods outside its companion.
 * Every member is a const val in the companion, so Java callers see each one as a public static
 * final field on FlurryKey itself. Kotlin callers write FlurryKey.NAME without naming Companion.
 */
class FlurryKey {
    /**
     * Every entry is a const val String, so the compiler replaces each reference with the literal.
     * An edited value only shows up in code compiled afterwards. A module built separately against
     * the old value keeps emitting the old text until it is rebuilt.
     */
    companion object {
        /**
         * The KEY_ and TYPE_ prefixes set KEY_RESULT apart from the three TYPE_ values.
         * TYPE_VERIFIED holds "Verified", the same text as ME_VERIFICATION_STATE_VERIFIED. A
         * string comparison such as a when branch therefore cannot tell the two apart, and the
         * first matching branch wins.
         */
        const val KEY_RESULT = "Result"
        const val TYPE_ONLINE = "Online"
        const val TYPE_VERIFIED = "Verified"
        const val TYPE_PREMIUM = "Premium"

        /**
         * Values are compared and emitted exactly, and Kotlin String equality is case sensitive.
         * The first two values here are upper case with underscores, while
         * "In7Day_Popup_Continue_Click" and the ones after it use mixed case. A case-sensitive
         * check written in one style never matches the other.
         */
        const val OPEN_APP_UPGRADE_SHOW_COUNT = "OPEN_APP_UPGRADE_SHOW_COUNT"
        const val IN7DAY_POPUP_SHOW = "IN7DAY_POPUP_SHOW"
        const val IN7DAY_POPUP_CONTINUE_CLICK = "In7Day_Popup_Continue_Click"
        const val OVER7DAY_POPUP_SHOW = "Over7Day_Popup_Show"
        const val OVER7DAY_POPUP_CONTINUE_CLICK = "Over7Day_Popup_Continue_Click"
        /**
         * These three values carry no screen prefix: "Close_Popup", "Upgrade_Btn_Click" and
         * "Pay_Success". Any other code that uses the same literal produces an identical string,
         * so records from different places cannot be told apart by this text alone.
         */
        const val OPEN_APP_UPGRADE_CLOSE_POPUP = "Close_Popup"
        const val OPEN_APP_UPGRADE_BTN_CLICK = "Upgrade_Btn_Click"
        const val OPEN_APP_UPGRADE_PAY_SUCCESS = "Pay_Success"
        /**
         * This value is lower case with underscores, unlike its neighbours. The DISCREET_ entries
         * further down use the same style, for example "discreet_icons_link_click" and
         * "discreet_ps_icons_gold_users".
         */
        const val DISCREET_ICONS_USERS = "discreet_icons_users"
        const val OPEN_APP_UPGRADE_POPUP_VIEW = "Upgrade_Popup_View"
        const val CLUMSY_BIRD_GAME_CLICK = "Clumsy_Bird_Game_Click"

        /**
         * EDIT_PROFILE is "EditProfile" with no separator, while the other edit-profile values
         * start with "Edit_Profile_". A test such as startsWith("Edit_Profile") therefore matches
         * EDIT_PROFILE_INCOME's "Edit_Profile_Income" but not this one.
         */
        const val EDIT_PROFILE = "EditProfile"
        const val EDIT_PROFILE_INCOME = "Edit_Profile_Income"
        const val EDIT_PROFILE_NET_WORTH = "Edit_Profile_Net_Worth"
        const val EDIT_PROFILE_PREVIEW = "Edit_Profile_Preview"
        /**
         * Callers must reference this constant by exactly this identifier. Renaming it changes no
         * emitted text, because only the literal "Me_Verifications_Touch" is substituted at use
         * sites.
         */
        const val ME_VERIFICCATION_TOUCH = "Me_Verifications_Touch"

        const val ME_VERIFICATION_PAGE_VIEW = "Verifications_Page_View"
        const val ME_VERIFICATION_CHOOSE_TYPE = "Verifications_Choose_verify_type"
        const val ME_VERIFICATION_EMAIl = "Verifications_Email_Verify"
        /**
         * Values in this group contain spaces and mixed case, such as "Verifications_ID
         * Card_page_view" and "Verifications_Upload ID Card_Upload_Successful". Trimming,
         * lower-casing or replacing spaces before use would produce a string different from the
         * one defined here.
         */
        const val ME_VERIFICATION_ID_CARD_PAGE_VIEW = "Verifications_ID Card_page_view"
        const val ME_VERIFY_UPLOAD_ID_CARD_SUCCESSFUL = "Verifications_Upload ID Card_Upload_Successful"
        const val ME_VERIFY_VIDEO_HELP_PAGE_VIEW = "Verifications_Video help_Page_view"

        /**
         * Case varies inside the group: "Verifications_video help_continue" has a lower-case
         * video, while "Verifications_Video help_Page_view" above has an upper-case one. Across
         * these values the only shared case-sensitive prefix is "Verifications_".
         */
        const val ME_VERIFY_VIDEO_HELP_CONTINUE = "Verifications_video help_continue"
        const val ME_VERIFY_VIDEO_PAGE_VIEW = "Verifications_video_page_view"
        const val ME_VERIFY_VIDEO_UPLOAD_SUCCESS_PAGE_VIEW =
            "Verifications_Video_Upload Success_Page view"

        /**
         * These are short words rather than prefixed event names: "State", "Page From" with a
         * space, and "Verified Type" with a space. ME_VERIFICATION_STATE_FAILED holds "Failed",
         * the same as KEY_FAILED and FAILED further down, so all three compare equal.
         */
        const val ME_VERIFICATION_STATE = "State"
        const val ME_VERIFICATION_FROM = "Page From"
        const val ME_VERIFICATION_STATE_FAILED = "Failed"
        const val ME_VERIFICATION_STATE_VERIFIED = "Verified"
        const val ME_VERIFICATION_VERIFY_TYPE = "Verified Type"
        const val ME_VERIFICATION_VERIFY_TYPE_VIDEO = "Video"
        /**
         * "ID Card" has a single space and ME_VERIFICATION_VERIFY_TYPE_VIDEO is just "Video". Any
         * lookup keyed on these must use the exact spacing and capitalisation.
         */
        const val ME_VERIFICATION_VERIFY_TYPE_ID_CARD = "ID Card"

        /**
         * Browse values start with "Browse_", except BROWSE_VIEWED_ME_DIALOG, whose value is
         * "Discover_Admirer_Popup". Grouping by value prefix files that one with the Discover
         * events, not with these.
         */
        const val BLOGS_PAGE_VIEW = "Blogs_Page_View"
        const val BROWSE_PAGE_VIEW = "Browse_Page_View"
        const val BROWSE_FILTERS_PAGE_VIEW = "Browse_Filters_Page_View"
        const val BROWSE_ADVANCED_FILTERS_BANNER = "Browse_Advanced_Filters_Banner"
        const val BROWSE_DISTANCE_BANNER = "Browse_Distance_Banner"
        const val BROWSE_UNLIMITED_MESSAGE_BANNER = "Browse_Unlimited_Message_Banner"
        const val BROWSE_UNLIMITED_MESSAGE_VIEW = "Browse_Unlimited_Message_View"
        const val BROWSE_UPGRADE_BANNER_VIEW = "Browse_Upgrade_Banner_View"
        const val BROWSE_VERIFIED_MAN = "Browse_Verified_MAN"
        const val BROWSE_VERIFIED_WOMAN = "Browse_Verified_WOMAN"
        const val BROWSE_VIDEO_CHAT_BANNER = "Browse_Video_Chat_Banner"
        const val BROWSE_VIEWED_ME_DIALOG = "Discover_Admirer_Popup"
        /**
         * The two Visited me values contain a space: "Browse_Visited me_Card" and "Browse_Visited
         * me_See all". The Discover counterpart DISCOVER_VISITED_ME_SEE_ALL uses underscores
         * throughout ("Discover_Visited_me_See_all"), so the two cannot be matched with one
         * pattern.
         */
        const val BROWSE_VISITED_ME_CARD = "Browse_Visited me_Card"
        const val BROWSE_VISITED_ME_SEE_ALL = "Browse_Visited me_See all"
        /**
         * Case differs inside the Contacts values. CONTACTS_LIKES_ME_PAGE_VIEW is
         * "Contacts_Likes_Me_Page_View", but CONTACTS_LIKES_ME_CARD_TOUCH is
         * "Contacts_Likes_me_Card_Touch". A case-sensitive startsWith("Contacts_Likes_Me_")
         * matches the like, dislike and page-view values but misses the card touch.
         */
        const val CONTACTS_VIEWED_ME_PAGE_VIEW = "Contacts_Viewed_me_Page_View"
        const val CONTACTS_LIKES_ME_DISLIKE = "Contacts_Likes_Me_Dislike"
        const val CONTACTS_LIKES_ME_LIKE = "Contacts_Likes_Me_Like"
        const val CONTACTS_LIKES_ME_PAGE_VIEW = "Contacts_Likes_Me_Page_View"
        const val CONTACTS_VIEWED_ME_CARD_TOUCH = "Contacts_Viewed_me_Card_Touch"
        const val CONTACTS_LIKES_ME_CARD_TOUCH = "Contacts_Likes_me_Card_Touch"
        const val LOGIN_EMAIL_PAGE_VIEW = "Login_Email_Page_View"
        const val LOGIN_FAILURE_ERRORS = "Login_Failure_errors"
        const val DISCOVER_VISITED_ME_SEE_ALL = "Discover_Visited_me_See_all"
        /**
         * FILTER_MILE follows the same "Filter_" style as the FILTER_ block further down and
         * FILTER_CITY, not the "Discover_Filters_" style of the filter values around it.
         */
        const val FILTER_MILE = "Filter_Mile"
        const val DISCOVER_VISITED_ME_VIEW = "Discover_Visited_me_View"
        const val CHAT_OPEN = "Chat_Open"

        /**
         * These four values share the lower-case prefix "type_hidden_", unlike the capitalised
         * event names around them. "type_hidden_except_liked" is itself a prefix of
         * "type_hidden_except_liked_and_premium", so a startsWith test on the shorter value also
         * matches the longer one. Use equals to tell them apart.
         */
        const val HIDDEN_EXCEPT_LIKED = "type_hidden_except_liked"
        const val HIDDEN_SAME_STD = "type_hidden_same_std"
        const val HIDDEN_EXCEPT_LIKED_AND_PREMIUM = "type_hidden_except_liked_and_premium"
        const val HIDDEN_SELECTED_STD = "type_hidden_selected_std"

        /**
         * These values all start with "Edit_Profile_", the same prefix as the income, net-worth
         * and preview entries at the top. ME_EDIT_PROFILE_TOUCH starts with "Me_" instead, so a
         * prefix filter on "Edit_Profile_" leaves it out.
         */
        const val EDIT_PROFILE_MY_HOBBIES_EDIT = "Edit_Profile_My_Hobbies_Edit"
        const val EDIT_PROFILE_ADD_CUSTOMIZED_HOBBIES = "Edit_Profile_Add_Customized_Hobbies"
        const val EDIT_PROFILE_ABOUT_ME_EDIT = "Edit_Profile_About_Me_Edit"
        const val EDIT_PROFILE_ABOUT_MY_MATCH_EDIT = "Edit_Profile_About_My_Match_Edit"
        const val EDIT_PROFILE_HEADLINE_EDIT = "Edit_Profile_Headline_Edit"
        const val EDIT_PROFILE_NICKNAME = "Edit_Profile_Nickname"
        const val EDIT_PROFILE_PAGE_VIEW = "Edit_Profile_Page_View"
        const val EDIT_PROFILE_GRID_UPLOAD_TOUCH = "Edit_Profile_Grid_Upload_Touch"
        const val EDIT_PROFILE_INS_CONNECT_TOUCH = "Edit_Profile_Ins_Connect_Touch"
        const val EDIT_PROFILE_INS_DISCONNECT_TOUCH = "Edit_Profile_Ins_Disconnect_Touch"
        const val EDIT_PROFILE_PUBLIC_PRIVATE_TOUCH = "Edit_Profile_Public_Private_Touch"
        const val EDIT_PROFILE_QUESTION_ANSWERED = "Edit_Profile_Question_Answered"
        const val ME_EDIT_PROFILE_TOUCH = "Me_Edit_Profile_Touch"

        /**
         * These identifiers equal their values character for character.
         * "Edit_Profile_My_Video_Upload" capitalises Video, while the next two use "My_video". A
         * case-sensitive search for "My_Video" therefore finds only the first.
         */
        const val Edit_Profile_My_Video_Upload = "Edit_Profile_My_Video_Upload"
        const val Edit_Profile_My_video_Album_Page_View = "Edit_Profile_My_video_Album_Page_View"
        const val Edit_Profile_My_video_Take_page_view = "Edit_Profile_My_video_Take_page_view"
        const val Edit_Profile_Post_Video_Page_Post = "Edit_Profile_Post_Video_Page_Post"
        const val Edit_Profile_Post_Video_Page_View = "Edit_Profile_Post_Video_Page_View"

        /**
         * "Discover_Spark" is a prefix of every value in this run that starts with
         * "Discover_Spark_", so startsWith on DISCOVER_SPARK matches all of them.
         * DISCOVER_SPARK_VIEW sits here but holds "Flame_Page_View", which shares no prefix with
         * them.
         */
        const val DISCOVER_SPARK = "Discover_Spark"
        const val DISCOVER_SPARK_START = "Discover_Spark_Start"
        const val DISCOVER_SPARK_LIKES_DISLIKES = "Discover_Spark_Likes_Dislikes"
        const val DISCOVER_SPARK_LIKES_ME_PURCHASE = "Discover_Spark_Likes_me_Purchase"
        const val DISCOVER_SPARK_LIKES_ME_VIEW = "Discover_Spark_Likes_me_View"
        /**
         * This value belongs by its text to the numbered SignUp_ series below, at step 3. Where a
         * constant is declared in the companion has no effect on its value.
         */
        const val SIGN_UP_INFORMATION_EMAIL = "SignUp_3_Email_Page_Open"
        const val DISCOVER_SPARK_VIEW = "Flame_Page_View"
        /**
         * This _NEW set differs in text from the older set that starts at
         * DISCOVER_FILTERS_CURRENT_LOCATION. For body type this set has
         * "Discover_Filters_Body_Type_New" and the older one has "Discover_Filters_For_Body", so
         * both can be used without colliding.
         */
        const val DISCOVER_FILTERS_FOR_LIVINGWITH_NEW = "Discover_Filters_Living_With_New"
        const val SIGN_UP_INFORMATION_HEADLINE = "SignUp_4_Information_Headline_Page_Open"
        const val DISCOVER_FILTERS_FOR_HEIGHT_New = "Discover_Filters_Height_New"
        const val DISCOVER_FILTERS_FOR_ONLY_PHOTO_ONLY_NEW = "Discover_Filters_Photo_Only_New"
        const val DISCOVER_FILTERS_CURRENT_LOCATION_NEW = "Discover_Filters_Current_Location_New"
        const val DISCOVER_FILTERS_FOR_BODY_NEW = "Discover_Filters_Body_Type_New"
        const val DISCOVER_FILTERS_FOR_CHILDREN_NEW = "Discover_Filters_Children_New"
        const val DISCOVER_FILTERS_FOR_DRINKING_NEW = "Discover_Filters_Drinking_New"
        /**
         * Its value "Discover_Filters_Education" has no _New suffix, unlike the rest of this set.
         * It still differs from DISCOVER_FILTERS_FOR_EDUCATION's "Discover_Filters_For_Education",
         * so the two stay distinct.
         */
        const val DISCOVER_FILTERS_FOR_EDUCATION_NEW = "Discover_Filters_Education"
        const val DISCOVER_FILTERS_FOR_ETHNICITY_New = "Discover_Filters_Ethnicity_New"
        const val DISCOVER_FILTERS_FOR_INCOME_New = "Discover_Filters_Annual_Income_New"
        const val DISCOVER_FILTERS_FOR_RELIGION_New = "Discover_Filters_Religion_New"
        const val DISCOVER_FILTERS_FOR_Relationship_New = "Discover_Filters_Relationship_Status_New"
        const val DISCOVER_FILTERS_FOR_SMOKING_NEW = "Discover_Filters_Smoking_New"
        const val DISCOVER_FILTERS_BTN_UPGRADE = "Discover_Filters_Upgrade_Button_New"
        const val HIDE_ONLINE_STATUS = "Hide_Online_Status"
        /**
         * REGISTER_WANDER_AROUND is "Wander_Around", while the five entries after it start with
         * "Register_Wander_Around_". The short value is not a prefix of those, because they begin
         * with "Register_".
         */
        const val REGISTER_WANDER_AROUND = "Wander_Around"
        const val REGISTER_WANDER_AROUND_PAGE_OPEN = "Register_Wander_Around_Page_Open"
        const val REGISTER_WANDER_AROUND_JOIN_TOUCH = "Register_Wander_Around_Join_Touch"
        const val REGISTER_WANDER_AROUND_CONFIRM_SHOW = "Register_Wander_Around_Confirm_Show"
        const val REGISTER_WANDER_AROUND_CONFIRM_JOIN_TOUCH =
            "Register_Wander_Around_Confirm_Join_Touch"
        const val REGISTER_WANDER_AROUND_PROFILE_OPEN = "Register_Wander_Around_Profile_Open"

        // Spark的一些事件
        const val SPARK_PAGE_VIEW = "Spark_Page_View"
        /**
         * After the "Spark_" prefix these values mix case styles, for example "Spark_rewind" and
         * "Spark_missMatch_pop", so a case-sensitive match must copy each one exactly.
         * KEY_PAGE_OPEN_FROM holds "Key_Page_Open_From", which shares the "Key_" start of other
         * KEY_ entries further down.
         */
        const val SPARK_REWIND = "Spark_rewind"
        const val SPARK_BOOSTS_BTN = "Spark_boosts_btn"
        const val SPARK_VIDEO_BTN = "Spark_video_btn"
        const val SPARK_MISS_MATCH_POP = "Spark_missMatch_pop"
        const val KEY_PAGE_OPEN_FROM = "Key_Page_Open_From"

        /**
         * In this older filter set every value starts with "Discover_Filters_", and most go on
         * with "For_". CURRENT_LOCATION and PHOTO_VERIFIED do not. DISCOVER_FILTERS_FOR_SORT and
         * DISCOVER_FILTERS_PHOTO_VERIFIED have no _NEW counterpart above.
         */
        const val DISCOVER_FILTERS_CURRENT_LOCATION = "Discover_Filters_Current_Location"
        const val DISCOVER_FILTERS_FOR_BODY = "Discover_Filters_For_Body"
        const val DISCOVER_FILTERS_FOR_CHILDREN = "Discover_Filters_For_Children"
        const val DISCOVER_FILTERS_FOR_DRINKING = "Discover_Filters_For_Drinking"
        const val DISCOVER_FILTERS_FOR_EDUCATION = "Discover_Filters_For_Education"
        const val DISCOVER_FILTERS_FOR_ETHNICITY = "Discover_Filters_For_Ethnicity"
        const val DISCOVER_FILTERS_FOR_HEIGHT = "Discover_Filters_For_Height"
        const val DISCOVER_FILTERS_FOR_INCOME = "Discover_Filters_For_Income"
        const val DISCOVER_FILTERS_FOR_LIVINGWITH = "Discover_Filters_For_LivingWith"
        const val DISCOVER_FILTERS_FOR_RELIGION = "Discover_Filters_For_Religion"
        const val DISCOVER_FILTERS_FOR_SMOKING = "Discover_Filters_For_Smoking"
        const val DISCOVER_FILTERS_FOR_SORT = "Discover_Filters_For_Sort"
        const val DISCOVER_FILTERS_PHOTO_VERIFIED = "Discover_Filters_Photo_Verified"

        /**
         * The value "Discover_Filters_For_only_Photo_only" has lower case in two places. Its _NEW
         * counterpart is "Discover_Filters_Photo_Only_New", so the two share only
         * "Discover_Filters_".
         */
        const val DISCOVER_FILTERS_FOR_ONLY_PHOTO_ONLY = "Discover_Filters_For_only_Photo_only"

        /**
         * These values join words differently from the Discover filter values. For example,
         * FILTER_LIVING_WITH is "Filter_Living_With", while DISCOVER_FILTERS_FOR_LIVINGWITH is
         * "Discover_Filters_For_LivingWith".
         */
        const val FILTER_BODY = "Filter_Body"
        const val FILTER_CHILDREN = "Filter_Children"
        const val FILTER_DRINKING = "Filter_Drinking"
        const val FILTER_ETHNICITY = "Filter_Ethnicity"
        const val FILTER_HEIGHT = "Filter_Height"
        const val FILTER_LIVING_WITH = "Filter_Living_With"
        const val FILTER_PHOTO_ONLY = "Filter_Photo_Only"
        const val FILTER_RELIGION = "Filter_Religion"
        const val FILTER_SMOKING = "Filter_Smoking"


        const val EDIT_PROFILE_OPTION_VIEW = "Edit_Profile_Option_View"

        /**
         * Both customized-wink values start with "User_Profile_Customized_Wink_" and end in
         * "_android". WINK_UPGRADE_BUTTON is the separate, unprefixed "Wink_Upgrade_Button".
         * SETTING_CUSTOM_WINK_CLICK further down also ends in "_android".
         */
        const val CUSTOM_WINK_UPGRADE = "User_Profile_Customized_Wink_Upgrade_Click_android"
        const val CUSTOM_WINK_UPGRADE_CANCEL = "User_Profile_Customized_Wink_Cancel_Click_android"
        const val WINK_UPGRADE_BUTTON = "Wink_Upgrade_Button"

        /**
         *  conversation model key ===========================================================================================
         */
        const val CHAT_ICE = "Chat_ice"
        /**
         * CONVERSATION_MODEL is the lower-case "conversation_model" among capitalised names.
         * CHAT_ICE's "Chat_ice" is a prefix of the CHAT_ICE_TOUCH, CHAT_ICE_CONTENT_TOUCH and
         * CHAT_ICE_VIEW values declared further down.
         */
        const val CONVERSATION_MODEL = "conversation_model"
        const val MESSAGES_PAGE_VIEW = "Messages_Page_View"
        const val MESSAGES_INTERACTIVE_NOTIFICATION_PAGE_VIEW =
            "Messages_Interactive_notification_Page_View"
        const val SPARK_WHO_LIKES_ME = "Spark_who_likes_me"
        const val MATCHES_PAGE_VIEW = "Matches_Page_View"
        const val MESSAGES_LIST_TYPE = "Messages_List_Type"
        const val MESSAGE_EMPTY_VIEW = "Message_Empty_View"
        /**
         * MESSAGE_CHAT_THEME's value is its own name in upper case, unlike the "Message_" values
         * beside it. A case-sensitive check for "Message_" does not match it.
         */
        const val MESSAGE_CHAT_THEME = "MESSAGE_CHAT_THEME"
        const val MESSAGE_SUPPORT_TOUCH = "Message_Support_Touch"
        const val MESSAGE_SUPPORT_UPGRADE = "Message_Support_Upgrade"
        /**
         * These form two parallel pairs, FirstPay and RenewPay, each with an _Input entry and a
         * _PaySuccessful entry. All four values share the prefix "Message_ExpiredChat_".
         */
        const val MESSAGE_EXPIREDCHAT_FIRSTPAY_INPUT = "Message_ExpiredChat_FirstPay_Input"
        const val MESSAGE_EXPIREDCHAT_FIRSTPAY_PAYSUCCESSFUL = "Message_ExpiredChat_FirstPay_PaySuccessful"
        const val MESSAGE_EXPIREDCHAT_RENEWPAY_INPUT = "Message_ExpiredChat_RenewPay_Input"
        const val MESSAGE_EXPIREDCHAT_RENEWPAY_PAYSUCCESSFUL = "Message_ExpiredChat_RenewPay_PaySuccessful"

        const val USER_VERIFY_INCOME = "user_verify_income"
        /**
         * PAY_SUCCESSFUL is "Pay_Successful" and PAY_FAILURE is "Pay_Failure". The 50% variants
         * below add "_50%" to these, so "Pay_Successful" is a prefix of "Pay_Successful_50%" and a
         * startsWith test matches both.
         */
        const val PAY_SUCCESSFUL = "Pay_Successful"
        const val PAY_FAILURE = "Pay_Failure"
        const val PENDING_TO_UPGRADE_POPUP = "Pending_to_Upgrade_Popup"
        const val PAYMENT_OPEN_FROM_CERTIFIED_MILLIONAIRE = "Certified_Millionaire"
        const val PAYMENT_OPEN_FROM_PREMIUM_MEMBER = "Premium_Member_List"


        // 主流程支付成功打点
        const val PAY_SUCCESSFUL_50_PERCENT = "Pay_Successful_50%"
        const val PAY_FAILURE_50_PERCENT = "Pay_Failure_50%"
        /**
         * This is the one mixed-case identifier in the block. Its value
         * "Key_Pay_50%_Successful_Time" shares the "Key_Pay_50%_" prefix with the four KEY_
         * entries after it.
         */
        const val Key_Pay_50_PERCENT_Successful_Time = "Key_Pay_50%_Successful_Time"
        const val KEY_PAY_50_PERCENT_SUCCESSFUL_TYPE = "Key_Pay_50%_Successful_Type"
        const val KEY_PAY_50_PERCENT_FAILURE_TYPE = "Key_Pay_50%_Failure_Type"
        const val KEY_PAY_50_PERCENT_SUCCESSFUL_FROM = "Key_Pay_50%_Successful_From"
        const val KEY_PAY_50_PERCENT_FAILURE_FROM = "Key_Pay_50%_Failure_From"
        /**
         * The value "App_Login in_Show" has a space between Login and in, unlike the underscores
         * on either side.
         */
        const val KEY_PAY_APP_LOGIN_IN_SHOW = "App_Login in_Show"

        /**
         * KEY_GOLD is "gold" and KEY_KEY_GOLD is "Key gold", with a space. The longer value ends
         * with the shorter one, so an endsWith("gold") test matches both.
         */
        const val KEY_GOLD = "gold"
        const val KEY_KEY_GOLD = "Key gold"

        // 订阅界面打点
        const val KEY_PAGE_CONTINUE_TYPE = "Key_Page_Continue_Type"
        const val KEY_PAY_SUCCESSFUL_TYPE = "Key_Pay_Successful_Type"
        const val UPGRADE_STILL_PAY_SHOW = "Upgrade_Still_Pay_Show"
        const val UPGRADE_STILL_PAY_CONTINUE_TOUCH = "Upgrade_Still_Pay_Continue_Touch"
        const val UPGRADE_PAGE_OPEN = "Upgrade_Page_Open"
        const val UPGRADE_NOW_TOUCH = "Upgrade_Now_Touch"
        /**
         * UPGRADE_SKIP_VERIFY_EVENT's value is its identifier in upper case, unlike the mixed-case
         * "Upgrade_" values around it.
         */
        const val UPGRADE_SKIP_VERIFY_EVENT = "UPGRADE_SKIP_VERIFY_EVENT"
        const val UPGRADE_STILL_PAY_SHOW_NEW = "Upgrade_Still_Pay_Show_NEW"
        const val UPGRADE_STILL_PAY_CONTINUE_TOUCH_NEW = "Upgrade_Still_Pay_Continue_Touch_NEW"
        const val STILL_PAY_NEW = "Still_Pay_NEW"
        const val STILL_PAY = "Still_Pay"
        const val ABANDON_MESSAGE = "Abandon_Message"

        // 订阅点击事件
        const val UPGRADE_PAGE_OPEN_50_PERCENT = "Upgrade_Page_Open_50%"
        const val KEY_PAGE_50_PERCENT_CONTINUE_TYPE = "Key_Page_50%_Continue_Type"
        const val KEY_PAGE_50_PERCENT_PAGE_FROM = "Key_Page_50%_Page_From"
        const val Upgrade_Now_Touch_50_PERCENT = "Upgrade_Now_Touch_50%"

        /**
         * The three sign-in values differ in capitalisation: one is all lower case and the other
         * two start with a capital. Comparisons against them must use the exact case.
         */
        const val REGISTER_FACEBOOK = "Facebook"
        const val REGISTER_TIKTOK = "tiktok"
        const val REGISTER_GOOGLE = "Google"

        /**
         * KEY_FROM is "from" and TYPE is "type", both lower-case single words. TYPE has the same
         * value as KEY_TYPE further down, so the two constants produce identical text.
         */
        const val KEY_FROM = "from"
        const val DISCOVER_VIEW = "Discover_Page_View"
        const val TYPE = "type"

        /**
         * The four values share "Chatroom_" written as one word, with a lower-case "sent". The
         * emoji click and its pay-success value share "Chatroom_Emoji_sent_", and the image pair
         * shares "Chatroom_Image_sent_".
         */
        const val CHATROOM_EMOJI_SENT_CLICK = "Chatroom_Emoji_sent_Click"
        const val CHATROOM_EMOJI_SENT_PAY_SUCCESSFUL = "Chatroom_Emoji_sent_Pay_Successful"
        const val CHATROOM_IMAGE_SENT_PAY_SUCCESSFUL = "Chatroom_Image_sent_Pay_Successful"
        const val CHATROOM_IMAGE_SENT_CLICK = "Chatroom_Image_sent_Click"

        const val DISCOVER_SPARK_UPLOAD_PHOTO = "Discover_Spark_Upload_Photo"
        const val DISCOVER_SPARK_MUTUAL_MATCHES = "Discover_Spark_Mutual_matches"
        const val DISCOVER_SPARK_PHOTO_USER_PROFILE = "Discover_Spark_Photo_User_profile"
        const val CERTIFIED_FILTERS_FOR_UPGRADE = "certified_filters_for_upgrade"
        const val MATCHES_LIST_PAGE_VIEW = "Matches_List_Page_View"
        const val MATCHES_LIST_MESSAGE_TOUCH = "Matches_List_Message_Touch"
        const val MATCHES_LIST_WINK_TOUCH = "Matches_List_Wink_Touch"
        const val MATCHES_PAGE_ICEBREAKER_TOUCH = "Matches_Page_icebreaker_Touch"
        const val MATCHES_PAGE_ICEBREAKER_SEND_TOUCH = "Matches_Page_icebreaker_Send_Touch"
        /**
         * The value "Useprofile_Message quick" contains a space and must be matched exactly as
         * written, as must the identifier.
         */
        const val USRE_PROFILE_MESSAGE_QUICK = "Useprofile_Message quick"
        const val REGISTER_EMAIL_PAGE_OPEN = "Register_Email_Page_Open"
        const val REGISTER_EMAIL_BACK_TOUCH = "Register_Email_Back_Touch"
        const val REGISTER_EMAIL_CONTINUE_TOUCH = "Register_Email_Continue_Touch"
        /**
         * SIGN_UP_INFORMATION_USERNAME's value starts with "Register_3_", while
         * SIGN_UP_INFORMATION_PASSWORD on the next line starts with "SignUp_3_". Grouping by value
         * prefix puts these two in different families.
         */
        const val SIGN_UP_INFORMATION_USERNAME = "Register_3_Username_Page_Open"
        const val SIGN_UP_INFORMATION_PASSWORD = "SignUp_3_Password_Page_Open"
        const val USER_PROFILE_LIKE_SUCCESSFUL = "User_profile_Like_Successful"
        const val USER_PROFILE_MESSAGE_TYPE = "User_profile_Message_Type"
        const val USER_PROFILE_WINK_SUCCESSFUL = "User_profile_Wink_Successful"
        const val USER_PROFILE_SHARE_PRIVATE_SUCCESSFUL = "User_profile_Share_Private_Successful"
        const val USER_PROFILE_REQUEST_PRIVATE_SUCCESSFUL = "User_profile_Request_Private_Successful"
        /**
         * These three are short labels, "Matches", "My_Likes" and "Likes_Me", not full event
         * names. "Matches" also appears inside MATCHES_PAGE_VIEW's "Matches_Page_View" and
         * USER_PROFILE_MATCHES's value, so a contains test on it matches more than this constant.
         */
        const val CHAT_SENT_RELATIONSHIP_MATCHES = "Matches"
        const val CHAT_SENT_RELATIONSHIP_MY_LIKES = "My_Likes"
        const val CHAT_SENT_RELATIONSHIP_LIKES_ME = "Likes_Me"

        /**
         * Every video-chat value starts with "Chat_Video_Chat_". The incoming-call values also
         * share "Chat_Video_Chat_Incoming_Call_", and the wait values share
         * "Chat_Video_Chat_Wait_".
         */
        const val CHAT_VIDEO_CHAT_SUCCESSFUL = "Chat_Video_Chat_Successful"
        const val CHAT_VIDEO_CHAT_TOUCH = "Chat_Video_Chat_Touch"
        const val CHAT_VIDEO_CHAT_WAIT_PAGE_VIEW = "Chat_Video_Chat_Wait_Page_View"
        const val CHAT_VIDEO_CHAT_WAIT_CANCEL = "Chat_Video_Chat_Wait_Cancel"
        const val CHAT_VIDEO_CHAT_INCOMING_CALL_PAGE_VIEW = "Chat_Video_Chat_Incoming_Call_Page_View"
        const val CHAT_VIDEO_CHAT_INCOMING_CALL_ACCEPT = "Chat_Video_Chat_Incoming_Call_Accept"
        const val CHAT_VIDEO_CHAT_INCOMING_CALL_REFUSE = "Chat_Video_Chat_Incoming_Call_Refuse"
        const val SPARK_MATCH_SEND = "Spark_Match_Send"
        /**
         * Both values equal their identifiers. APPS_FLYER_NOTIFICATION is a prefix of
         * APPS_FLYER_NOTIFICATION_TID_CHANGE further down, so a startsWith test on it matches
         * both.
         */
        const val APPS_FLYER_NOTIFICATION = "APPS_FLYER_NOTIFICATION"
        const val WS_NOTIFICATION = "WS_NOTIFICATION"

        /**
         * Page-view values start with "Register_" followed by an ordinal word, while completion
         * values start with "RegisterStep_" and have no underscore inside that word.
         * REGISTER_FIFTH_PAGE_COMPLETE holds "RegisterStep_Fiifth_Complete", and any comparison
         * must use that exact text.
         */
        const val REGISTER_FIRST_PAGE_VIEW = "Register_First_Page_View"
        const val REGISTER_FIRST_PAGE_COMPLETE = "RegisterStep_First_Complete"
        const val REGISTER_SECOND_PAGE_VIEW = "Register_Second_Page_View"
        const val REGISTER_SECOND_PAGE_COMPLETE = "RegisterStep_Second_Complete"
        const val REGISTER_THIRD_PAGE_VIEW = "Register_Third_Page_View"
        const val REGISTER_THIRD_PAGE_COMPLETE = "RegisterStep_Third_Complete"
        const val REGISTER_FOURTH_PAGE_VIEW = "Register_Fourth_Page_View"
        const val REGISTER_FOURTH_PAGE_COMPLETE = "RegisterStep_Fourth_Complete"
        const val REGISTER_FIFTH_PAGE_VIEW = "Register_Fifth_Page_View"
        const val REGISTER_FIFTH_PAGE_COMPLETE = "RegisterStep_Fiifth_Complete"
        /**
         * Each step has a Page_Open, a Back_Touch and a Continue_Touch value. The step words in
         * the values are "First", "Second", "Third", "Forth" for gender and birthday, "Five",
         * "Sixth", "Seventh" and "Eighth", and matching must use them as written.
         */
        const val REGISTER_FIRST_EMAIL_PAGE_OPEN = "Register_First_Email_Page_Open"
        const val REGISTER_FIRST_EMAIL_BACK_TOUCH = "Register_First_Email_Back_Touch"
        const val REGISTER_FIRST_EMAIL_CONTINUE_TOUCH = "Register_First_Email_Continue_Touch"
        const val REGISTER_SECOND_PASSWORD_PAGE_OPEN = "Register_Second_Password_Page_Open"
        const val REGISTER_SECOND_PASSWORD_BACK_TOUCH = "Register_Second_Password_Back_Touch"
        const val REGISTER_SECOND_PASSWORD_CONTINUE_TOUCH = "Register_Second_Password_Continue_Touch"
        const val REGISTER_THIRD_NICKNAME_PAGE_OPEN = "Register_Third_Nickname_Page_Open"
        const val REGISTER_THIRD_NICKNAME_BACK_TOUCH = "Register_Third_Nickname_Back_Touch"
        const val REGISTER_THIRD_NICKNAME_CONTINUE_TOUCH = "Register_Third_Nickname_Continue_Touch"
        const val REGISTER_FORTH_GENDER_PAGE_OPEN = "Register_Forth_Gender_Page_Open"
        const val REGISTER_FORTH_GENDER_BACK_TOUCH = "Register_Forth_Gender_Back_Touch"
        const val REGISTER_FORTH_GENDER_CONTINUE_TOUCH = "Register_Forth_Gender_Continue_Touch"
        const val REGISTER_FORTH_BIRTHDAY_PAGE_OPEN = "Register_Forth_Birthday_Page_Open"
        const val REGISTER_FORTH_BIRTHDAY_BACK_TOUCH = "Register_Forth_Birthday_Back_Touch"
        const val REGISTER_FIVE_LOOKING_FOR_GENDER_PAGE_OPEN = "Register_Five_Looking_for_Gender_Page_Open"
        /**
         * This constant holds the Back_Touch value "Register_Five_Looking_for_Gender_Back_Touch".
         * The Continue_Touch value for the same step is
         * REGISTER_FIVE_LOOKING_FOR_GENDER_CONTINUE_TOUCH, declared further down.
         */
        const val REGISTER_FIVE_LOOKING_FOR_GENDER_TOUCH = "Register_Five_Looking_for_Gender_Back_Touch"
        const val REGISTER_SIXTH_LOCATION_PAGE_OPEN = "Register_Sixth_Location_Page_Open"
        const val REGISTER_SEVENTH_UPLOAD_PHOTO_PAGE_OPEN = "Register_Seventh_Upload_photo_Page_Open"
        const val REGISTER_SEVENTH_UPLOAD_PHOTO_BACK_TOUCH = "Register_Seventh_Upload_photo_Back_Touch"
        const val REGISTER_SEVENTH_UPLOAD_PHOTO_CONTINUE_TOUCH = "Register_Seventh_Upload_photo_Continue_Touch"
        /**
         * The value ends in a lower-case "Reg_successful", like SIGN_UP_UPLOAD_REG_SUCCESSFUL's
         * "SignUp_5_Reg_successful".
         */
        const val REGISTER_SEVENTH_REG_SUCCESSFUL = "Register_Seventh_Reg_successful"
        const val REGISTER_EIGHTH_INFORMATION_PAGE_OPEN = "Register_Eighth_Information_Page_Open"
        const val REGISTER_EIGHTH_INFORMATION_CONTINUE_TOUCH = "Register_Eighth_Information_Continue_Touch"
        const val REGISTER_GENDER_SEEKING_PAGE_OPEN = "Register_Gender_Seeking_Page_Open"
        const val REGISTER_GENDER_SEEKING_CONTINUE_TOUCH = "Register_Gender_Seeking_Continue_Touch"
        const val REGISTER_INFORMATION_HEADLINE_PAGE_OPEN = "Register_Information_Headline_Page_Open"
        const val REGISTER_INFORMATION_ABOUT_ME_PAGE_OPEN = "Register_Information_About_Me_Page_Open"
        const val REGISTER_INFORMATION_ABOUT_MY_MATCH_PAGE_OPEN =
            "Register_Information_About_My_Match_Page_Open"

        /**
         * These three complete the location, looking-for and birthday triples started above. The
         * location step's back-touch value, REGISTER_SIXTH_LOCATION_BACK_TOUCH, is declared much
         * further down.
         */
        const val REGISTER_SIXTH_LOCATION_CONTINUE_TOUCH = "Register_Sixth_Location_Continue_Touch"
        const val REGISTER_FIVE_LOOKING_FOR_GENDER_CONTINUE_TOUCH =
            "Register_Five_Looking_for_Gender_Continue_Touch"
        const val REGISTER_FORTH_BIRTHDAY_CONTINUE_TOUCH = "Register_Forth_Birthday_Continue_Touch"
        /**
         * SignUp_ values carry a step number from "SignUp_1_" to "SignUp_5_". By their values,
         * SIGN_UP_INFORMATION_EMAIL and SIGN_UP_INFORMATION_PASSWORD belong to step 3 and
         * SIGN_UP_INFORMATION_HEADLINE to step 4, even though they are declared elsewhere.
         */
        const val SIGN_UP_GENDER_PAGE_OPEN = "SignUp_1_Gender_Page_Open"
        const val SIGN_UP_LOOKING_FOR_AGE = "SignUp_1_LookingFor_Age_Page_Open"
        const val SIGN_UP_LOOKING_FOR_BACK = "SignUp_1_Back_Touch"
        const val SIGN_UP_LOOKING_FOR_CONTINUE = "SignUp_1_Looking_for_Gender_Continue_Touch"
        /**
         * This value uses a hyphen in "Information-Age" where the other step-2 values use
         * underscores. Splitting "SignUp_2_Information-Age_Page_Open" on "_" therefore gives
         * "Information-Age" as a single piece.
         */
        const val SIGN_UP_INFORMATION_AGE = "SignUp_2_Information-Age_Page_Open"
        const val SIGN_UP_INFORMATION_POSITIVE_SINCE = "SignUp_2_Information_Positive_Since_Page_Open"
        const val SIGN_UP_INFORMATION_CONTINUE = "SignUp_2_Information_Continue_Touch"
        const val SIGN_UP_INFORMATION_ETHNICITY = "SignUp_2_Information_Ethnicity_Page_Open"
        const val SIGN_UP_INFORMATION_LOCATION = "SignUp_2_Information_Country_Page_Open"
        const val SIGN_UP_INFORMATION_HEIGHT = "SignUp_2_Information_Height_Page_Open"
        const val SIGN_UP_INFORMATION_INCOME = "SignUp_2_Information_Income_Page_Open"
        /**
         * The value contains "Living_Width". That text differs from the "Living_With" in
         * FILTER_LIVING_WITH, so matching must use the exact characters of each.
         */
        const val SIGN_UP_INFORMATION_LIVING_WIDTH = "SignUp_2_Information_Living_Width_Page_Open"
        const val SIGN_UP_INFORMATION_BACK = "SignUp_2_Back_Touch"
        const val SIGN_UP_INFORMATION_NAME_BACK =
            "SignUp_3_Back_Touch"    // 3. Info_Name Back button  "Name"  Back button
        const val SIGN_UP_INFORMATION_ABOUT_ME = "SignUp_4_Information_About_Me_Page_Open"
        const val SIGN_UP_INFORMATION_ABOUT_MATCH = "SignUp_4_Information_About_My_Match_Page_Open"
        const val SIGN_UP_INFORMATION_ABOUT_CONTINUE =
            "SignUp_4_Information_Continue_Touch" // 4. Info_Complete Continue button
        const val SIGN_UP_INFORMATION_ABOUT_BACK = "SignUp_4_Information_Back_Touch"   // 4. Info_Complete Back button
        const val SIGN_UP_UPLOAD_PHOTO_PAGE = "SignUp_5_Upload_photo_Page_Open"
        const val SIGN_UP_UPLOAD_PHOTO_BACK = "SignUp_5_Upload_photo_Back_Touch"
        const val SIGN_UP_UPLOAD_PHOTO_CONTINUE = "SignUp_5_Upload_photo_Continue_Touch"
        const val SIGN_UP_UPLOAD_REG_SUCCESSFUL = "SignUp_5_Reg_successful"
        /**
         * MATCH_DIALOG_SEND's value is its identifier in upper case, unlike the "Visited_Me_" and
         * "Likes_Me_" values that follow.
         */
        const val MATCH_DIALOG_SEND = "MATCH_DIALOG_SEND"
        const val VISITED_ME_BUTTON = "Visited_Me_Button"
        const val VISITED_ME_CARD = "Visited_Me_Card"
        const val LIKES_ME_BUTTON = "Likes_Me_Button"
        const val SEE_MORE_LIKES = "See_More_Likes"
        const val SEE_MORE_VIEWS = "See_More_Views"
        const val WELCOME_PAGE_WANDER_AROUND = "Welcome_Page_Wander_Around"
        /**
         * WELCOME_PAGE_VIEW's "Welcome_Page_View" is a prefix of WELCOME_PAGE_VIEW_NEW's
         * "Welcome_Page_View_New". A startsWith test on the former matches both, so use equals to
         * keep them apart.
         */
        const val WELCOME_PAGE_VIEW = "Welcome_Page_View"
        const val WELCOME_PAGE_VIEW_NEW = "Welcome_Page_View_New"
        const val WELCOME_REGISTER_TOUCH = "Welcome_Register_Touch"
        const val WELCOME_EMAIL_LOGIN_TOUCH = "Welcome_Email_Login_Touch"
        const val WELCOME_GOOGLE_LOGIN_TOUCH = "Welcome_Google_login_Touch"
        const val WELCOME_FB_LOGIN_TOUCH = "Welcome_FB_login_Touch"
        /**
         * UPLOAD_RESULT and CONNECT_RESULT contain a space, "Upload Result" and "Connect Result",
         * unlike KEY_RESULT's single word "Result".
         */
        const val UPLOAD_RESULT = "Upload Result"
        const val CONNECT_RESULT = "Connect Result"

        /**
         * KEY_FAILED and FAILED both hold "Failed", as does ME_VERIFICATION_STATE_FAILED, so all
         * three compare equal. KEY_SUCCESSFUL ("Successful") and SUCCESS ("Success") differ.
         * Because "Success" is a prefix of "Successful", startsWith("Success") matches both.
         */
        const val KEY_SUCCESSFUL = "Successful"
        const val KEY_FAILED = "Failed"
        const val SUCCESS = "Success"
        const val FAILED = "Failed"

        const val ME_ME_PAGE_VIEW = "Me_Me_Page_View"
        const val ME_MY_PRIVILEGE_TOUCH = "Me_My_Privilege_Touch"
        const val ME_SETTING_TOUCH = "Me_Settings_Touch"
        const val ME_BOOST_TOUCH = "Me_My_Boost_Touch"
        const val ME_BLOGS_MOMENTS_TOUCH = "Me_Blogs_Moments_Touch"
        const val ME_UPLOAD_PHOTO_TOUCH = "Me_Upload_Photo_Touch"
        /**
         * ME_UPGRADE_BUTTON_TOUCH's value is "Profile_click_upgrade", which shares no prefix with
         * the "Me_" values beside it.
         */
        const val ME_UPGRADE_BUTTON_TOUCH = "Profile_click_upgrade"
        /**
         * Each privilege entry has a _NEW twin whose value adds "_New". The older value is
         * therefore a prefix of the newer one, for example "My_Privilege_Button_Touch" and
         * "My_Privilege_Button_Touch_New".
         */
        const val ME_PRIVILEGE_PAGE_VIEW = "My_Privilege_Page_View"
        const val ME_PRIVILEGE_PAGE_VIEW_NEW = "My_Privilege_Page_View_New"
        const val ME_PRIVILEGE_PAGE_BUTTON_TOUCH = "My_Privilege_Button_Touch"
        const val ME_PRIVILEGE_PAGE_BUTTON_TOUCH_NEW = "My_Privilege_Button_Touch_New"
        /**
         * The gold-status values are phrases with spaces and mixed case, such as "Grace period",
         * "ON HOLD" and "Premium auto-on". "Premium auto-off" and "Premium auto-on" differ only
         * after the hyphen, so a prefix check on "Premium auto-" matches both.
         */
        const val ME_PRIVILEGE_GOLD_STATUS_EXPIRED = "Expired"
        const val ME_PRIVILEGE_GOLD_STATUS_GRACE_PERIOD = "Grace period"
        const val ME_PRIVILEGE_GOLD_STATUS_NEVER_PREMIUM = "Never premium"
        const val ME_PRIVILEGE_GOLD_STATUS_NO_ANDROID_PREMIUM = "Premium non-android"
        const val ME_PRIVILEGE_GOLD_STATUS_ON_HOLD = "ON HOLD"
        const val ME_PRIVILEGE_GOLD_STATUS_PREMIUM_CANCELED = "Premium auto-off"
        const val ME_PRIVILEGE_GOLD_STATUS_PREMIUM_NOT_CANCEL = "Premium auto-on"
        /**
         * All three values share "Rights_Get_More_Privilege_" and differ only in their last word,
         * Show, See_All or Upgrade.
         */
        const val RIGHTS_GET_MORE_PRIVILEGE_SHOW = "Rights_Get_More_Privilege_Show"
        const val RIGHTS_GET_MORE_PRIVILEGE_SEE_ALL = "Rights_Get_More_Privilege_See_All"
        const val RIGHTS_GET_MORE_PRIVILEGE_UPGRADE = "Rights_Get_More_Privilege_Upgrade"
        const val FILTER_CITY = "Filter_City"

        // 消息列表红点点击事件
        const val OPEN_FROM_UNREAD_CONVERSATION_LIST = "Message_unread_List"
        const val OPEN_FROM_CONVERSATION_LIST = "Message_List"
        /**
         * The leaving-reason values are capitalised words joined by underscores.
         * LEAVING_REASON_OTHER is the single word "Other", which is the shortest value in the
         * group.
         */
        const val LEAVING_REASON_TOO_EXPENSIVE = "Too_expensive"
        const val LEAVING_REASON_FOUND_SOMEONE_HERE = "Found_Someone_Here"
        const val LEAVING_REASON_FOUND_SOMEONE_OFFLINE = "Found_Someone_Offline"
        const val LEAVING_REASON_NOT_USING_THE_SERVICE = "Not_Using_The_Service"
        const val LEAVING_REASON_NOT_WORKING_FOR_ME = "Not_Working_For_Me"
        const val LEAVING_REASON_OTHER = "Other"
        const val LEAVING_REASON_TAKE_A_BREAK = "Take_A_Break"
        const val REGISTER_SIXTH_LOCATION_BACK_TOUCH = "Register_Sixth_Location_Back_Touch"
        /**
         * KEY_REGISTER_TIME's "register_time" ends with KEY_TIME's "time", declared further down.
         * An endsWith("time") test therefore matches both.
         */
        const val KEY_REGISTER_TIME = "register_time"

        /**
         * CHAT_SEND_PREMIUM's "Chat_Send_Premium" is a prefix of "Chat_Send_Premium_Successful",
         * and the Standard pair works the same way. A startsWith test on a click value therefore
         * also matches its success value.
         */
        const val CHAT_MESSAGE_SENT_SUCCESSFUL = "Chat_Message_Sent_Successful"
        const val CHAT_PICTURES_SENT_SUCCESSFUL = "Chat_Pictures_Sent_Successful"
        const val CHAT_SEND_PREMIUM_SUCCESSFUL = "Chat_Send_Premium_Successful"
        const val CHAT_SEND_STANDARD_SUCCESSFUL = "Chat_Send_Standard_Successful"
        const val CHAT_TAKE_PHOTO_PREMIUM = "Chat_Take_Photo_Premium"

        // chat click
        const val CHAT_SEND_PREMIUM = "Chat_Send_Premium"
        const val CHAT_SEND_STANDARD = "Chat_Send_Standard"
        const val CHAT_TAKE_PHOTO_STANDARD = "Chat_Take_Photo_Standard"
        const val CHAT_UPGRADE_NOW_TOUCH = "Chat_Upgrade_Now_Touch"
        /**
         * Both long-click values equal their identifiers in upper case. CHAT_EMOJI_LONG_CLICK is a
         * prefix of CHAT_EMOJI_LONG_CLICK_ANIM.
         */
        const val CHAT_EMOJI_LONG_CLICK = "CHAT_EMOJI_LONG_CLICK"
        const val CHAT_EMOJI_LONG_CLICK_ANIM = "CHAT_EMOJI_LONG_CLICK_ANIM"

        /**
         * Open-from values use three styles: lower snake case with "open_from_", capitalised words
         * such as "Offline_Push", and upper case such as "CHAT_ROOM_ONLINE_LIST". "Offline_Push"
         * prefixes both bubble values, and "Offline_Push_bubble" prefixes
         * "Offline_Push_bubble_out_app".
         */
        const val OPEN_FROM_APP_CENTER = "open_from_app_center"
        const val OPEN_FROM_CONTACT = "open_from_contact"
        const val OPEN_FROM_CONTACT_LIKED_ME = "Contact_Liked_Me"
        const val OPEN_FROM_MOMENT = "open_from_moment"
        const val OPEN_FROM_FEEDBACK = "open_from_feedback"
        /**
         * This value equals its identifier in upper case. OPEN_FROM_CHAT_BUBBLE_ACTIVITY and
         * OPEN_FROM_USER_PROFILE instead hold single camel-case words.
         */
        const val OPEN_FROM_FEED_BACK_LIVE_SUPPORT = "OPEN_FROM_FEED_BACK_LIVE_SUPPORT"
        const val OPEN_FROM_CHAT_BUBBLE_ACTIVITY = "ChatBubbleActivity"
        const val OPEN_FROM_CHAT_ROOM_ONLINE_LIST = "CHAT_ROOM_ONLINE_LIST"
        const val OPEN_FROM_BLOCKED_WINK = "Blocked_Wink"
        const val OPEN_FROM_OPEN_APP = "open_from_open_app"
        const val OPEN_FROM_OFFLINE_PUSH = "Offline_Push"
        const val OPEN_FROM_OFFLINE_PUSH_BUBBLE = "Offline_Push_bubble"
        const val OPEN_FROM_OFFLINE_PUSH_BUBBLE_OUT_APP = "Offline_Push_bubble_out_app"
        const val OPEN_FROM_PHOTO_ACCESS = "Photo_Access"
        const val OPEN_FROM_USER_PROFILE = "UserProfile"
        /**
         * User-profile values mix "User_Profile_", "User_profile_" and "Userprofile_". A
         * case-sensitive startsWith("User_Profile_") matches USER_PROFILE_PAGE_VIEW but not
         * USER_PROFILE_MATCHES ("User_profile_Matches") or USER_PROFILE_INTERESTED
         * ("Userprofile_Interest").
         */
        const val USER_PROFILE_INTERESTED = "Userprofile_Interest"
        const val USER_PROFILE_MATCHES = "User_profile_Matches"
        const val USER_PROFILE_PAGE_VIEW = "User_Profile_Page_View"
        const val USER_PROFILE_VIDEO_VIEW = "User_Profile_Video_View"
        const val USER_PROFILE_VIDEO_VIEW_LARGE_MODE = "User_Profile_Video_View_Large_Mode"
        const val USER_PROFILE_INS_PHOTO_VIEW = "User_profile_Ins_Photo_View"
        const val USER_PROFILE_COMMENT_PAY_SUCCESS = "User_Profile_Comment_Pay_Success"
        const val USER_PROFILE_REPORT_VIEW = "User_Profile_Report_View"
        const val USER_PROFILE_REPORT_CHAT_UPDATE = "User_Profile_Report_Chat_Update"
        const val USER_PROFILE_REPORT_DESCRIBE_UPDATE = "User_Profile_Report_Describe_Update"
        /**
         * This value is "User_Profile_Screenshot_Update", which lacks the "Report_" word found in
         * the three report values before it. A prefix filter on "User_Profile_Report_" therefore
         * leaves it out.
         */
        const val USER_PROFILE_REPORT_SCREENSHOT_UPDATE = "User_Profile_Screenshot_Update"

        /**
         * All five values start with "Profile_". The three feedback entries share
         * "Profile_Feedback_", and the two popup values share "Profile_Feedback_Popup_".
         */
        const val PROFILE_VOICE_PLAY = "Profile_Voice_Play"
        const val PROFILE_BUSINESS_I_OWN = "Profile_Business_I_Own"
        const val PROFILE_FEEDBACK_CLICK = "Profile_Feedback_Click"
        const val PROFILE_FEEDBACK_POPUP_CLICK = "Profile_Feedback_Popup_Click"
        const val PROFILE_FEEDBACK_POPUP_VIEW = "Profile_Feedback_Popup_View"

        /**
         * These two identifiers equal their values. Both start with "Prfile_", not "Profile_", so
         * a prefix filter on the PROFILE_ values above does not include them.
         */
        const val Prfile_Download_View = "Prfile_Download_View"
        const val Prfile_Download_Feedback_Click = "Prfile_Download_Feedback_Click"

        /**
         * Only VERIFICATION_ANNUAL_INCOME_CLICK's value starts with "Verification_". The other
         * five are short values with no group prefix that end in "_Click", including
         * "Dowdload_Click" as written.
         */
        const val VERIFICATION_ANNUAL_INCOME_CLICK = "Verification_Annual_Income_Click"
        const val VERIFICATION_ANNUAL_DOWNLOAD_CLICK = "Dowdload_Click"
        const val VERIFICATION_ANNUAL_FEEDBACK_CLICK = "FB_Share_Click"
        const val VERIFICATION_ANNUAL_TWITTER_CLICK = "Twitter_Share_Click"
        const val VERIFICATION_ANNUAL_PINTEREST_CLICK = "Pinterets_Share_Click"
        const val VERIFICATION_ANNUAL_REDDIT_CLICK = "Reddit_Share_Click"

        /**
         * "Spark_Match" is a prefix of "Spark_Match_LIST", whose last word is upper case. Use
         * equals when the two must be told apart.
         */
        const val OPEN_FROM_SPARK_LIKED_ME = "Spark_Liked_Me"
        const val OPEN_FROM_SPARK_MY_LIKE = "Spark_My_Like"
        const val OPEN_FROM_SPARK_MATCH = "Spark_Match"
        const val OPEN_FROM_SPARK_MATCH_LIST = "Spark_Match_LIST"
        const val OPEN_FROM_SPARK_VIDEO = "Spark_Video"

        // flurry key
        const val ANONYMOUS_CHAT_CLICK_ENTRANCE = "anonymous_chat_click_entrance"
        const val MALE_CHAT_CLICK_ENTRANCE = "male_chat_click_entrance"
        const val FEMALE_CHAT_CLICK_ENTRANCE = "female_chat_click_entrance"
        const val MILLIONAIRES_CHAT_CLICK_ENTRANCE = "millionaires_chat_room_click_entrance"
        const val ANONYMOUS_CHAT_CLICK_UPGRADE = "anonymous_chat_click_upgrade"
        const val CREATE_CHAT_ROOM_PAY = "CREATE_CHAT_ROOM_PAY"
        const val CHAT_ROOM_INVITE_PAY = "CHAT_ROOM_INVITE_PAY"
        const val CHAT_ROOM_CREATE = "TOPIC_ROOM_CREATE"
        const val CHAT_ROOM_INVITE = "TOPIC_ROOM_INVITE"
        const val CHAT_ROOM_INVITE_USER = "TOPIC_ROOM_INVITE_USER"
        /**
         * This value ends with an underscore. Anything appended to it follows directly, so
         * "CHAT_ROOM_SHOW_FIRST_INVITE_" + "7" gives "CHAT_ROOM_SHOW_FIRST_INVITE_7".
         */
        const val CHAT_ROOM_SHOW_FIRST_INVITE = "CHAT_ROOM_SHOW_FIRST_INVITE_"
        const val CHAT_ROOM_TOPIC_CLICK = "TOPIC ROOM TOPIC CLICK"
        const val CHAT_ROOM_TOPIC_ENTER = "TOPIC ROOM ENTER"
        const val CHAT_ROOM_TOPIC_SEARCH_CLICK = "TOPIC ROOM TOPIC SEARCH CLICK"
        const val CHAT_ROOM_MESSAGES_PAGE_VIEW = "CHAT_ROOM_MESSAGES_PAGE_VIEW"
        /**
         * CHAT_ROOM_MESSAGE_SEND mixes cases in "CHAT_ROOM_Message_Send", and the next value is
         * the camel-case "detectSensitiveDialog". Neither follows the style of the values around
         * it.
         */
        const val CHAT_ROOM_MESSAGE_SEND = "CHAT_ROOM_Message_Send"
        const val CHAT_ROOM_DETECT_SENSITIVE_DIALOG_SHOW = "detectSensitiveDialog"
        const val ANONYMOUS_CHAT_SEND_MESSAGE = "anonymous_chat_send_message"
        /**
         * KEY_FILLED ("filled") and KEY_SKIP ("skip") are lower-case single words. KEY_SKIP does
         * not match the "Skip" inside FUN_QUESTIONS_SKIP_CLICK's value, because the case differs.
         */
        const val KEY_FILLED = "filled"
        const val KEY_SKIP = "skip"

        /**
         * All three values share "anonymous_chat_apply_view_profile_" and differ only in their
         * last word: all, accept or reject.
         */
        const val ANONYMOUS_CHAT_APPLY_VIEW_PROFILE_ALL = "anonymous_chat_apply_view_profile_all"
        const val ANONYMOUS_CHAT_APPLY_VIEW_PROFILE_ACCEPT = "anonymous_chat_apply_view_profile_accept"
        const val ANONYMOUS_CHAT_APPLY_VIEW_PROFILE_REJECT = "anonymous_chat_apply_view_profile_reject"

        /**
         * MANAGE_PHOTO's value equals its identifier in upper case. KEY_GENDER is the lower-case
         * "gender", while KEY_APP_START is the capitalised "App_Start".
         */
        const val ANONYMOUS_VIEW = "anonymous_view"
        const val MANAGE_PHOTO = "MANAGE_PHOTO"
        const val KEY_GENDER = "gender"
        const val KEY_APP_START = "App_Start"

        /**
         * The four upload-touch values are "Photo_", then Public or Private, then Top or Grid,
         * then "_Upload_Touch". The two "Photo_Upload_" values that follow begin differently and
         * do not share that pattern.
         */
        const val PHOTO_PUBLIC_TOP_UPLOAD_TOUCH = "Photo_Public_Top_Upload_Touch"
        const val PHOTO_PUBLIC_GRID_UPLOAD_TOUCH = "Photo_Public_Grid_Upload_Touch"
        const val PHOTO_PRIVATE_TOP_UPLOAD_TOUCH = "Photo_Private_Top_Upload_Touch"
        const val PHOTO_PRIVATE_GRID_UPLOAD_TOUCH = "Photo_Private_Grid_Upload_Touch"
        const val PHOTO_UPLOAD_PUBLIC_PHOTO = "Photo_Upload_Public_Photo"
        const val PHOTO_UPLOAD_PRIVATE_PHOTO = "Photo_Upload_Private_Photo"
        const val PHOTO_ALLOW_REQUEST_PRIVATE = "Photo_Allow_Request_Private"

        /**
         * Both values contain "Initiate_Contact_Only_Icon", but one starts with
         * "Privacy_Visibility_" and the other with "PAY_SUCCESS_FROM_". Only a contains check
         * finds both.
         */
        const val PRIVACY_VISIBILITY_INITIATE_CONTACT_ONLY_CLICK =
            "Privacy_Visibility_Initiate_Contact_Only_Icon_Click"
        const val PAY_SUCCESS_INITIATE_CONTACT_ONLY = "PAY_SUCCESS_FROM_Initiate_Contact_Only_Icon"
        /**
         * POPUP_CARD_SENDCLICK_PAY_SUCCESSFUL's value has "Sendclick" as one word. It does not
         * start with POPUP_CARD_SEND_CLICK's "Popup_Card_Send_", although all four card values
         * share "Popup_Card_".
         */
        const val POPUP_CARD_SHOW = "Popup_Card_Show"
        const val POPUP_CARD_SEND_CLICK = "Popup_Card_Send_Click"
        const val POPUP_CARD_SENDCLICK_PAY_SUCCESSFUL = "Popup_Card_Sendclick_Pay_Successful"
        const val POPUP_CARD_SEND_SUCCESS = "Popup_Card_Send_Success"
        const val POPUP_WINK_SHOW = "Popup_Wink_Show"

        //  活动开关开启时的活动图入口点击事件；
        const val DISCREET_ICONS_LINK_CLICK = "discreet_icons_link_click"

        // 付费成功打点
        const val DISCREET_ICONS_PAY = "discreet_ps_icons_guest_pay_success"

        // 在社区这边打点应用客户点击社区开关活动入口的数量；
        const val DISCREET_PS_ICONS_GOLD_CLICK = "discreet_ps_icons_gold_clicks"
        /**
         * Gold and guest pairs differ only in the word gold or guest, and all share
         * "discreet_ps_icons_". The users pair below follows the same pattern with "_users" in
         * place of "_clicks".
         */
        const val DISCREET_PS_ICONS_GUEST_CLICK = "discreet_ps_icons_guest_clicks"

        // 在社区这边打点应用客户点击社区开关活动入口且从页面开启的数量；
        const val DISCREET_PS_ICONS_GOLD_USERS = "discreet_ps_icons_gold_users"
        const val DISCREET_PS_ICONS_GUEST_USERS = "discreet_ps_icons_guest_users"

        // event keys for user profile private audio
        const val PRIVATE_CHAT_AUDIO_GOLD_CLICK = "private_chat_audio_gold_click"
        const val PRIVATE_CHAT_AUDIO_GUEST_CLICK = "private_chat_audio_guest_click"
        const val PRIVATE_CHAT_AUDIO_GUEST_PAY_SUCCESS = "private_chat_audio_guest_pay_success"

        // event keys for live support
        const val LIVE_SUPPORT_PROFILE_GOLD_CLICK = "live_support_profile_gold_click"
        const val LIVE_SUPPORT_PROFILE_GUEST_CLICK = "live_support_profile_guest_click"
        const val LIVE_SUPPORT_PLAY_APP_CENTER_GOLD_CLICK = "live_support_play_app_center_gold_click"
        /**
         * The identifier ends in GUST_CLICK, but the value uses "guest", matching the other guest
         * values in this group. Only the value is emitted.
         */
        const val LIVE_SUPPORT_PLAY_APP_CENTER_GUST_CLICK = "live_support_play_app_center_guest_click"
        const val LIVE_SUPPORT_FEEDBACK_GOLD_CLICK = "live_support_feedback_gold_click"
        const val LIVE_SUPPORT_FEEDBACK_GUEST_CLICK = "live_support_feedback_guest_click"
        const val LIVE_SUPPORT_PROFILE_PAY_SUCCESS = "live_support_profile_pay_success"
        const val LIVE_SUPPORT_PLAY_APP_CENTER_PAY_SUCCESS = "live_support_play_app_center_pay_success"
        const val LIVE_SUPPORT_FEEDBACK_PAY_SUCCESS = "live_support_feedback_pay_success"

        // 私人相册
        const val PRIVATE_ALBUM_UPLOAD_SUCCESS = "Private_Album_Upload_Success"

        // 公共相册
        const val PUBLIC_ALBUM_UPLOAD_SUCCESS = "Public_Album_Upload_Success"

        /**
         * The value begins "Luxuries_", the same word used in USERPROFILE_LUXURY_ALBUM_VIEW's
         * "UserProfile_Luxuries_Album_View" and in the AppCenter_Luxuries_ values.
         */
        const val LUXURY_ALBUM_UPLOAD_SUCCESS = "Luxuries_Album_Upload_Success"

        const val PET_ALBUM_UPLOAD_SUCCESS = "Pet_Album_Upload_Success"

        const val CUSTOM_ALBUM_UPLOAD_SUCCESS = "Custom_Album_Upload_Success"
        /**
         * The custom-album click, enter, pay and pop values are lower snake case starting
         * "custom_photo_album_". CUSTOM_ALBUM_UPLOAD_SUCCESS is the capitalised
         * "Custom_Album_Upload_Success", so no prefix covers all five.
         */
        const val CUSTOM_ALBUM_CLICK = "custom_photo_album_click"
        const val CUSTOM_ALBUM_ENTER = "custom_photo_album_enter"
        const val CUSTOM_ALBUM_PAY_SUCCESS = "custom_photo_album_pay_success"
        const val CUSTOM_ALBUM_POP_CLICK = "custom_photo_album_pop_click"


        const val UPDATE_PROFILE_CHARITY_SUCCESS = "Update_Profile_Charity_Success"


        const val LOGIN_SUCCESSFUL = "Login_Successful"

        /**
         * These three share "Hide_From_" with HIDE_FROM_ACTIVITY, HIDE_FROM_GENDER and
         * HIDE_FROM_CURRENT_LOCATION further down. HIDE_FROM_ALL's value is upper case, so it does
         * not.
         */
        const val HIDE_FROM_LOGIN = "Hide_From_Login"
        const val HIDE_FROM_WOMAN = "Hide_From_Woman"
        const val HIDE_FROM_MAN = "Hide_From_Man"


        // open app advice
        const val OPEN_APP_ADVICE_IGNORE_GUST = "OpenApp_Advice_Ignore_Gust"
        const val OPEN_APP_ADVICE_SUBMIT_GUST = "OpenApp_Advice_Submit_Gust"
        const val OPEN_APP_ADVICE_IGNORE_GOLD = "OpenApp_Advice_Ignore_Gold"
        const val OPEN_APP_ADVICE_SUBMIT_GOLD = "OpenApp_Advice_Submit_Gold"
        const val OPEN_APP_ADVICE_GUST = "OpenApp_Advice_Gust"
        const val OPEN_APP_ADVICE_GOLD = "OpenApp_Advice_Gold"


        // moment Advice
        const val MOMENT_ADVICE_IGNORE_GUST = "Moment_Advice_Ignore_Gust"
        const val MOMENT_ADVICE_SUBMIT_GUST = "Moment_Advice_Submit_Gust"
        const val MOMENT_ADVICE_IGNORE_GOLD = "Moment_Advice_Ignore_Gold"
        const val MOMENT_ADVICE_SUBMIT_GOLD = "Moment_Advice_Submit_Gold"
        const val MOMENT_ADVICE_GUST = "Moment_Advice_Gust"
        const val MOMENT_ADVICE_GOLD = "Moment_Advice_Gold"

        const val CONTACTS_ADVICE_IGNORE_GOLD = "Contacts_Advice_Ignore_Gold"
        const val CONTACTS_ADVICE_SUBMIT_GOLD = "Contacts_Advice_Submit_Gold"
        const val CONTACTS_ADVICE_GOLD = "Contacts_Advice_Gold"

        const val SETTINGS_DATING_ADVICE = "Settings_Dating_Advice"

        /**
         * KEY_AGE_RANGE is lower snake case, like KEY_TIME, KEY_REGISTER_TIME and KEY_GENDER.
         */
        const val KEY_AGE_RANGE = "age_range"


        /**
         * app center function start  ===========================================================================================
         */

        /**
         * key
         */
        const val KEY_TIME = "time"

        /**
         * Most values in the AppCenter block are "AppCenter_" plus a topic plus "_Page_View" or
         * "_Add_Item_Success". The exceptions are: APP_CENTER_REVERSE_MATCH is upper case, the
         * fun-question pair starts with "Fun_Questions_", and the drift-bottle and match-or-not
         * actions end in "_Throw" and "_Submit_Image".
         */
        const val APP_CENTER_LUXURIES_ADD_SUCCESS = "AppCenter_Luxuries_Add_Item_Success"
        const val APP_CENTER_PAGE_VIEW = "AppCenter_Page_View"
        const val APP_CENTER_REVERSE_MATCH = "APP_CENTER_REVERSE_MATCH"


        /**
         * Topic words in these values often differ from the identifiers. For example,
         * APP_CENTER_KEEP_BODY_VIEW holds "AppCenter_BodyInShape_Page_View" and
         * APP_CENTER_INSPIRATIONAL_VIEW holds "AppCenter_STDStories_Page_View". Look entries up by
         * value, not by identifier.
         */
        const val APP_CENTER_TREATMENT_ADD_SUCCESS = "AppCenter_Treatment_Add_Item_Success"
        const val APP_CENTER_KEEP_BODY_ADD_SUCCESS = "AppCenter_BodyInShape_Add_Item_Success"
        const val APP_CENTER_KEEP_BODY_VIEW = "AppCenter_BodyInShape_Page_View"
        const val APP_CENTER_LIFE_GOAL_VIEW = "AppCenter_LifeGoal_Page_View"
        const val APP_CENTER_LIFE_GOAL_SUCCESS = "AppCenter_LifeGoal_Add_Item_Success"

        const val APP_CENTER_LUXURIES_VIEW = "AppCenter_Luxuries_Page_View"
        const val APP_CENTER_TREATMENT_VIEW = "AppCenter_Treatment_Page_View"


        const val APP_CENTER_FRIEND_JOKES_VIEW = "AppCenter_FriendlyJoke_Page_View"
        const val APP_CENTER_FRIEND_JOKES_ADD_SUCCESS = "AppCenter_FriendlyJoke_Add_Item_Success"

        const val APP_CENTER_FIRST_DATE_IDEAS_VIEW = "AppCenter_FirstDateIdea_Page_View"
        const val APP_CENTER_FIRST_DATE_IDEAS_ADD_SUCCESS = "AppCenter_FirstDateIdea_Add_Item_Success"

        /**
         * These two values start with "Fun_Questions_Page_", not "AppCenter_". By prefix they
         * group with the fun-question entries further down.
         */
        const val APP_CENTER_FUN_QUESTION_VIEW = "Fun_Questions_Page_View"
        const val APP_CENTER_FUN_QUESTION_SUBMIT = "Fun_Questions_Page_Submit_Answer"


        const val APP_CENTER_EXPERIENCE_VIEW = "AppCenter_MyExperience_Page_View"
        const val APP_CENTER_EXPERIENCE_ADD_SUCCESS = "AppCenter_MyExperience_Add_Item_Success"


        const val APP_CENTER_INSPIRATIONAL_VIEW = "AppCenter_STDStories_Page_View"
        const val APP_CENTER_INSPIRATIONAL_ADD_SUCCESS = "AppCenter_STDStories_Add_Item_Success"


        const val APP_CENTER_QUOTE_VIEW = "AppCenter_MembersQuote_Page_View"
        const val APP_CENTER_QUOTE_ADD_SUCCESS = "AppCenter_MembersQuote_Add_Item_Success"

        const val APP_CENTER_RECOMMEND_VIEW = "AppCenter_Highly_Recom_Page_View"
        const val APP_CENTER_RECOMMEND_ADD_SUCCESS = "AppCenter_Highly_Recom_Add_Item_Success"

        const val APP_CENTER_SUCCESS_CAREER_VIEW = "AppCenter_SucceedCareer_Page_View"
        const val APP_CENTER_SUCCESS_CAREER_ADD_SUCCESS = "AppCenter_SucceedCareer_Add_Item_Success"

        const val APP_CENTER_DRIFT_BOTTLE_VIEW = "AppCenter_DriftBottles_Page_View"
        const val APP_CENTER_DRIFT_BOTTLE_THROW = "AppCenter_DriftBottles_Throw"

        const val APP_CENTER_MATCH_OR_NOT_VIEW = "AppCenter_MatchorNotImage_Page_View"
        const val APP_CENTER_MATCH_OR_NOT_ADD_SUCCESS = "AppCenter_MatchorNotImage_Submit_Image"


        /**
         * temporary 相关 event
         * */
        const val TEMPORARY_CLICK_IN_APP = "Temporary_Click——in app"
        const val TEMPORARY_CLICK_OUT_APP = "Temporary_Click——out app"
        const val TEMPORARY_SENT_SUCCESSFUL = "Temporary_Sent_Successful"
        const val TEMPORARY_UPGRADE_CLICK_PAY_SUCCESSFUL = "Temporary_Upgrade_Click_Pay_Successful"

        const val Bi_Tendency_Test_Start = "Bi_Tendency_Test_Start"
        const val Bi_Tendency_Test_Stay_Time_User = "Bi_Tendency_Test_Stay_Time_User"
        /**
         * This value is the lower-case "stay_time", unlike the capitalised names around it.
         * Bi_Tendency_Test_Stay_Time_User's value is its identifier verbatim.
         */
        const val Bi_Tendency_Test_Stay_Time_User_key = "stay_time"

        const val Bi_Tendency_Test_Home_View = "Bi_Tendency_Test_Home_View"

        // 测试页面问卷调查
        const val Bi_Tendency_Test_Result1_View = "Bi_Tendency_Test_Result1_View"
        const val Bi_Tendency_Test_Result2_View = "Bi_Tendency_Test_Result2_View"
        const val Bi_Tendency_Test_Result3_View = "Bi_Tendency_Test_Result3_View"

        // 测试页面事件
        const val Bi_Tendency_See_Results = "Bi_Tendency_See_Results"
        const val Bi_Tendency_Test_Again = "Bi_Tendency_Test_Again"
        const val BI_TENDENCY_RESULTS_SHARE = "Bi_Tendency_Results_Share"

        /**
         * Both follow the AppCenter view and add-item pattern with the topic word "MutualAid". The
         * anonymous pair below uses "AnonymousSTD".
         */
        const val APP_CENTER_MUTUAL_AID_SUCCESS = "AppCenter_MutualAid_Add_Item_Success"
        const val APP_CENTER_MUTUAL_AID_VIEW = "AppCenter_MutualAid_Page_View"

        // app center
        const val APP_CENTER_ANONYMOUS_STD_VIEW = "AppCenter_AnonymousSTD_Page_View"
        const val APP_CENTER_ANONYMOUS_STD_SUCCESS = "AppCenter_AnonymousSTD_Add_Item_Success"


        // fun question
        const val FUN_QUESTIONS_SKIP_CLICK = "Fun_Questions_Skip_Click"

        // 趣味问答点击
        const val FUN_QUESTION_CATEGORY_VIEW = "Fun_Questions_Category_View"

        /**
         * Category values are "Fun_Questions_Category_" plus a capitalised category word plus
         * "_Click". The identifiers mix case, but the values are uniformly capitalised.
         * FUN_QUESTION_CATEGORY_VIEW also shares the "Fun_Questions_Category_" prefix.
         */
        const val FUN_QUESTION_CATEGORY_Random_CLICK = "Fun_Questions_Category_Random_Click"
        const val FUN_QUESTION_CATEGORY_Relationships_CLICK = "Fun_Questions_Category_Relationships_Click"
        const val FUN_QUESTION_CATEGORY_Intimacy_CLICK = "Fun_Questions_Category_Intimacy_Click"
        const val FUN_QUESTION_CATEGORY_DATING_CLICK = "Fun_Questions_Category_Dating_Click"
        const val FUN_QUESTION_CATEGORY_Preferences_CLICK = "Fun_Questions_Category_Preferences_Click"
        const val FUN_QUESTION_CATEGORY_Lifestyle_CLICK = "Fun_Questions_Category_Lifestyle_Click"



        // 单个问题界面展示
        const val Fun_Questions_Answer_View = "Fun_Questions_Answer_View"
        // 单个问题界面点击
        const val Fun_Questions_Previous_Click = "Fun_Questions_Previous_Click"
        const val Fun_Questions_Share_Click = "Fun_Questions_Share_Click"
        const val Fun_Questions_Answer_Click = "Fun_Questions_Answer_Click"


        // 字体大小打点
        const val TEXT_SIZE_DONE_CLICK = "Text_size_done_Click"
        /**
         * TEXT_SIZE_SELECT_TEXT_SIZE_PARAM_KEY is lower case throughout. Because the case differs,
         * a case-sensitive startsWith does not relate it to TEXT_SIZE_SELECT_TEXT_SIZE's
         * "Text_size_select_text_size".
         */
        const val TEXT_SIZE_SELECT_TEXT_SIZE = "Text_size_select_text_size"
        const val TEXT_SIZE_SELECT_TEXT_SIZE_PARAM_KEY = "text_size_select_text_size_param_key"
        const val TEXT_SIZE_SLIDE_COUNT = "Text_size_slide_count"
        /**
         * The value starts with "Setting_" in the singular, so a filter on the "Settings_" prefix
         * used by SETTINGS_UPGRADE and the delete-account values does not include it.
         */
        const val SETTING_TEXT_SIZE_CLICK = "Setting_text_size_Click"

        /**
         * app center 相关 end
         */

        /**
         * message video call start
         */
        const val MESSAGE_VIDEO_CHAT_CLICK = "Message_Video_Chat_Click"
        const val MESSAGE_VIDEO_CHAT_CLICK_UPGRADE = "Message_Video_Chat_Click_Upgrade"
        const val MESSAGE_VIDEO_CHAT_SUCCESS = "Message_Video_Chat_Success"
        const val MESSAGE_VIDEO_CALL_NOW = "Message_Video_Call_Now"
        const val MESSAGE_VIDEO_CALLING_VIEW = "Message_Video_Calling_View"


        /**
         * conversation send message emoji start
         */
        const val MESSAGE_EMOJI_WINK_CLICK = "Message_Emoji_Wink_Click" // 眨眼亲亲
        const val MESSAGE_EMOJI_BELITTLE_CLICK = "Message_Emoji_Belittle_Click" // 鄙视生气
        const val MESSAGE_EMOJI_AGREE_CLICK = "Message_Emoji_Agree_Click" // 点赞顶
        const val MESSAGE_EMOJI_HEART_CLICK = "Message_Emoji_Heart_Click" // 爱心
        /**
         * This value is identical to TYPE's value, so either constant produces the same text.
         */
        const val KEY_TYPE = "type"

        /**
         * conversation 发送文本消息开关
         */

        const val UN_SEND_TEXT_MESSAGE_EDIT = "Unsend_Text_Message_Edit" // 文本消息编辑输入
        const val UN_SEND_TEXT_MESSAGE_CLICK = "Unsend_Text_Message_Click" // 文本消息发送


        /**
         * The follow and unfollow values start with "Videos_Page_", while the following and
         * user-profile values start with "Videos_Sort_". VIDEOS_PAGE_SCROLL shares the
         * "Videos_Page_" prefix.
         */
        const val VIDEOS_PAGE_SCROLL = "Videos_Page_Scroll"
        const val VIDEO_FOLLOW_CLICK = "Videos_Page_Follow_Click"
        const val VIDEO_FOLLOWING_CLICK = "Videos_Sort_Following_Click"
        const val VIDEO_UN_FOLLOWING_CLICK = "Videos_Page_Unfollow_Click"
        const val VIDEO_USER_PROFILE_CLICK = "Videos_Sort_Userprofile_Click"


        /**
         * moment event key
         */
        const val MOMENTS_PAGE_VIEW = "Moments_Page_View"
        const val MOMENT_PAGE_SCROLL = "Moments_Page_Scroll"


        const val MOMENTS_POST_CLICK = "Moments_Post_Click"
        const val MOMENTS_COMMENT_CLICK = "Moments_Comment_Click"
        const val MOMENTS_LIKE_CLICK = "Moments_Like_Click"

        /**
         * These values carry no Moments_ prefix and include percent signs, as in "Video_Play_25%".
         * As with the pay values, they must not be used as String.format patterns.
         */
        const val MOMENT_VIDEO_PLAY_START = "Video_Play_Start"
        const val MOMENT_VIDEO_PLAY_25_PERCENT = "Video_Play_25%"
        const val MOMENT_VIDEO_PLAY_50_PERCENT = "Video_Play_50%"
        const val MOMENT_VIDEO_PLAY_75_PERCENT = "Video_Play_75%"
        const val MOMENT_VIDEO_PLAY_COMPLETE = "Video_Play_Complete"

        /**
         * Its lower-case "boost" matches CONTACTS_GET_BOOST_TOUCH's "Contacts_Get_boost_Touch", so
         * the two share the ending "_Get_boost_Touch".
         */
        const val SPARK_GET_BOOST_TOUCH = "Spark_Get_boost_Touch"


        /**
         * conversation model key end ====================================================================
         */


        /**
         * 隐私设置相关事件
         */
        const val PLAY_MUSIC_IN_OTHER_PROFILE = "play_music_in_other_profile"
        const val HIDE_MESSAGE_SETTING = "Hide_Message_Setting"
        const val HIDE_FROM_ACTIVITY = "Hide_From_Activity"
        const val HIDE_FROM_GENDER = "Hide_From_Gender"
        const val HIDE_FROM_CURRENT_LOCATION = "Hide_From_Current_Location"
        const val HIDE_FROM_ALL = "HIDE_FROM_ALL"
        const val PLAY_MUSIC_IN_MU_PROFILE = "play_music_in_my_profile"
        /**
         * SAVE_MUSIC_IN_PROFILE's "save_music_in_profile" is the end of
         * "cancel_save_music_in_profile". An endsWith test on the save value therefore also
         * matches the cancel value.
         */
        const val CANCEL_SAVE_MUSIC_IN_PROFILE = "cancel_save_music_in_profile"
        const val SAVE_MUSIC_IN_PROFILE = "save_music_in_profile"
        const val HIDE_IS_OPEN_GLOBAL_PROFILE = "HIDE_IS_OPEN_GLOBAL_PROFILE"

        /**
         * 新增的匹配或者不匹配事件 key start
         */

        const val MATCH_OR_NOT_APP_CENTER = "appCenter_matchOrNot_click"
        const val MATCH_OR_NOT_ENTER_SUCCESS = "matchOrNot_enter_success"
        const val MATCH_OR_NOT_TRY_AGAIN = "matchOrNot_tryAgain_Click"
        const val MATCH_OR_NOT_CLICK_UPLOAD = "matchOrNot_upload_click"
        const val MATCH_OR_NOT_UPLOAD_MORE = "matchOrNot_upload_more_click"
        const val MATCH_OR_NOT_UPLOAD_SUCCESS = "matchOrNot_upload_success"
        const val MATCH_OR_NOT_SAVE_CLICK = "matchOrNot_save_click"
        const val MATCH_OR_NOT_SAVE_SUCCESS = "matchOrNot_save_success"


        /**
         * open app event
         */

        const val OPEN_APP_ADVERTISEMENT_AT_X_TIME: String = "at_x_time"

        /**
         * These three end in a %s specifier and work as String.format patterns.
         * String.format(OPEN_APP_ADVERTISEMENT_SHOW, 2) gives "open_app_advertisement_show_2".
         * Used unformatted, the text keeps a literal "%s". Formatted with no argument,
         * java.util.Formatter throws MissingFormatArgumentException.
         */
        const val OPEN_APP_ADVERTISEMENT_SKIP: String = "open_app_advertisement_skip_%s"
        const val OPEN_APP_ADVERTISEMENT_SHOW: String = "open_app_advertisement_show_%s"
        const val OPEN_APP_ADVERTISEMENT_CLICK: String = "open_app_advertisement_click_%s"
        /**
         * These two contain no percent sign, so they are complete as written, and String.format
         * returns them unchanged.
         */
        const val OPEN_APP_ADVERTISEMENT_FIRST_SKIP: String = "open_app_advertisement_first_skip"
        const val OPEN_APP_ADVERTISEMENT_FIRST_CLICK: String = "open_app_advertisement_first_click"


        /*badge start*/
        const val GET_PRIDE_MONTH_TAG = "Rainbow_Badge_Claims"
        const val GET_PRIDE_MONTH_TAG_PAGE_SHOW = "Rainbow_Badge_Claims"

        const val PAY_PAYMENTPAGE_PREVIOUS_POPUP_CAR = "PAY_PaymentPage_Previous_Popup_Car"

        // push notification click
        const val PUSH_PHOTO_COMMENT_CLICK = "Push_Photo_Comment_Click"
        const val PUSH_PHOTO_LIKE_CLICK = "Push_Photo_Like_Click"
        const val PUSH_PROFILE_TIPS_CLICK = "Push_ProfileTips_Click" // push 引导action点击上报
        const val PUSH_BLOG_COMMENT_CLICK = "Push_Blog_Comment_Click"
        const val PUSH_BLOG_LIKE_CLICK = "Push_Blog_Like_Click"
        const val PUSH_BLOG_REPLY_CLICK = "Push_Blog_Reply_Click"
        const val PUSH_PET_ALBUM_UPDATE_CLICK = "Push_Pet_Album_Update_Click"

        /**
         * The explicit ": String" here, and on the open-app entries above, is the type Kotlin
         * would infer anyway, so it changes nothing. All five values start with
         * "RateUs_PopUp_Android_".
         */
        const val RATE_US_POPUP_ANDROID_VIEW: String = "RateUs_PopUp_Android_View"
        const val RATE_US_POPUP_ANDROID_REVIEW_CLICK: String = "RateUs_PopUp_Android_Review_Click"
        const val RATE_US_POPUP_ANDROID_FEEDBACK_CLICK: String =
            "RateUs_PopUp_Android_Feedback_Click"
        const val RATE_US_POPUP_ANDROID_NOT_NOW_CLICK: String =
            "RateUs_PopUp_Android_NotNow_Click"

        const val RATE_US_POPUP_ANDROID_FEEDBACK_SUCCESS: String =
            "RateUs_PopUp_Android_Feedback_Success"

        // 小绿点push 数据上报
        const val APPS_FLYER_NOTIFICATION_TID_CHANGE = "APPS_FLYER_NOTIFICATION_TID_CHANGE"

        // 自定义心动 press
        const val SETTING_CUSTOM_WINK_CLICK = "customized_winks_setting_click_entrance_android"
        /**
         * UPGRADE_OPEN_FROM_CUSTOM_WINK_PAGE equals its identifier. UPGRADE_OPEN_FROM_CUSTOM_WINK
         * is "customized_winks", which is the start of SETTING_CUSTOM_WINK_CLICK's
         * "customized_winks_setting_click_entrance_android", so startsWith on it matches both.
         */
        const val UPGRADE_OPEN_FROM_CUSTOM_WINK_PAGE = "UPGRADE_OPEN_FROM_CUSTOM_WINK_PAGE"
        const val UPGRADE_OPEN_FROM_CUSTOM_WINK = "customized_winks"


        /**
         * Both values end in "_Page_Scroll", as do VIDEOS_PAGE_SCROLL and MOMENT_PAGE_SCROLL. A
         * test on endsWith("_Page_Scroll") finds all four.
         */
        const val BLOG_PAGE_SCROLL: String = "Blogs_Page_Scroll"
        const val EVENT_PAGE_SCROLL: String = "Events_Page_Scroll"


        // 设置页面的跳转识别key
        const val SETTINGS_UPGRADE = "Settings_Upgrade"


        // delete account page
        const val SETTINGS_DELETE_ACCOUNT_PAGE_VIEW = "Settings_Delete_Account_Page_View"
        const val SETTINGS_LEAVING_REASON_CHOOSE = "Settings_Leaving_Reason_Choose"

        // Message_Audio 播放事件
        const val MESSAGE_AUDIO = "Message_Audio"

        const val SETTING_LEAVING_BUTTON_NAME = "Button_Name"

        /**
         * These three identifiers equal their values, and the doubled space after const val is
         * only whitespace. The show and button-click values share "Spark_FeedbackBonus_Popup_",
         * while the exit value does not.
         */
        const val  Spark_FeedbackBonus_Popup_Show = "Spark_FeedbackBonus_Popup_Show"
        const val  Spark_FeedbackBonus_Popup_ButtonClick = "Spark_FeedbackBonus_Popup_ButtonClick"
        const val  Spark_FeedbackBonus_ExitPop_Click = "Spark_FeedbackBonus_ExitPop_Click"

        // boost打点
        const val MY_MY_BOOST_PAGE_VIEW = "My_My_Boost_Page_View"
        const val BOOST_USE_BOOST_BUTTON = "My_My_Boost_Use_Touch"
        const val BOOST_LIST_PAGE_VIEW = "Boost_list_page_view"
        const val BOOST_RESULT_SHOW = "Boost_Result_Show"
        const val Boost_Result_Confirm = "Boost_Result_Confirm"
        const val BOOST_USE_SUCCESSFUL_GOT_IT = "Boost_use_successful_got_it"
        const val CONTACT_BOOST = "Contact_Boost"


        /**
         * LIKES_ME_CARD_LEARN_MORE's "Likes_Me_Card" shares "Likes_Me_" with LIKES_ME_BUTTON.
         * Because of case, it does not match the "Likes_me_Card" inside
         * CONTACTS_LIKES_ME_CARD_TOUCH.
         */
        const val LIKES_ME_CARD_LEARN_MORE = "Likes_Me_Card"
        const val SPARK_UNLOCK_ROUND = "Spark_Unlock_Round"
        const val SPARK_UNLOCK_PAGE_VIEW = "Spark_Unlock_Page_View"
        const val CONTACTS_GET_BOOST_PAGE_VIEW = "Contacts_Get_boost_Page_View"
        const val CONTACTS_GET_BOOST_TOUCH = "Contacts_Get_boost_Touch"
        /**
         * Most TEAM_CHANNEL_ values end in "_From_TeamXXChat" and share that suffix.
         * TEAM_CHANNEL_PUSH_CLICK does not; it equals PUSH_PROFILE_TIPS_CLICK's value instead.
         */
        const val TEAM_CHANNEL_PRIVILEDGE = "Privilege_Page_View_From_TeamXXChat"
        const val TEAM_CHANNEL_SURVEY = "TEAM_CHANNEL_SURVEY_From_TeamXXChat"
        const val TEAM_CHANNEL_EDIT_PROFILE = "Edit_Profile_Page_View_From_TeamXXChat"  // 渠道1 打开编辑页面
        const val TEAM_CHANNEL_UPGRADE = "Upgrade_Page_View_From_TeamXXChat"            // 渠道2 打开更新页面
        const val TEAM_CHANNEL_PUSH_CLICK = "Push_ProfileTips_Click"                    // push点击
        const val TEAM_CHANNEL_UPGRADE_SUCCESS = "PAY_Success_From_TeamXXChat"          // 更新成功


        /**
         * "MY_Privilege_Upgrade_Now" starts with an upper-case "MY_", so it does not share the
         * "My_Privilege_" prefix of the privilege values above.
         */
        const val MY_PRIVILEGE_UPGRADE_NOW = "MY_Privilege_Upgrade_Now"
        const val UPGRADE_ABANDON_MESSAGE_PAGE_SHOW = "Upgrade_Abandon_Message_Page_Show"

        const val CHAT_ICE_TOUCH = "Chat_ice_Touch"
        const val CHAT_ICE_CONTENT_TOUCH = "Chat_ice_Content_Touch"
        const val CHAT_ICE_VIEW = "Chat_ice_View"
        /**
         * There is no space after the colon, so appending "Hi" gives "Content:Hi".
         */
        const val CHAT_ICE_CONTENT_KEY = "Content:" // 后面加上内容

        /**
         * The GIF values share the lower-case prefix "message_GIF_emoji_". The chat-room emoji
         * values after them share "Chatroom_Emoji_" with the CHATROOM_EMOJI_SENT values, so a
         * startsWith("Chatroom_Emoji_") filter takes in both sets.
         */
        const val MESSAGE_GIF_EMOJI_CLICK_TO_SEND = "message_GIF_emoji_click_to_send"
        const val MESSAGE_GIF_EMOJI_BUTTON_CLICK = "message_GIF_emoji_button_click"
        const val MESSAGE_GIF_EMOJI_PAYMENT = "message_GIF_emoji_payment"
        const val CHAT_ROOM_MESSAGE_EMOJI_WINK_CLICK = "Chatroom_Emoji_Wink_Click" // 眨眼亲亲
        const val CHAT_ROOM_MESSAGE_EMOJI_BELITTLE_CLICK = "Chatroom_Emoji_Belittle_Click" // 鄙视生气
        const val CHAT_ROOM_MESSAGE_EMOJI_AGREE_CLICK = "Chatroom_Emoji_Agree_Click" // 点赞顶
        const val CHAT_ROOM_MESSAGE_EMOJI_HEART_CLICK = "Chatroom_Emoji_Heart_Click" // 爱心

        /**
         * Both values are upper case and end in "_REPLY_CLICK". Neither is a prefix of the other,
         * so each can be matched with startsWith.
         */
        const val MESSAGE_CHAT_ROOM_REPLY_CLICK = "MESSAGE_CHAT_ROOM_REPLY_CLICK"
        const val MESSAGE_REPLY_CLICK = "MESSAGE_REPLY_CLICK"

        // 聊天界面置顶
        const val MESSAGE_PIN_TOP = "Message_PIN_TOP"
        const val MESSAGE_UNPIN = "Message_UNPIN"

        /**
         * Both values share "Chat_AIreplay_". "Chat_AIreplay_Click" is not a prefix of
         * "Chat_AIreplay_Content_Click", because "Content" comes before "_Click".
         */
        const val CHAT_AI_REPLAY_CONTENT_CLICK = "Chat_AIreplay_Content_Click"
        const val CHAT_AI_REPLAY_CLICK = "Chat_AIreplay_Click"

        const val MESSAGE_SEND = "Message_Send"
        // 重选订阅窗口打点
        const val RESELECT_WINDOW_SAVE_VIEW = "Reselect_Window_Save_View"
        const val RESELECT_WINDOW_VIEW = "Reselect_Window_View"
        const val REGISTER_LOGIN_PAGE = "Login_Page"

        /**
         * These values are "UserProfile_" plus an album word plus "_Album_View". "UserProfile_" is
         * written as one camel-case word, so it is not the same as the "User_Profile_" prefix.
         */
        const val USERPROFILE_PET_ALBUM_VIEW = "UserProfile_Pet_Album_View"
        const val USERPROFILE_CUSTOM_ALBUM_VIEW = "UserProfile_Custom_Album_View"
        const val USERPROFILE_LUXURY_ALBUM_VIEW = "UserProfile_Luxuries_Album_View"
        const val USERPROFILE_PRIVATE_ALBUM_VIEW = "UserProfile_Private_Album_View"
        const val USERPROFILE_PUBLIC_ALBUM_VIEW = "UserProfile_Public_Album_View"

        // 布局打点事件
        const val USER_PROFILE_PHOTO_FILTER = "User_Profile_Photo_Filter"
        const val PHOTO_FILTER_TYPE = "Photo_Filter_Type"

        // 宠物打点
        const val PET_FEED_PAGE_VIEW = "PetPhotos_Feed_Page_View"
        const val PET_FEED_PAGE_TO_ALBUM = "PetAlbum_Page_View_From_Feed"
        const val PET_FEED_BUTTON_EVENT = "PetPhotos_Feed_Page_Buttons_Clicks"
        const val PET_PHOTO_UPLOAD_SUCCESS = "PetAlbum_Pet_Photo_Upload_Success" //照片上传成功参与Petalbum

        // 证书调整打点
        const val ME_UPGRADE_PREMIUM = "Me_Upgrade_Premium"
        const val UPGRADE_AFTER_VERIFIED = "Upgrade_After_Verified"

        // certified 证书调整打点
        const val DISCOVER_CERTIFIED_UPLOAD_PHOTO = "Discover_Certified_Upload_Photo"

        // edit profile 点击
        const val EDIT_OCCUPATION_UPGRADE_SUCCESS  = "Edit_Profile_Change_Occupation"
        const val EDIT_PROFILE_CHARITY_CLICK = "Edit_Profile_Charity_Click"

        /**
         * The two values share "Change_First_Livein_From_" and differ only in which place word
         * comes first after it.
         */
        const val CHANGE_FIRST_LIVEIN_FROM_AFRICA_TO_OTHER = "Change_First_Livein_From_Africa_to_Other"
        const val CHANGE_FIRST_LIVEIN_FROM_OTHER_TO_AFRICA = "Change_First_Livein_From_Other_to_Africa"

        // Blogs_Comment_Click 事件上报
        const val BLOGS_COMMENT_CLICK =  "Blogs_Comment_Click"
        const val BLOGS_LIKE_CLICK =  "Blogs_Like_Click"

        const val UPGRADE_PREMIUM_WINK_SEND_CLICK = "upgrade_premium_wink_send_click" //进入订阅页面发送特效心动
        const val UPGRADE_PREMIUM_WINK_TIP_CLICK = "upgrade_premium_wink_TIP_click"
        const val PREMIUM_WINK_LIST_TAB_CLICK = "premium_wink_list_tab_click" //收到的特效心动tab点击
        const val PREMIUM_WINK_LIST_ITEM_CLICK = "premium_wink_list_item_click" //收到的特效心动itemview点击
        /**
         * PREMIUM_WINK_CHAT_LOTTIE_PLAY's "premium_wink_chat_page_click_lottie_play" and
         * PREMIUM_WINK_LIST_LOTTIE_PLAY's "premium_wink_lottie_play" share "premium_wink_" and
         * both end in "lottie_play".
         */
        const val PREMIUM_WINK_CHAT_LOTTIE_PLAY = "premium_wink_chat_page_click_lottie_play"
        const val PREMIUM_WINK_LIST_LOTTIE_PLAY = "premium_wink_lottie_play"


        /**
         * "Flame_Likes_" and "Flame_Dislikes_" do not overlap by prefix. Every value starting with
         * "Flame_" also includes DISCOVER_SPARK_VIEW's "Flame_Page_View".
         */
        const val FLAME_LIKES_CLICK = "Flame_Likes_Click" //flame page like click
        const val FLAME_LIKES_SLIDE = "Flame_Likes_Slide" //flame page like slide event
        const val FLAME_DISLIKES_CLICK = "Flame_Dislikes_Click" //flame page dislike event
        const val FLAME_DISLIKES_SLIDE = "Flame_Dislikes_Slide" //flame page dislike slide event
        /**
         * These values are "Spark_Likes_Me_" or "Spark_My_Likes_" plus an action. The Contacts
         * likes-me values are the same pattern behind "Contacts_Likes_Me_".
         */
        const val SPARK_LIKES_ME_DISLIKE = "Spark_Likes_Me_Dislike" //liked me page dislike event
        const val SPARK_LIKES_ME_LIKE = "Spark_Likes_Me_Like" //liked me page like event
        const val SPARK_LIKES_ME_PAGE_VIEW = "Spark_Likes_Me_Page_View" //liked me page view event
        const val SPARK_MY_LIKES_PAGE_VIEW = "Spark_My_Likes_Page_View" //my likes page view event
        const val SPARK_MY_LIKES_WINK = "Spark_My_Likes_Wink" //my likes page sent wink event
        const val SPARK_MY_LIKES_MESSAGE = "Spark_My_Likes_Message" //my likes page sent message event

        // 新手引导点击
        const val BEGINNER_SCROLL_DOWN = "Beginner_guide_Decline_Touch"
        const val BEGINNER_CHAT = "Beginner_guide_Message_Touch"
        const val BEGINNER_LIKED_ME = "Beginner_guide_My_Like_Touch"
        const val BEGINNER_LIKE_CLICK = "Beginner_guide_Spark_Like"
        const val BEGINNER_DISLIKE_CLICK = "Beginner_guide_Spark_Dislike"
        const val BEGINNER_BROWSE = "Beginner_guide_Browse_Touch"

        /**
         * The value repeats "Edit_Profile_My_" twice. It still starts with "Edit_Profile_", so
         * prefix filters include it, while exact matches need the full text.
         */
        const val EDIT_PROFILE_MY_PERSONALITY = "Edit_Profile_My_Edit_Profile_My_personality"

        // Verify Pop 点击结果统计
        const val Verify_Pop_View = "Verify_Pop_View"
        const val Verify_Pop_Verify_Touch = "Verify_Pop_Verify_Touch"
        const val Verify_Pop_Verify_Result = "Verify_Pop_Verify_Result"
        const val Verify_Pop_Submit_Success = "Verify_Pop_Submit_Success"


        /**
         * The Bi and Mi sets are parallel, differing only in "AppCenter_Bi_" and "AppCenter_Mi_".
         * "AppCenter_Bi_" shares no prefix with the "Bi_Tendency_" values.
         */
        const val BILLIONAIRE_TEST_OPEN = "AppCenter_Bi_OpenButton_Click"
        const val BILLIONAIRE_TEST_ADD = "AppCenter_Bi_AddButton_Click"
        const val BILLIONAIRE_TEST_FINISH = "AppCenter_Bi_SeeResultsButton_Click"
        const val BILLIONAIRE_TEST_RETAKE = "AppCenter_Bi_Retake_Click"

        const val MILLIONAIRE_TEST_OPEN = "AppCenter_Mi_OpenButton_Click"
        const val MILLIONAIRE_TEST_ADD = "AppCenter_Mi_AddButton_Click"
        const val MILLIONAIRE_TEST_FINISH = "AppCenter_Mi_SeeResultsButton_Click"
        const val MILLIONAIRE_TEST_RETAKE = "AppCenter_Mi_Retake_Click"

        // 跟进目标统计
        const val EXPIRING_ME_BANNER_CLICK = "Expiring_Me_Banner_Click"
        const val EXPIRING_BROWSE_BANNER_CLICK = "Expiring_Browse_Banner_Click"
        const val EXPIRING_SETTINGS_BANNER_CLICK = "Expiring_Settings_Banner_Click"
        const val EXPIRING_PUSH_MESSAGE_CLICK = "Expiring_Push_Message_Click"

        /**
         * Where the identifiers have an underscore between the two numbers, the values have a
         * hyphen. For example, ChristmasCard_22_24_Click_Close holds
         * "ChristmasCard_22-24_Click_Close". This set pairs "Finished1" with "Finished2", and
         * neither is a prefix of the other.
         */
        const val ChristmasCard_22_24_Click_Close = "ChristmasCard_22-24_Click_Close"
        const val ChristmasCard_22_24_Click_Finished1 = "ChristmasCard_22-24_Click_Finished1"
        const val ChristmasCard_22_24_Click_Finished2 = "ChristmasCard_22-24_Click_Finished2"
        const val ChristmasCard_22_24_Click_Unfinished = "ChristmasCard_22-24_Click_Unfinished"
        const val ChristmasCard_25_Click_Close = "ChristmasCard_25_Click_Close"
        /**
         * In this set the first finished value has no digit, so ChristmasCard_25_Click_Finished is
         * a prefix of ChristmasCard_25_Click_Finished2's value. A startsWith test on it matches
         * both; use equals to keep them apart.
         */
        const val ChristmasCard_25_Click_Finished = "ChristmasCard_25_Click_Finished"
        const val ChristmasCard_25_Click_Finished2 = "ChristmasCard_25_Click_Finished2"
        const val ChristmasCard_25_Click_Unfinished = "ChristmasCard_25_Click_Unfinished"
    }
}
