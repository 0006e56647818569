/*
 * Tells RecyclerView's DiffUtil how to compare chat-room rows wrapped in ViewModelWithFlag,
 * looking only at the wrapped item. Row identity comes from historyId for history records and from
 * messageId for socket messages. A history row is redrawn only when one of its listed fields
 * changes, while a socket row counts as changed on every diff.
 */
package com.ralrofen.message.adapter.diffUtil

import androidx.recyclerview.widget.DiffUtil
import com.ralrofen.message.viewmodel.ViewModelWithFlag

class DiffChatRoomCallback : DiffUtil.ItemCallback<ViewModelWithFlag>() {

    private val payloadResult = Any()

    override fun areItemsTheSame(
        oldItem: ViewModelWithFlag,
        newItem: ViewModelWithFlag
    ): Boolean {
        // The path is chosen from the new item only. If the old item is a history record with no
        // webSocketData, its messageId is read as null and will not equal a non-null new
        // messageId.
        return if (newItem.item.webSocketData == null) {
            oldItem.item.historyId == newItem.item.historyId
        } else {
            oldItem.item.webSocketData?.messageId == newItem.item.webSocketData?.messageId
        }
    }

    override fun areContentsTheSame(
        old: ViewModelWithFlag,
        flag: ViewModelWithFlag
    ): Boolean {
        val oldItem = old.item
        val newItem = flag.item
        // Fields left out of this list, such as any extra flags on the wrapper, do not trigger a
        // rebind when they change.
        return if (newItem.webSocketData == null) {
            oldItem.message == newItem.message.apply { }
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
                    && oldItem.reactionInfo == newItem.reactionInfo
        } else {
            // Socket-backed rows always count as changed, so DiffUtil rebinds them on every
            // update.
            false
        }
    }

    /**
     * Returning no payload makes a changed row go through a full rebind, not a partial update.
     */
    override fun getChangePayload(oldItem: ViewModelWithFlag, newItem: ViewModelWithFlag): Any? {
        return null
    }
}
