/*
 * Collects constants for shared screens in nested objects, most pairing a slash-led PATH with the
 * key strings sent to or returned from that screen. AddPhoto and PhotoBrowser also carry Int codes
 * next to their string keys, and Report holds type codes without any PATH. Keys that share text
 * across objects address the same entry, so editing one value splits them apart.
 */
package com.ralrofen.common.router

object CompCommon {
    object ChooseLocationMap {
        const val PATH = "/common/chooseMap"
        /**
         * The key's text ends in _STR although the constant's name does not.
         */
        const val RESULT_CURRENT_LOCATION = "RESULT_CURRENT_LOCATION_STR"
    }
    object PlayVideo {
        const val PATH = "/common/playVideo"
        const val PARAM_VIDEO_ENTITY = "PARAM_VIDEO_ENTITY"
        /**
         * Same text as PhotoBrowser.PARAM_USER_ID, so both screens use one key name.
         */
        const val PARAM_USER_ID = "PARAM_USER_ID"
    }
    object PhotoBrowser {
        const val PATH = "/common/photoBrowser"
        const val PARAM_USER_ENTITY = "user_entity"
        const val PARAM_USER_ID = "PARAM_USER_ID"
        const val PARAM_PHOTOS = "photos"
        const val PARAM_INDEX = "index"
        const val OPEN_FROM = "OPEN_FROM"
        /**
         * Matching on OPEN_FROM compares against these exact strings, whose letter case varies
         * between them, so compare with the constants rather than typed text.
         */
        const val OPEN_FROM_CHAT = "OPEN_FROM_chat"
        const val OPEN_FROM_PROFILE = "open_form_profile"
        const val OPEN_FROM_MORE_INFO_EDIT = "open_from_more_info_edit"
        const val IS_CAN_COMMENT = "IS_CAN_COMMENT"
        const val IS_SHOW_REPORT = "IS_SHOW_REPORT"
        const val IS_TO_BACK_COMMENT = "IS_TO_BACK_COMMENT"
        const val CONTENT_ID = "content_id"
        const val ITEM_COMPANION_ID = "companionId"
        const val IS_SHOW_BLOCK = "IS_SHOW_BLOCK"
        const val IS_BLOCK_FINISH_PAGE = "IS_BLOCK_FINISH_PAGE"
        const val IS_CHAT_CUSTOM_STICKER = "IS_CHAT_CUSTOM_STICKER"
        const val IS_ANONYMOUS = "is_anonymous"
        /**
         * An Int rather than a key string, unlike the other PhotoBrowser members.
         */
        const val RESULT_CLICK_REQUEST_PRIVATE_ALBUM_ACCESS = 1
        const val IS_SHOW_TOP_NUM = "is_show_top_num"
        const val IS_PREVIEW = "is_preview"
    }
    object Gallery {
        const val PATH = "/common/gallery"
        const val MIN_IMAGE_WIDTH = "minImageWidth"
        const val MIN_IMAGE_HEIGHT = "minImageHeight"
        /**
         * MAX_SELECTED_SIZE, SHOW_BOTTOM_TIP and DES_SHOW share their text with the same-named
         * AddPhoto constants.
         */
        const val MAX_SELECTED_SIZE = "max_selected_size"
        const val SHOW_BOTTOM_TIP = "show_bottom_tip"
        const val SELECTED_ASSETS = "selected_assets"
        const val DES_SHOW = "text_show"
        const val REVIEW_SHOW = "review_show"
        const val OPEN_FROM_CHAT = "open_from_chat"
        const val SELECT_MIN_DURATION = "min_duration"
        const val SELECT_MAX_DURATION = "max_duration"
        const val SELECT_TYPE = "select_type"
        const val TRIMMABLE = "trimmable"
        const val GALLERY_TITLE = "gallery_title"
        const val USE_ID_CAMERA = "use_id_camera"
    }
    object Festival {
        const val PATH = "/common/festival"
        const val EVENT_ID = "event_id"
    }

    object AddCaption {
        const val PATH = "/common/addCaption"
        const val NEED_CAPTION = "needCaption"
    }

    object EditPhoto {
        const val PATH = "/common/editPhoto"
        const val NEED_CARTOON = "needCartoon"
    }

    object EditPhoto2 {
        const val PATH = "/common/editPhoto2"
        const val EDIT_PHOTO_PATHS = "edit_photo_paths"
        /**
         * Unlike EditPhoto, EditPhoto2 has no cartoon key; it takes the photo paths and a crop
         * ratio instead.
         */
        const val CROP_RATIO = "crop_ratio"
    }

