/*
 * Groups string constants into nested objects, one per destination. Each object holds a PATH
 * string shaped as a slash-led group and name, and most also hold argument key names or fixed
 * argument values. Nothing here runs. A key matches only when the side that writes it and the side
 * that reads it use the same string, so reading both through these constants keeps them in step.
 * Every member is a const val, so its value is inlined into each caller at compile time, and
 * changing one means rebuilding every module that reads it.
 */
package com.ralrofen.common.router

object CompUser {

    object UserMeTab{
        const val PATH = "/user/meTab"
        const val EDIT_USER_DATA_KEY = "edit_user_data_key"
    }

    object FunQuestion {
        const val PATH = "/user/funQuestion"
        /**
         * Values need not match their names: this one drops the "edit_" prefix. When tracing where
         * a key is read, search by its string value.
         */
        const val EDIT_QUESTION_DATA_KEY = "question_data_key"

        const val HAS_QUESTION = "HAS_QUESTION"
    }

    object BookMark {
        const val PATH = "/user/bookMark"
    }

    object ConsultAdvisor {
        const val PATH = "/user/consultAdvisor"
    }

    object Certified {
        const val PATH = "/user/certified"
    }

    object PrideMonth {
        const val PATH = "/user/pride/month"
        /**
         * KEY_OPEN_FROM is the key. The two constants below are values placed under it, and each
         * value is its own name written as text.
         */
        const val KEY_OPEN_FROM = "KEY_OPEN_FROM"
        const val KEY_OPEN_FROM_PROFILE = "KEY_OPEN_FROM_PROFILE"
        const val KEY_OPEN_FROM_MAIN = "KEY_OPEN_FROM_MAIN"
    }

    /**
     * Each key in this object has a distinct string, so any number of them can travel together in
     * one set of arguments without overwriting each other. A new key needs a string not already
     * used here.
     */
    object EditProfile {
        const val PATH = "/user/editProfile"
        const val KEY_MY_BASICS = "my_basics"
        const val KEY_MY_PERSONALITY = "my_personality"
        const val KEY_INFO = "my_info"
        const val KEY_TAB_EDIT = "key_tab_edit"
        const val KEY_MY_CUSTOMIZED_TAGS = "customized_tags"
        const val KEY_CHOOSE_INCOME = "choose_income"
        const val KEY_CHOOSE_MORE_INFO = "choose_more_info"
        const val KEY_CHOOSE_MUSIC = "key_choose_music"
        const val KEY_CHOOSE_QUESTION = "choose_question"
        const val KEY_CHOOSE_QUOTE = "choose_quote"
        const val KEY_CHOOSE_BUSINESS = "choose_business"
        const val KEY_CHOOSE_HELP_CENTER = "chosse_help_center"
        const val KEY_CHOOSE_FIRST_DATE_IDEAS = "choose_first_date_ideas"
        const val KEY_CHOOSE_JOKES = "choose_jokes"
        const val KEY_CHOOSE_SHAPE = "choose_shape"
        const val KEY_CHOOSE_CONDITION = "choose_condition"
        const val KEY_ALLOW_DIRECT_BACK = "allow_direct_back"
    }

    object FunQuestion2 {
        const val PATH = "/user/funQuestion2"
    }

    object VerifyEmail {
        const val PATH = "/user/verifyEmail"
        const val NEED_SEND_CODE = "need_send_code"
        const val IS_FROM_REGISTER = "is_from_register"
    }

    object EditProfileContent {
        const val PATH = "/user/editProfileContent"
    }

    object PhotoFilter {
        const val PATH = "/user/photoFilter"
        const val KEY_IMAGE_ATTACH_ID = "attachId"
        const val KEY_IMAGE_CAPTION = "caption"
        const val KEY_PHOTO_PATH = "photoPath"
    }

    object ShareStory {
        const val PATH = "/user/shareYourStory"
    }

    object VerifyTakePhoto {
        const val PATH = "/user/verifyTakePhoto"
        const val VERIFY_PHOTO_GUIDE_URL = "guideUrl"
        const val VERIFY_PHOTO_VERTICAL_GUIDE_URL = "vertical_guideUrl"
    }

    object VerifyBySelfie {
        const val PATH = "/user/verifyBySelfie"
        const val USER_ID = "user_id"
        const val VERIFY_KEY = "verify_key"
        const val CAMERA_RESULT = "camera_result"
        const val GESTURE_PIC = "gesture_pic"
        const val GESTURE_VERTICAL_PIC = "gesture_vertical_pic"
    }

