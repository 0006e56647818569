/*
 * Form keys for blog posts, comments and blog settings, each putting a field inside a bracketed
 * group name such as blog[title].
 */
package com.ralrofen.common.net

object BlogKeys {
    const val BLOG_ATTACH_ID = "blog[attachId]"
    const val BLOG_HASH_TAG_ID = "blog[hashtagId]"
    const val BLOG_CONTEST_ID = "blog[contestId]"
    const val BLOG_TITLE = "blog[title]"
    const val BLOG_CONTENT = "blog[content]"
    /**
     * The constant says video URL, but the key sent is blog[youtubeUrl].
     */
    const val BLOG_VIDEO_URL = "blog[youtubeUrl]"
    const val BLOG_ID = "blog[blogId]"
    const val BLOG_POLL_OPTIONS = "blog[pollOptions]"

    const val COMMENT_BLOG_ID = "comment[blogId]"
    const val COMMENT_BLOG_CONTENT = "comment[content]"
    const val COMMENT_PARENT_ID = "comment[parentId]"

    /**
     * This key uses the find group rather than blog.
     */
    const val USER_ID = "find[userId]"
    const val BLOG_SETTING_NAME = "setting[name]"
    const val BLOG_SETTING_DESCRIPTION = "setting[description]"

}
