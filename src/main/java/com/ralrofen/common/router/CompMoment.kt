/*
 * Collects the moment module's navigation strings: each nested object names one screen by PATH and
 * lists the extra keys that callers and that screen must share. All members are compile-time
 * constants with no behaviour, so their values are copied into every caller at build time, and
 * changing one requires rebuilding those callers. Several objects reuse identical key strings, so
 * extras written with one object's constant are read the same with another's.
 */
package com.ralrofen.common.router

object CompMoment {
  object MomentTab {
    const val PATH = "/moment/momentTab"
  }

  /**
   * AddLuxy, AddMoment and AddMoment2 define OPEN_FROM, OPEN_FROM_MOMENT, OPEN_FROM_EDIT and
   * KEY_VIDEO_PATH with identical values, so these extras carry over unchanged between the three
   * screens.
   */
  object AddLuxy {
    const val PATH = "/moment/addLuxy"
    const val OPEN_FROM = "OPEN_FROM"
    const val KEY_VIDEO_PATH = "KEY_VIDEO_PATH"
    const val OPEN_FROM_MOMENT = "OPEN_FROM_MOMENT"
    const val OPEN_FROM_EDIT = "OPEN_FROM_EDIT"
  }

  object AddMoment {
    const val PATH = "/moment/addMoment"
    const val OPEN_FROM = "OPEN_FROM"
    const val OPEN_FROM_MOMENT = "OPEN_FROM_MOMENT"
    const val OPEN_FROM_EDIT = "OPEN_FROM_EDIT"
    const val OPEN_FROM_ADD_HASHTAG = "OPEN_FROM_ADD_HASHTAG"
    const val KEY_VIDEO_PATH = "KEY_VIDEO_PATH"

    /**
     * This is a second route kept inside AddMoment; it is separate from PATH, so navigating to it
     * does not go through the addMoment route.
     */
    const val POLL_PATH = "/moment/addPoll"
  }

  object AddMoment2 {
    const val PATH = "/moment/addMoment2"
    const val OPEN_FROM = "OPEN_FROM"
    const val OPEN_FROM_MOMENT = "OPEN_FROM_MOMENT"
    const val OPEN_FROM_EDIT = "OPEN_FROM_EDIT"
    const val KEY_VIDEO_PATH = "KEY_VIDEO_PATH"
    const val VIDEO_ONLY = "VIDEO_ONLY"
    const val OPEN_FROM_ADD_HASHTAG = "OPEN_FROM_ADD_HASHTAG"
  }

  object UserMoment {
    const val PATH = "/moment/userMoment"
    const val KEY_GO_TO_BLOG = "key_go_to_blog"
    const val KEY_GO_TO_EVENT = "key_go_to_event"
    const val KEY_MOMENT_TYPE = "key_moment_type"
    const val KEY_EVENT_STATUS = "key_event_status"
    const val KEY_PROFILE_ID = "key_profile_id"
    const val KEY_TITLE_NAME = "key_title_name"
  }

  object MomentDetail {
    const val PATH = "/moment/momentDetail"
    const val KEY_MOMENT_ENTITY = "key_moment_entity"
    const val KEY_MOMENT_ID = "key_moment_id"
    const val KEY_SHOW_LOCATION = "key_show_location"
    const val KEY_SHOW_REPLY = "key_show_reply"
    const val KEY_SHOW_KEYBOARD = "key_show_keyboard"
    const val KEY_FORCE_CASE = "key_force_case"
    const val KEY_VIDEO_PROGRESS = "key_video_progress"
    const val KEY_EMPTY_COMMENT_STRING = "key_empty_comment_string"
    const val KEY_SHOW_TYPE_DESC = "key_show_type_desc"
  }

  object PlayMomentVideo {
    const val PATH = "/moment/playVideo"
  }

  object MomentVideo {
    const val PATH = "/moment/video"
  }

  object TikTokListVideo {
    const val PATH = "/moment/tiktokVideo"
  }

  object MomentLiker {
    const val PATH = "/moment/momentLiker"
    const val KEY_TIMELINE_ID = "key_timeline_id"
  }

  object HashTag {
    const val PATH = "/moment/hashTagMoments"
    /**
     * These two are extra keys, not routes, even though they look like paths; they have no leading
     * slash.
     */
    const val KEY_HASH_TAG_TITLE_DESC = "moment/hashTagMoments/title"
    const val KEY_HASH_TAG_TITLE_ID = "moment/hashTagMoments/id"
  }

  object CompanionList {
    const val PATH = "/moment/companionList"
  }

  object CompanionCommentList {
    const val PATH = "/moment/companionCommentList"
  }

  object CompanionDetail {
    const val PATH = "/moment/detailCompanion"
    /**
     * CompanionRequest defines KEY_COMPANION_ID with the same value, so a companion id passed
     * along can be read with either constant.
     */
    const val KEY_COMPANION_ID = "KEY_COMPANION_ID"
  }
  object CompanionAdd {
    const val PATH = "/moment/addCompanion"
    const val KEY_SELECT_COMPANION_TYPE = "KEY_SELECT_COMPANION_TYPE"
    const val KEY_SELECT_COMPANION_DESC = "KEY_SELECT_COMPANION_DESC"
    const val KEY_EDIT_COMPANION_ENTITY = "KEY_EDIT_COMPANION_ENTITY"
    const val KEY_IS_CREATE_DUPLICATE = "KEY_IS_CREATE_DUPLICATE"
  }
  object CompanionDiscuss {
    const val PATH = "/moment/companionDiscuss"
  }
  object CompanionRequest {
    const val PATH = "/moment/requestCompanion"
    const val KEY_COMPANION = "KEY_COMPANION"
    const val KEY_COMPANION_OWNER = "KEY_COMPANION_OWNER"
    const val KEY_COMPANION_ID = "KEY_COMPANION_ID"
    const val KEY_COMPANION_OWNER_USER_ID = "KEY_COMPANION_OWNER_USER_ID"
    const val KEY_FROM_NOTIFICATION = "KEY_FROM_NOTIFICATION"
  }

}
