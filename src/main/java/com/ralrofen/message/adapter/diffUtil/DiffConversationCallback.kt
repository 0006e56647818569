/*
 * Tells DiffUtil how to compare ChatMessageViewEntity rows in a conversation. Only history records
 * without webSocketData can count as the same item, and they are matched by historyId. Tips rows
 * always count as changed in content. For other history rows, a fixed set of fields decides
 * whether the row is rebound.
 */
package com.ralrofen.message.adapter.diffUtil

import androidx.recyclerview.widget.DiffUtil
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class DiffConversationCallback : DiffUtil.ItemCallback<ChatMessageViewEntity>() {


    override fun areItemsTheSame(
        oldItem: ChatMessageViewEntity,
        newItem: ChatMessageViewEntity
    ): Boolean {
        // Any new item backed by a socket message is never matched to an old row. DiffUtil
        // therefore handles it as a removal plus an insertion, not as an in-place change.
        return if (newItem.webSocketData == null) {
            oldItem.historyId == newItem.historyId
        } else {
            false
        }
    }

    override fun areContentsTheSame(
        oldItem: ChatMessageViewEntity,
        newItem: ChatMessageViewEntity
    ): Boolean {
        return if (newItem.webSocketData == null) {
            //如果是tips 永远返回false
            if (newItem.messageType == MessageTypeIdEnum.MESSAGE_TYPE_TIPS.value) {
                false
            }else {
                // Fields outside this list, such as reaction details, do not cause a rebind when
                // they change on their own.
                oldItem.message == newItem.message
                        && oldItem.showTime == newItem.showTime
                        && oldItem.conversation_primary_key == newItem.conversation_primary_key
                        && oldItem.privatePhotoCount == newItem.privatePhotoCount
                        && oldItem.realChat == newItem.realChat
                        && oldItem.canAccessMyPrivate == newItem.canAccessMyPrivate
                        && oldItem.privateAlbumStatus == newItem.privateAlbumStatus
                        && oldItem.photoType == newItem.photoType
                        && oldItem.created == newItem.created
                        && oldItem.duration == newItem.duration
                        && oldItem.historyId == newItem.historyId
                        && oldItem.messageType == newItem.messageType
                        && oldItem.roomId == newItem.roomId
                        && oldItem.reactionType == newItem.reactionType
                        && oldItem.status == newItem.status
                        && oldItem.sender == newItem.sender
                        && oldItem.url == newItem.url
                        && oldItem.width == newItem.width && oldItem.height == newItem.height
                        && oldItem.messageStatus == newItem.messageStatus
            }

        } else {
            false
        }
    }

    /**
     * With no payload, DiffUtil asks the adapter to fully rebind each changed row.
     */
    override fun getChangePayload(
        oldItem: ChatMessageViewEntity,
        newItem: ChatMessageViewEntity
    ): Any? {
        return null
    }
}