    object VerifyId{
        const val PATH = "/user/verifyId"
        /**
         * PATH and HANDHELD_PATH are separate destinations that share this object's keys. USER_ID
         * and the flags below are the same strings whichever path is opened.
         */
        const val HANDHELD_PATH = "/user/verifyHandheldId"
        /**
         * Same text as VerifyBySelfie.USER_ID and AnsweredPreview.KEY_USER_ID. A value written
         * with one of these constants is found when read with another, but only while all of them
         * stay "user_id".
         */
        const val USER_ID = "user_id"
        const val NEED_HIDDEN_VERIFY_ID = "NEED_HIDDEN_VERIFY_ID"//需要将验证id显示改成隐藏
        const val NEED_HOLD_ID = "needHoldId"
    }

    object VerifyIncome {
        const val PATH = "/user/verifyIncome"
    }

    object VerifyIdByLiveness{
        const val PATH = "/user/verifyIdByLiveness"
        const val LIVENSEE_RESULT_CODE = "livenessResultCode"
        const val LIVENSEE_RESULT_DESC = "livenessResultDesc"
        const val LIVENSEE_RESULT_ERROR_PIC = "livenessResultErrorPic"
        const val VERIFY_IS_FROM_SIGN_IN = "VERIFY_IS_FROM_SIGN_IN"
    }

    /**
     * VerifyVideoUpload, VerifyVideoPreView and VerifyVideoCompared each define "videoPath",
     * "duration" and "uri". For example, arguments filled with
     * VerifyVideoUpload.FROM_VERIFY_VIDEO_URI are read correctly through
     * VerifyVideoCompared.FROM_VERIFY_VIDEO_URI, as long as the three copies stay equal.
     */
    object VerifyVideoUpload {
        const val PATH = "/user/VerifyVideoUpload"
        const val FROM_VERIFY_VIDEO_PATH = "videoPath"
        const val FROM_VERIFY_VIDEO_DURATION = "duration"
        const val FROM_VERIFY_VIDEO_URI = "uri"
        /**
         * Same "open_from" text as VerifyIdByRecord.OPEN_FROM.
         */
        const val OPEN_FROM = "open_from"
    }

    object VerifyVideoPreView {
        const val PATH = "/user/VerifyVideoPreView"
        const val FROM_VERIFY_VIDEO_PATH = "videoPath"
        const val FROM_VERIFY_VIDEO_DURATION = "duration"
        const val FROM_VERIFY_VIDEO_URI = "uri"
    }

    object VerifyVideoCompared {
        const val PATH = "/user/VerifyVideoCompared"
        const val FROM_VERIFY_VIDEO_PATH = "videoPath"
        const val FROM_VERIFY_VIDEO_DURATION = "duration"
        const val FROM_VERIFY_VIDEO_URI = "uri"
    }

    object VerifyIdByRecordGuide {
        const val PATH = "/user/verifyIdByRecordGuide"
        const val IS_SHOW_REJECT_DIALOG = "is_show_reject_dialog"
    }

    object VerifyIdByRecord {
        const val PATH = "/user/verifyIdByRecord"
        const val OPEN_FROM = "open_from"
        /**
         * This and FROM_VERIFY_VERIFICATION are values passed under OPEN_FROM, not keys. Their
         * text differs from their names: "Verify pop" contains a space, and
         * FROM_VERIFY_VERIFICATION is just "ME". Compare against the constants, never against the
         * names.
         */
        const val FROM_VERIFY_DIALOG = "Verify pop"
        const val FROM_VERIFY_VERIFICATION = "ME"
    }

    object VerifyIdPreview {
        const val PATH = "/user/verifyIdPreview"
    }

    object Verifications {
        const val PATH = "/user/verifications"
        /**
         * Holds only a key. The quality-single screens have their own paths in QualitySingle and
         * DownloadCertificate.QUALITY_SINGLE_PATH.
         */
        const val KEY_QUALITY_SINGLE = "key_quality_single"
    }

    object EditMyFirstDateIdea {
        const val PATH = "/user/editMyFirstDateIdea"
    }

    object EditHobbies {
        const val PATH = "/user/edit_hobbies"
    }

    object EditMyHelpCenter {
        const val PATH = "/user/editMyHelpCenter"
        const val HELP_CENTER_CONTENT = "HELP_CENTER_CONTENT"
    }

    object EditMyVolunteerWork {
        const val PATH = "/user/editMyVolunteerWork"
        const val VOLUNTEER_PHOTO_LIST = "VOLUNTEER_PHOTO_LIST"
        const val VOLUNTEER_CONTENT = "VOLUNTEER_CONTENT"
    }

    object Coins {
        const val PATH = "/user/coins"
        const val UPGRADE_BANNER_LIST = "UPGRADE_BANNER_LIST"
    }

    object EditMyPreference {
        const val PATH = "/user/editMyPreference"
    }

    object CameraPhotoPreview {
        const val PATH = "/user/cameraPhotoPreview"
    }

