/*
 * Binds each topic room entity into a list row. The red badge shows only when the item has new
 * messages and badges are enabled. The row also gets a member count in buckets, a cleaned title
 * and description, and a cover image. A click on the row logs an analytics event and opens the
 * topic detail screen, passing the room's fields as extras.
 */
package com.ralrofen.common.topicroom

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.go
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.firstLetterUppercase
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible

/**
 * Adapter for topic room list items ([ChatRoomTopicListEntity]).
 */
class ItemTopicAdapter(
    private val selfTopicRoom: Boolean,
    private val showRedBadge: Boolean = false,
    private val onMoreClick: ((Int) -> Unit)? = null
) :
    BaseQuickAdapter<ChatRoomTopicListEntity, BaseViewHolder>(R.layout.item_chat_room_topic_new) {
    override fun convert(holder: BaseViewHolder, item: ChatRoomTopicListEntity) {
        holder.getView<View>(R.id.msgTip).visible(item.hasNew > 0 && showRedBadge)
        holder.getView<TextView>(R.id.tvTopicJoin).text = string(R.string.label_chat_for_free)
        val tvMembers = holder.getView<TextView>(R.id.tvMembers)
        // Member counts are shown in buckets: 99 shows nothing, 250 shows "100+", and 1500 or more
        // shows "1,000+".
        if (item.totalJoined < 100) {
            tvMembers.text = ""
        } else if (item.totalJoined < 1000) {
            tvMembers.text =
                string(R.string.topic_room_member, "100+")
        } else {
            tvMembers.text =
                string(R.string.topic_room_member, "1,000+")
        }
        // The title drops every newline first, then collapses runs of two or more whitespace
        // characters into one space and removes blank lines. It then goes through deleteSugar, and
        // its first letter is made uppercase.
        val title =
            StringUtils
                .deleteSugar(
                    item.title.replace("\\n".toRegex(), "")
                        .replace("\\s{2,}".toRegex(), " ")
                        .replace("(?m)^\\s*$(\\n|\\r\\n)".toRegex(), "")
                )
                .firstLetterUppercase()
        holder.setText(R.id.tvTopicTitle, title)
        // Unlike the title, the description does not strip newlines up front, so single line
        // breaks survive while blank lines and whitespace runs are reduced.
        holder.setText(
            R.id.tvTopicDescription,
            StringUtils.deleteSugar(
                item.description
                    .replace("\\s{2,}".toRegex(), " ")
                    .replace("(?m)^\\s*$(\\n|\\r\\n)".toRegex(), "")
            )
        )
        val imgBack = holder.getView<ImageView>(R.id.imgBack)
        // An empty coverUrl means the item uses a built-in cover, so the local drawable id is
        // loaded instead, with the same 4dp rounded corners.
        if (item.coverUrl.isEmpty()) {
            imgBack.load(item.coverResource, option = "option_corner", radius = 4.dp2Px())
        } else {
            imgBack.load(item.coverUrl, option = "option_corner", radius = 4.dp2Px())
        }

        // The extras carry the raw title and description, not the cleaned text shown in the row.
        holder.itemView.click {
            AnalysisHelper.logEvent("TOPIC ROOM ENTER")
            go("/message/topicDetailActivity", context) {
                withString("CHAT_ROOM_GROUP_ID", item.roomId)
                withString("CHAT_ROOM_GROUP_TITLE", item.title)
                withString("CHAT_ROOM_TOPIC_COVER_ID", item.coverId)
                withString("CHAT_ROOM_TOPIC_DESCRIPTION", item.description)
                withString("CHAT_ROOM_TOPIC_OWNER_ID", item.ownerId)
                // selfTopicRoom is fixed per adapter, so every row sends the same value.
                withBoolean("ENTER_CHAT_SELF_TOPIC_ROOM", selfTopicRoom)
            }
        }
    }
}
