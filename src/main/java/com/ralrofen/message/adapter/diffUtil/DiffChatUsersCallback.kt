/*
 * Tells DiffUtil how to compare rows in the chat-users (conversation list) screen. Rows are
 * matched by userId, and contents are compared one field at a time. A match conversation that has
 * a live expiry countdown is always reported as changed, so its row is redrawn on every diff.
 */
package com.ralrofen.message.adapter.diffUtil

import androidx.recyclerview.widget.DiffUtil
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

class DiffChatUsersCallback : DiffUtil.ItemCallback<ChatUsersListEntity>() {

    override fun areItemsTheSame(oldItem: ChatUsersListEntity, newItem: ChatUsersListEntity): Boolean {
        // The same user keeps the same row even when its last message, order or other fields
        // change.
        return oldItem.userId == newItem.userId
    }

    override fun areContentsTheSame(
        oldItem: ChatUsersListEntity,
        newItem: ChatUsersListEntity
    ): Boolean {
        // messageType is stored as a String, so it is compared with the enum's value in string
        // form. A match with matchedExpired 0 and, for example, matchedExpiredTime 1 is treated as
        // changed every time. This keeps its countdown display refreshing on each diff.
        if (newItem.messageType == MessageTypeIdEnum.MATCH.value.toString() && newItem.matchedExpired == 0 && newItem.matchedExpiredTime > 0L) {

            return false
        }
        // matchedExpiredTime is not compared here. A change to it alone refreshes the row only
        // through the match branch above.
        return oldItem.created == newItem.created
                && oldItem.topTime == newItem.topTime
                && oldItem.username == newItem.username
                && oldItem.age == newItem.age
                && oldItem.canWink == newItem.canWink
                && oldItem.status == newItem.status
                && oldItem.avatar == newItem.avatar
                && oldItem.gender == newItem.gender
                && oldItem.hiddenGender == newItem.hiddenGender
                && oldItem.messageType == newItem.messageType
                && oldItem.hidden == newItem.hidden
                && oldItem.blockedMe == newItem.blockedMe
                && oldItem.lastMessage == newItem.lastMessage
                && oldItem.lastMessageSenderId == newItem.lastMessageSenderId
                && oldItem.lastHistoryId == newItem.lastHistoryId
                && oldItem.member == newItem.member
                && oldItem.online == newItem.online
                && oldItem.verified == newItem.verified
                && oldItem.newMessageCnt == newItem.newMessageCnt
                && oldItem.likedMe == newItem.likedMe
                && oldItem.liked == newItem.liked
                && oldItem.canAccessMyPrivate == newItem.canAccessMyPrivate
                && oldItem.matchedExpired == newItem.matchedExpired
                && oldItem.realChat == newItem.realChat
                && oldItem.sentMessageStatus == newItem.sentMessageStatus
                && oldItem.isStaff == newItem.isStaff
                && oldItem.isHideProfile == newItem.isHideProfile
                && oldItem.reactionType == newItem.reactionType
                && oldItem.draft == newItem.draft
                && oldItem.needHideDivider == newItem.needHideDivider
                && oldItem.backgroundUrl == newItem.backgroundUrl
                && oldItem.backgroundAttachId == newItem.backgroundAttachId
                && oldItem.isTeamChannelOpen == newItem.isTeamChannelOpen
    }

    /**
     * Returning no payload makes every content change a full rebind of the row.
     */
    override fun getChangePayload(
        oldItem: ChatUsersListEntity,
        newItem: ChatUsersListEntity
    ): Any? {
        return null
    }
}