    object CompleteInfo {
        /**
         * Paths are compared as exact, case-sensitive strings, so this capitalised "CompleteInfo"
         * must be matched exactly. The same applies to "AuthorityForNotGold" and the
         * "VerifyVideo..." paths.
         */
        const val PATH = "/user/CompleteInfo"
        const val KEY_FROM_REGISTER = "key_from_register"
    }

    object ProfileCompletion {
        const val PATH = "/user/profileCompletion"
    }

    object ChangeUsername {
        /**
         * The path ends in "changeUser", not in the object's name.
         */
        const val PATH = "/user/changeUser"
        const val EDIT_CURRENT_USERNAME = "EDIT_CURRENT_USERNAME"
    }


    object Authority {
        const val PATH = "/user/authority"
        const val SHOW_GOLD_PARAM = "SHOW_GOLD_PARAM"

        /**
         * Lower-case "key_open_from", while PrideMonth.KEY_OPEN_FROM is upper-case
         * "KEY_OPEN_FROM". These are two different keys despite the shared constant name.
         */
        const val KEY_OPEN_FROM = "key_open_from"
    }


    object AuthorityForNotGold {
        const val PATH = "/user/AuthorityForNotGold"
    }

    object RequestPublicPhoto {
        const val PATH = "/user/RequestPublicPhoto"
    }


    /**
     * Three paths and no keys. The question and result destinations are separate strings that do
     * not extend PATH.
     */
    object BisexualTendency{
        const val PATH = "/user/BisexualTendency"
        const val PATH_QUESTION = "/user/BisexualTendencyQuestion"
        const val PATH_RESULT = "/user/BisexualTendencyResult"

    }

    object ManagePhotoAccess {
        const val PATH = "/user/ManagePhotoAccess"
        const val REQUEST_PHOTO_TYPE = "requestType"
        const val ACCESS_PRIVATE = "access_private"

    }

    object EditFunQuestion {
        const val PATH = "/user/editFunQuestion"
    }

    object QuestionCategories {
        const val PATH = "/user/question_categories"
    }

    object QuestionList {
        const val PATH = "/user/question_list"
        const val CATEGORIES_ID = "categories_id"
    }

    object EditBasicInfo {
        const val PATH = "/user/editInfo"
    }

    object FavoriteThing {
        const val PATH = "/user/favoriteThing"
    }


    object UserProfile {
        /**
         * These paths sit under the "/profile" group, not "/user". PATH_FRAGMENT extends PATH with
         * "/fragment", but it is its own string, so opening one never matches the other.
         */
        const val PATH = "/profile/userProfile"
        const val PATH_FRAGMENT = "/profile/userProfile/fragment"
        const val PROFILE_USER_ID = "profile_user_id"
        /**
         * "Page_from" is the key. The 29 constants from PREVIEW through SHOW_OFF_YOUR_PICS are
         * values for it, and all 29 are distinct. Matching is case-sensitive, so
         * "Message_chat_room" and "Message_Chat" differ in case and are distinct values.
         * PAGE_FROM_SHOW_OFF_YOUR_PICS is the only one whose value repeats its constant name.
         */
        const val PAGE_FROM = "Page_from"
        const val PAGE_FROM_PREVIEW = "Preview"
        const val PAGE_FROM_BROWSE = "Browse"
        const val PAGE_FROM_MOMENTS = "Moments"
        const val PAGE_FROM_MATCHES = "Matches"
        const val PAGE_FROM_SPARK = "Spark"
        const val PAGE_FROM_REVERSE_MATCH = "Reverse_Match"
        const val PAGE_FROM_MESSAGE = "Message"
        const val PAGE_FROM_MESSAGE_CHAT = "Message_Chat"
        const val PAGE_FROM_MESSAGE_ALBUM = "Message_Album"
        const val PAGE_FROM_MESSAGE_CHAT_ROOM = "Message_chat_room"
        const val PAGE_FROM_BOOST_LIST = "Boost_list"
        const val PAGE_FROM_BOOST_TOP = "Boost_top"
        const val PAGE_FROM_CERTIFIED = "Certified"
        const val PAGE_FROM_PROFILE_COMMENT = "Profile_Comment"
        const val PAGE_FROM_LIKES_ME = "Likes_Me"
        const val PAGE_FROM_PRIVATE_ALBUM_REQUESTS_LIST = "Private_album_requests_list"
        const val PAGE_FROM_SPENT_RECORD = "Spent_Record"
        const val PAGE_FROM_MY_LIKES = "My_Likes"
        const val PAGE_FROM_VIEWED_ME = "Viewed_Me"
        const val PAGE_FROM_PREMIUM = "Premium_Member_List"
        const val PAGE_FROM_BLOG = "blog"
        const val PAGE_FROM_INSPIRATIONAL_STORY = "inspirational_story"
        const val PAGE_FROM_APP_CENTER_REVIEW = "app_center_review"
        const val PAGE_FROM_BISEXUAL = "bisexual"
        const val PAGE_FROM_VALUABLE_IDEA = "valuable_idea"
        const val PAGE_FROM_COMPANION_COMMENT = "companion_comment"
        const val PAGE_FROM_LGBT_DIALOG = "Lgbt_month_dialog"
        const val PAGE_FROM_BOTTLE = "bottle"
        const val PAGE_FROM_SHOW_OFF_YOUR_PICS = "PAGE_FROM_SHOW_OFF_YOUR_PICS"




