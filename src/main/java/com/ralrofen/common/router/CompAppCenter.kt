/*
 * Groups compile-time string constants into nested objects, each with a PATH and, in some, further
 * paths or key strings. Because they are const val, Kotlin inlines each value at its use sites, so
 * a changed value reaches callers only once they are recompiled. Only sharing an object ties a key
 * to its path. Values mix camelCase and snake_case and must be matched character for character; it
 * is the value, not the object's name, that callers compare.
 */
package com.ralrofen.common.router

object CompAppCenter {

    /**
     * Besides its own PATH, this object has three SUB_ paths that share the same /tabAppCenter
     * first segment.
     */
    object TabAppCenter {
        const val PATH = "/tabAppCenter/appCenter"

        //应用中心
        const val SUB_APP_CENTER_PATH = "/tabAppCenter/subAppCenter"
        const val SUB_EVENT_PATH = "/tabAppCenter/subEventPath"
        const val SUB_MINE_EVENT_PATH = "/tabAppCenter/subMineEventPath"
    }

    object AngleFund {
        const val PATH = "/tabAppCenter/angleFund"
        const val FUND_ENTITY = "FUND_ID"
    }

    object ShowOffYourPics {
        const val PATH = "/tabAppCenter/showOffYourPics"
    }

    object ShowOffYourPicsAdd {
        const val PATH = "/tabAppCenter/showOffYourPicsAdd"
    }

    object ShowOffYourPicsDetails {
        const val PATH = "/tabAppCenter/showOffYourPicsDetails"
        /**
         * These two keys have values equal to their names, so sender and receiver stay in step
         * only by both going through these constants.
         */
        const val KEY_HAS_DELETE_ACTION = "KEY_HAS_DELETE_ACTION"
        const val KEY_SHOW_OFF_YOUR_PICS_DETAILS = "KEY_SHOW_OFF_YOUR_PICS_DETAILS"
    }

    object SuccessStory {
        const val PATH = "/tabAppCenter/success_story"
    }

    object SuccessStoryInfoDetail {
        const val PATH = "/tabAppCenter/success_story_info_detail"
        const val SUCCESS_INFO_INFO_ENTITY = "info_entity"
    }

    object EditAppCenter {
        const val PATH = "/tabAppCenter/editAppCenter"
    }

    object DatingGallery {
        const val PATH = "/tabAppCenter/dating_gallery"
    }

    object HelpCenter {
        const val PATH = "/tabAppCenter/help_center"
    }

    object HelpCenterDetail {
        const val PATH = "/tabAppCenter/help_center_detail"
    }

    object PostDraftBottle {
        const val PATH = "/tabAppCenter/postDraftBottle"
    }

    object DraftBottle {
        const val PATH = "/tabAppCenter/draftBottle"
    }

    object RecommendCommunity {
        const val PATH = "/tabAppCenter/recommend_community"
    }

    object EditRecommendCommunity {
        const val PATH = "/tabAppCenter/edit_recommend_community"
    }

    object EditFriendlyJokes {
        const val PATH = "/tabAppCenter/edit_friendly_jokes"
    }

    object KeepBodyShape {
        const val PATH = "/tabAppCenter/keep_body_shape"
    }

    object EditBodyShape {
        const val PATH = "/tabAppCenter/edit_body_shape"
    }

    object UpscaleWedding {
        const val PATH = "/tabAppCenter/unscaleWedding"
    }

    object DraftReply {
        const val PATH = "/tabAppCenter/draftReply"
        /**
         * Both keys here use a lowercase key_ value prefix, unlike the uppercase-valued keys
         * above.
         */
        const val KEY_USER_AVAILABLE = "key_user_available"
        const val KEY_BOTTLE_DRAFT = "key_bottle_draft"
    }

    object DraftReplySetting {
        const val PATH = "/tabAppCenter/draftReplySetting"
    }

    object PetFeed {
        const val PATH = "/tabAppCenter/petFeed"
    }

    object FriendlyJokes {
        const val PATH = "/tabAppCenter/friendly_jokes"
        const val SHOW_KEY_BOARD = "show_key_board"
        const val PAGE_TITLE = "page_title"
        const val JOKES_INFO = "jokes_info"
        /**
         * DETAILS_PATH sits beside PATH under /tabAppCenter rather than below it, with
         * jokes_details as its own last segment.
         */
        const val DETAILS_PATH = "/tabAppCenter/jokes_details"
    }

    object InnovationIdea {
        const val PATH = "/tabAppCenter/innovation_idea"
        /**
         * PATH is a string prefix of PATH_GUIDE, for example /tabAppCenter/innovation_idea
         * followed by _guide, so matching by prefix on PATH would also match the guide path.
         */
        const val PATH_GUIDE = "/tabAppCenter/innovation_idea_guide"
    }

    object FirstDateIdea {
        const val PATH = "/tabAppCenter/first_date_idea"

    }

    object MillionaireTest {
        const val PATH = "/tabAppCenter/millionaire_test"

