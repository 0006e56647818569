/*
 * Holds contact screen route strings in nested objects, plus top-level OPEN_FROM strings.
 */
package com.ralrofen.common.router

object CompContact {
    /**
     * Same text as the OPEN_FROM keys in CompBlog.AddBlog and CompCommon.PhotoBrowser.
     */
    const val OPEN_FROM = "OPEN_FROM"
    const val OPEN_FROM_CONTACT = "OPEN_FROM_CONTACT"
    object ContactTab {
        const val PATH = "/contact/contactTab"
    }

    object ViewedMeTab {
        const val PATH = "/contact/viewedMeTab"
        /**
         * A second route under the viewedMe prefix.
         */
        const val NOTIFICATION_PATH = "/contact/viewedMe/Notification"
    }

    object LikesMeTab {
        const val PATH = "/contact/likesMeTab"
    }

    object MyLikesTab {
        const val PATH = "/contact/myLikesTab"
    }

    object Likes {
        const val PATH = "/contact/likes"
        // initial tab index
        const val INIT_INDEX = "init_index"
    }

    object MatchTab {
        const val PATH = "/contact/matchTab"
    }
    const val OPEN_FROM_SPARK = "OPEN_FROM_SPARK"
}