    object AddPhoto {
        const val PATH = "/common/addPhoto"
        const val USER_ID = "user_id"
        const val PHOTO_TYPE = "photo_type"
        /**
         * The PHOTO_TYPE values are Int codes, and some coincide: PHOTO_TYPE_AVATAR and
         * PHOTO_UPLOAD_TYPE_INS are both 4, and PHOTO_TYPE_LUXURY and PHOTO_TYPE_VERIFY_INCOME are
         * both 5, so a check on the number alone cannot tell these pairs apart.
         */
        const val PHOTO_TYPE_AVATAR = 4
        const val PHOTO_TYPE_VERIFY = 3
        const val PHOTO_TYPE_LUXURY = 5
        const val PHOTO_TYPE_LUXURIES = 9
        /**
         * A key string amid the Int codes; AddPhoto mixes both kinds, so check a member's type
         * before using it.
         */
        const val SELECT_PHOTOS = "select_photos"
        const val PHOTO_TYPE_PUBLIC = 1
        const val PHOTO_TYPE_BLOG = 89
        const val PHOTO_TYPE_PRIVATE = 2
        const val PHOTO_TYPE_PET = 12
        const val PHOTO_TYPE_MOMENT = 25
        const val PHOTO_TYPE_VERIFY_INCOME = 5
        const val PHOTO_TYPE_VERIFY_RETRY = 200
        const val PHOTO_TYPE_PUBLIC_VERIFICATION = 700
        const val PHOTO_UPLOAD_TYPE_INS = 4
        const val PHOTO_TYPE_CONTEST = 40
        const val PHOTO_TYPE_CUSTOM = 15
        const val PHOTO_TYPE_EDIT_PUBLIC_PHOTO = 300
        const val DES_SHOW = "text_show"
        const val TITLE = "title"
        const val ADD_PHOTO_OPEN_FROM_KEY = "add_photo_open_from_key"

        // from spark page to add photo
        const val ADD_PHOTO_FROM_SPARK = "add_photo_from_spark_page"

        // from profile complete page to add photo
        const val ADD_PHOTO_FROM_PROFILE_COMPLETE = "add_photo_from_profile_complete"

        // the album to select
        const val CUSTOM_ALBUM_ID = "customAlbumId"
        const val PHOTO_TYPE_VALUABLE_IDEA = 900
        const val SUPPORT_CAMERA = "support_camera"
        const val SHOW_BOTTOM_TIP = "show_bottom_tip"
        const val SUPPORT_MUTABLE = "support_mutable"
        const val SUPPORT_EDIT = "support_edit"
        const val SUPPORT_PHOTO = "support_photo"
        const val IS_UPDATE_PHOTOS = "is_update_photo"
        /**
         * These codes from 400 to 1100 are distinct from one another and from every smaller code
         * above.
         */
        const val PHOTO_TYPE_REPORT = 500
        const val PHOTO_TYPE_SUSPEND_FEEDBACK = 600
        const val PHOTO_TYPE_MORE_STORY = 800
        const val PHOTO_TYPE_FEEDBACK = 400
        const val PHOTO_TYPE_REQUEST_PUBLIC_PHOTO = 1000
        const val PHOTO_TYPE_UPLOAD_MAIN_PHOTO = 1100
        const val MAX_SELECTED_SIZE = "max_selected_size"
        const val JUMP_TO_ADD = "jump_to_add"
        const val IS_ACCOUNT_SUSPENDED = "is_account_suspended"
    }

    object AlbumFolder {
        const val PATH = "/common/albumFolder"
        const val FOLDER_RESULT = "folder_result"
    }

    object PhoneNumber {
        const val PATH = "/common/phoneNumber"
    }

    object GalleryCamera {
        const val PATH = "/common/galleryCamera"
        const val CAMERA_RESULT = "camera_result"
    }

    object GallerySMCard {
        const val PATH = "/common/gallerySmCard"
        const val CHOICE_POSITION = "choice_position"
    }

    object OptimizeProduct {
        const val PATH = "/common/optimizeProduct"
        /**
         * Lower-case open_from, distinct from the upper-case OPEN_FROM keys used by PhotoBrowser
         * and the blog objects.
         */
        const val OPEN_FROM = "open_from"
    }

    object Report {
        /**
         * The report types are digit strings, not Ints, so they must be compared and sent as text;
         * "3" and 3 do not match.
         */
        const val REPORT_OTHER_TYPE = "3"
        const val REPORT_PHOTO_TYPE = "5"
        const val REPORT_MOMENT_TYPE = "6"
        const val REPORT_BLOG_TYPE = "9"
        const val REPORT_CUSTOM_STICKER_TYPE = "10"
        const val REPORT_COMPANION_TYPE = "11"
        const val REPORT_CHATROOM_TYPE = "13"
    }
}
