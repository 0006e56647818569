/*
 * Builds the list of privilege entries from two parallel string arrays of titles and contents,
 * dropping entries whose feature is switched off by boolean resources. The entry at index i in the
 * title array is paired with the one at index i in the content array.
 */
package com.ralrofen.common.util

import android.content.res.Resources
import android.text.TextUtils
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.AuthorityItemBean
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.string

object AuthorityUtils {

    /**
     * Both typed arrays are recycled once the loop ends, and a null title is skipped by continue
     * before any check runs.
     */
    fun getAuthorityList(resources: Resources): MutableList<AuthorityItemBean> {
        val list = arrayListOf<AuthorityItemBean>()
        val titleArray = resources.obtainTypedArray(R.array.authority_item_title)
        val contentArray = resources.obtainTypedArray(R.array.authority_item_content)
        for (index in 0 until titleArray.length()) {
            val title = titleArray.getString(index) ?: continue
            // Each branch with an empty body matches one title whose feature flag is off, so that
            // entry is skipped, and only the else branch adds an item. Titles are compared with
            // string(...) lookups, so they must match those resources exactly.
            when {
                title == string(R.string.authority_item_title_video) && !boolean(R.bool.need_video_chat) -> {
                }
                title == string(R.string.authority_item_title_draft_bottle) && !boolean(R.bool.has_bottle_draft) -> {
                }
                // The verification entry is dropped only when income verification is off and the
                // current user counts as female; with no user, gender 0 is passed to isFemale.
                title == string(R.string.authority_item_title_certified_me) && !boolean(R.bool.app_need_verify_income) && TypeConfig.instance.isFemale(
                    UserManager.getInstance().user?.gender ?: 0
                ) -> {
                }
                title == string(R.string.authority_item_title_chat_room) && !boolean(R.bool.need_chat_room) -> {
                }
                title == string(R.string.authority_item_title_live_std_counsellor) && !boolean(
                    R.bool.need_live_std_tag
                ) -> {
                }
                title == string(R.string.authority_item_title_filter_living_with) && !boolean(R.bool.need_living_with) -> {
                }
                title == string(R.string.authority_item_title_cartoon) && !boolean(R.bool.has_cartoon_feature) -> {
                }
                title == string(R.string.authority_item_title_anonymous_chats) && !boolean(
                    R.bool.need_anonymous_browse_profiles
                ) -> {
                }
                // The live support entry is kept only when the new live support flag is on and the
                // free live support flag is off.
                title == string(R.string.authority_item_title_live_support) && (!boolean(R.bool.new_live_support) || boolean(
                    R.bool.free_live_support
                )) -> {
                }
                title == string(R.string.authority_item_title_pattern_lock) && !boolean(R.bool.app_has_pattern_lock) -> {
                }
                title == string(R.string.authority_item_title_select_chat_themes) && !boolean(
                    R.bool.app_has_chat_background_theme
                ) -> {
                }
                title == string(R.string.authority_item_title_topic_chatroom) && !boolean(
                    R.bool.need_chat_room_topics
                ) -> {
                }
                title == string(R.string.authority_item_title_discreet_app_icons) && !boolean(
                    R.bool.need_discreet_app_icons
                ) -> {
                }
                title == string(R.string.authority_item_title_custom_album) && !boolean(R.bool.has_custom_album) -> {
                }
                else -> {
                    // The content string comes from the same index as the title, and an empty
                    // title is still left out of the list.
                    AuthorityItemBean(title, contentArray.getString(index)).let {
                        if(!TextUtils.isEmpty(title)){
                            list.add(it)
                        }
                    }
                }
            }
        }
        titleArray.recycle()
        contentArray.recycle()
        return list
    }

}
