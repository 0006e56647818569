/*
 * Groups string constants for the blog screens into nested objects. Each PATH is a slash-led route
 * string, and the other members are key names or key values passed alongside it. Several key
 * strings recur across objects and at the top level with identical text, so any of the matching
 * constants reads and writes the same entry.
 */
package com.ralrofen.common.router

object CompBlog {
    object AddBlog {
        const val PATH = "/blog/addBlog"
        const val POLL_PATH = "/blog/addPoll"
        const val OPEN_FROM = "OPEN_FROM"
        const val OPEN_FROM_MOMENT = "OPEN_FROM_BLOG"
        const val OPEN_FROM_EDIT = "OPEN_FROM_EDIT"
        const val BLOG_EDIT_ENTITY = "BLOG_EDIT_ENTITY"
    }

    /**
     * Differs from AddBlog only in PATH; POLL_PATH and every key string are identical, so both
     * screens read the same keys.
     */
    object AddBlog2 {
        const val PATH = "/blog/addBlog2"
        const val POLL_PATH = "/blog/addPoll"
        const val OPEN_FROM = "OPEN_FROM"
        const val OPEN_FROM_MOMENT = "OPEN_FROM_BLOG"
        const val OPEN_FROM_EDIT = "OPEN_FROM_EDIT"
        const val BLOG_EDIT_ENTITY = "BLOG_EDIT_ENTITY"
    }

    object BlogDetail {
        const val PATH = "/blog/blogDetail"
        /** String: Blog ID */
        const val KEY_BLOG_ID = "key_blog_id"
        /**
         * Same text as the top-level KEY_BLOG_ENTITY; KEY_BLOG_ID and KEY_SHOW_KEYBOARD likewise
         * match their top-level copies.
         */
        const val KEY_BLOG_ENTITY = "key_blog_entity"
        /** Boolean: show keyboard */
        const val KEY_SHOW_KEYBOARD = "key_show_keyboard"
    }

    object BlogList {
        const val PATH = "/blog/list"
    }

    object BlogLiker {
        const val PATH = "/blog/blogLiker"
        const val BLOG_LIKE_LIST = "key_blog_like_list"
        /**
         * Shares its text with BlogDetail.KEY_BLOG_ID and the top-level KEY_BLOG_ID.
         */
        const val KEY_BLOG_ID = "key_blog_id"
    }

    object UserBlog {
        const val PATH = "/blog/userBlog"

        const val KEY_PROFILE_ID = "key_profile_id"
        const val KEY_HAS_CONTEST = "key_has_contest"
        /** Boolean: has other blogs */
        const val KEY_HAS_OTHER_BLOG = "key_has_other_blog"
        const val KEY_TITLE_NAME = "key_title_name"
    }

    object BlogSetting {
        const val PATH = "/blog/setting"
        const val KEY_OPEN_FROM = "key_open_from"
        /**
         * Despite the KEY prefix, the value is a slash-led route string sharing the /blog/setting
         * prefix of PATH.
         */
        const val KEY_CREATE_SETTING = "/blog/setting/create"
        const val PARAMS_FROM_BLOG = "from_blog"
        const val PARAMS_FROM_POLL = "from_poll"
    }

    object HashTag {
        const val PATH = "/blog/hashTagBlogs"
        /**
         * These two keys are slash-shaped but lack the leading slash that every PATH here carries.
         */
        const val KEY_HASH_TAG_TITLE_DESC = "blog/hashTagBlog/title"
        const val KEY_HASH_TAG_TITLE_ID = "blog/hashTagBlog/id"
        const val KEY_HAS_FOLLOW_FEAT = "hasFollowFeat"
    }

    object HelpFund {
        const val PATH = "/blog/help_fund"

        const val CONTEST_ID_KEY = "contest_id"
        /**
         * A second route beside PATH, sharing the /blog/help_fund prefix.
         */
        const val ADD_PATH = "/blog/help_fund_add"
    }

    // The following keys can be used by path arguments or activity intent extras.
    /**
     * Boolean: show the keyboard initially
     */
    const val KEY_SHOW_KEYBOARD = "key_show_keyboard"
    /**
     * Blog: a Blog instance
     */
    const val KEY_BLOG_ENTITY = "key_blog_entity"
    /**
     * String: blog id
     */
    const val KEY_BLOG_ID = "key_blog_id"
    const val KEY_IS_LIKE_HEART_ICON = "key_is_like_heart_icon"
    /**
     * Boolean: the profile whether has other blogs
     */
    const val KEY_HAS_OTHER_BLOG = "key_has_other_blog"

    const val KEY_SHOW_VIEW_COUNT = "key_show_view_count"

    const val KEY_IS_SHOW_HIDDEN = "key_is_show_hidden"

    object WebPage4Blog {
        const val PATH = "/blog/web_page_4_blog"

        const val WEB_URL = "web_url"
        const val WEB_TITLE = "web_title"
    }
}