        /**
         * PROFILE_LIST_USER_ENTITY and PARAM_LIST_USER_ENTITY are different strings
         * ("profile_list_user_entity" and "PARAM_LIST_USER_ENTITY"). One is not an alias for the
         * other, so writer and reader must pick the same one.
         */
        const val PROFILE_LIST_USER_ENTITY = "profile_list_user_entity"
        const val PARAM_LIST_USER_ENTITY = "PARAM_LIST_USER_ENTITY"
        const val PROFILE_IN_LIST_INDEX = "profile_in_list_index"
        const val SHOW_RATE_US = "showRateUs"
        const val SHOW_GO_SEARCH = "showGoSearch"
        const val HELP_CENTER_ENTITY = "Help_center_entity"
        const val CAREER_ITEM_MODEL = "career_item_model"
        const val JUMP_TO_ALBUM = "jumpToAlbum"
        const val FRAGMENT_HEIGHT = "fragment_height"
    }

    object Answered {
        const val PATH = "/user/answered"
        const val IS_SECOND_EDITION = "is_second_edition"
    }

    object AnsweredPreview {
        const val PATH = "/user/answeredPreview"
        /**
         * Same "user_id" text as the verification objects' USER_ID. KEY_USER_AVATAR, though, is
         * specific to this object.
         */
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_AVATAR = "answered_avatar"
    }

    object SpecificQuestions {
        const val PATH = "/user/specificQuestions"
        /**
         * "profId" differs from the "key_profile_id" used by ProfileComment and PhotoComment. A
         * profile id written under one of these keys is not found under the other.
         */
        const val KEY_PROFILE_ID = "profId"
        const val KEY_SHOW_ADD_COMMENT = "show_add_comment"
        const val KEY_SHOW_ADD_BUTTON = "show_add_button"
    }

    object ProfileComment {
        const val PATH = "/user/profileComment"
        /**
         * Shares "key_profile_id" and "key_from_preview" with PhotoComment.KEY_PROFILE_ID and
         * PhotoComment.KEY_FROM_PREVIEW, so these values can be passed on unchanged between the
         * two destinations.
         */
        const val KEY_PROFILE_ID = "key_profile_id"
        const val KEY_PROFILE_NAME = "key_profile_name"
        const val KEY_PROFILE_COMMENT_COUNT = "key_profile_comment_count"
        const val KEY_FROM_PREVIEW = "key_from_preview"
    }


    object CustomAlbum {
        const val PATH = "/user/customAlbum"
        const val KEY_CUSTOM_ALBUM_ENTITY = "keyCustomAlbumEntity"
    }

    object CustomVerifyIdPreview {
        const val PATH = "/user/customVerifyIdPreview"
    }

    object ManagePhoto {
        const val PATH = "/user/managePhoto"
    }

    object InstagramWebOauth{
        const val PATH = "/user/instagramWebOauth"
        const val KEY_SINGLE_PAGE_LIMIT = "key_single_page_limit"
    }

    object SpotifyMusic {
        const val PATH = "/user/spotifyMusic"
        const val KEY_IS_FORM_APP_CENTER = "isFormAppCenter"

    }

    object DownloadCertificate{
        const val PATH = "/user/downloadCertificate"
        /**
         * A second destination grouped with PATH. It takes no keys from this object.
         */
        const val QUALITY_SINGLE_PATH = "/user/downloadQualitySingleCertificate"
    }

    object QualitySingle{
        const val PATH = "/user/verifyQualitySingle"
    }

    object BoostRecord {
        const val PATH = "/user/boostRecord"
        const val BOOST_RECORD_PROFILE_ID = "boost_record_profile_id"
        const val BOOST_RECORD_AVATAR = "boost_record_avatar"
        const val BOOST_RECORD_USER_NAME = "boost_record_user_name"
    }

    object PhotoComment {
        const val PATH = "/user/photoComment"
        /**
         * "user_entity" is distinct from UserProfile's "profile_list_user_entity", so each
         * destination reads its own entry.
         */
        const val PARAM_USER_ENTITY = "user_entity"
        const val KEY_PROFILE_ID = "key_profile_id"
        const val KEY_PHOTO = "key_photo"
        const val KEY_ATTACH_ID = "key_attach_id"
        const val KEY_FROM_PREVIEW = "key_from_preview"
    }


}