        /**
         * The three PATH_FRG_ values each sit directly under /tabAppCenter. Only the question-list
         * one starts with millionaire_test, so PATH is a string prefix of it but not of the other
         * two.
         */
        const val PATH_FRG_MAIN_TEST = "/tabAppCenter/main_millionaire_test"
        const val PATH_FRG_QUESTION_LIST = "/tabAppCenter/millionaire_test_queslist"
        const val PATH_FRG_RESULT_TEST = "/tabAppCenter/main_millionaire_result"
        const val TEST_TYPE = "test_type"
    }

    object SocialMediaBadges {
        const val PATH = "/tabAppCenter/socialMediaBadges"
    }

    object SocialMediaBadgesDetail {
        const val PATH = "/tabAppCenter/socialMediaBadgesDetail"
        /**
         * The six ITEM_ keys have values equal to their names, so each is distinct within this
         * object.
         */
        const val ITEM_NAME = "ITEM_NAME"
        const val ITEM_TIP = "ITEM_TIP"
        const val ITEM_TYPE = "ITEM_TYPE"
        const val ITEM_ATTACHMENTS = "ITEM_ATTACHMENTS"
        const val ITEM_STATUS = "ITEM_STATUS"
        const val ITEM_URL = "ITEM_URL"
    }

    object MyExperience {
        const val PATH = "/tabAppCenter/my_experience"
    }

    object STD {
        const val PATH = "/tabAppCenter/std"
        /**
         * SUBMIT_PATH and DETAILS_PATH both start with PATH's full string plus an underscore, for
         * example /tabAppCenter/std followed by _submit.
         */
        const val SUBMIT_PATH = "/tabAppCenter/std_submit"
        const val DETAILS_PATH = "/tabAppCenter/std_details"
        const val DETAILS_QUESTION_ID = "question_id"
    }

    object STDTreatmentStory {
        const val PATH = "/tabAppCenter/std_story"
        /**
         * Same value, story_entity, as STDInspirationalStory.STORY_ENTITY, so a reader of that key
         * cannot tell the two objects' entries apart by key alone.
         */
        const val STORY_ENTITY = "story_entity"
        /**
         * These paths add a third segment below PATH, while most paths in this object stop at two.
         */
        const val DETAILS_PATH = "/tabAppCenter/std_story/details"

        const val ADD_STORY_PATH = "/tabAppCenter/std_story/add"
    }

    object STDInspirationalStory {
        const val PATH = "/tabAppCenter/std_inspirational_story"
        /**
         * Its value matches STDTreatmentStory.STORY_ENTITY.
         */
        const val STORY_ENTITY = "story_entity"
        const val DETAILS_PATH = "/tabAppCenter/std_inspirational_story/details"

        const val ADD_STORY_PATH = "/tabAppCenter/std_inspirational_story/add"
    }

    object CareerMyStories {
        const val PATH = "/tabAppCenter/my_career_stories"
        /**
         * The edit path's last segment is PATH's own, my_career_stories, with an edit_ prefix
         * added.
         */
        const val PATH_EDIT_MY_CAREER_STORIES = "/tabAppCenter/edit_my_career_stories"
        const val KEY_SHOULD_FINISH_PREVIEW = "key_should_finish_preview"
    }

    object CareerStories {
        const val PATH = "/tabAppCenter/business_career"
    }

    object EditCareerList {
        const val PATH = "/tabAppCenter/edit_career_list"
    }

    object DiscreetIcons {
        const val PATH = "/tabAppCenter/discreet_icons"
    }

    object LifeWishList {
        const val PATH = "/tabAppCenter/lifeWishList"
    }

    object EditLifeWish {
        const val PATH = "/tabAppCenter/editLifeWish"
    }

    object PrivateNote {
        /**
         * Unlike every other path in this object, this one starts with /message rather than
         * /tabAppCenter.
         */
        const val PATH = "/message/privateNote"
        const val OTHER_USER_ID = "OTHER_USER_ID"
    }

    object MoreInfoStory {
        const val PATH = "/tabAppCenter/moreInfoStory"
        /**
         * These keys use the short values type, title and hint, which other keys elsewhere could
         * easily share.
         */
        const val KEY_STORY_TYPE = "type"
        const val KEY_STORY_TITLE = "title"
        const val KEY_STORY_HINT = "hint"
    }

    object QuotesList {
        const val PATH = "/tabAppCenter/quotes_list"
    }

    object QuotesEdit {
        const val PATH = "/tabAppCenter/quotes_edit"
    }

    object UserFriendlyJokes {
        const val PATH = "/tabAppCenter/user_friendly_jokes"
        /**
         * USER_INFO has a plain value, while the other two keys keep a key_ prefix.
         */
        const val USER_INFO = "user_info"
        const val KEY_PROFILE_ID = "key_profile_id"
        const val KEY_TITLE_NAME = "key_title_name"
    }

    object MatchOrNotImage {
        const val PATH = "/tabAppCenter/matchOrNotImage"
    }

    object MoreInfoDetail {
        const val PATH = "/tabAppCenter/more_info_detail"
        /**
         * Of these four keys, the two KEY_SHOW_ ones have lowercase key_ values, and the other two
         * do not.
         */
        const val MORE_INFO_ENTITY = "more_info_entity"
        const val CATEGORY_NAME = "category_name"
        const val KEY_SHOW_SOFTBOARD = "key_show_softboard"
        const val KEY_SHOW_PHOTOS = "key_show_photos"
    }
}
