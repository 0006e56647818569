package com.ralrofen.message.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface MessageUsersDao : BaseDao<MessageUsers> {
    /**
     * Newest conversation first; the LiveData re-emits whenever message_users changes.
     */
    @Query("SELECT * FROM message_users ORDER BY last_message_created DESC")
    fun getAllUsers(): LiveData<List<MessageUsers>>

    /**
     * Returns null when no row has this user_id.
     */
    @Query("SELECT * FROM message_users where user_id = :userId")
    suspend fun getDraftByUserId(userId: String): MessageUsers?

    @Query("SELECT * FROM message_users where user_id in (:userIds)")
    fun getUsersByIds(vararg userIds: String): List<MessageUsers>

    /**
     * The draft is written only if the stored last message is not newer than lastMessageCreated;
     * otherwise no row changes.
     */
    @Query("UPDATE message_users SET draft = :draftStr, draft_created = :draftCreated WHERE user_id = :userId AND last_message_created <= :lastMessageCreated")
    suspend fun updateDraft(userId: String, draftCreated: Long, lastMessageCreated: Long, draftStr: String)

    @Query("SELECT * FROM message_users ORDER BY last_message_created DESC")
    suspend fun getAllChatUsers(): List<MessageUsers>

    @Query("UPDATE message_users SET un_read_num = 0 WHERE user_id = :userId")
    suspend fun cleanUpUnReadCount(userId :String)

    @Query("SELECT * FROM message_users WHERE un_read_num > 0 ORDER BY last_message_created DESC")
    fun getAllUnReadUsers(): LiveData<List<MessageUsers>>

    @Query("UPDATE message_users SET user_status = :status WHERE user_id = :userId")
    suspend fun updateUserStatus(userId :String, status: Int)

    /**
     * The liked value goes into user_status, the same column that updateUserStatus and
     * updateSentMessageStatus write.
     */
    @Query("UPDATE message_users SET user_status = :liked, liked_me_status = :likedMe, matched_expired = :matchedExpired WHERE user_id = :userId")
    suspend fun updateUserListMatchStatus(userId :String, liked: Int = 0, likedMe: Int = 0, matchedExpired: Int = 0)

    @Query("DELETE FROM message_users")
    suspend fun deleteAll()

    /**
     * Delete and insert commit together, so a failed insert rolls back the delete and observers
     * never see an empty table in between.
     */
    @Transaction
    suspend fun pullToRefresh(obj: List<MessageUsers>) {
        deleteAll()
        insertList(obj)
    }

    @Transaction
    @Update
    suspend fun upDateLastMessage(obj: MessageUsers)

    @Query("UPDATE message_users SET is_topped = :msgTopTime WHERE user_id = :userId")
    suspend fun updateTopTime(userId :String, msgTopTime: Long)

    @Query("UPDATE message_users SET msg_can_not_deliver = :canAccessMyPrivate WHERE user_id = :userId")
    suspend fun upDateLastCanAccessMyPrivate(userId: String, canAccessMyPrivate: Int)

    /**
     * Matched by conversation_id, not user_id, so every row of that conversation is updated.
     */
    @Query("UPDATE message_users SET can_wink = :canWink WHERE conversation_id = :roomId")
    suspend fun updateConversationCanWinkByRoomId(roomId: String, canWink: Int = 0)

    @Query("UPDATE message_users SET reaction_type = :reactionType WHERE conversation_id = :roomId")
    suspend fun updateConversationReactionByRoomId(roomId: String, reactionType: Int = 0)

    @Query("UPDATE message_users SET user_status = :sentMessageStatus WHERE user_id = :userId")
    suspend fun updateSentMessageStatus(userId :String, sentMessageStatus: Int = 0)

    @Query("UPDATE message_users SET background_url = :backgroundUrl, background_itemId = :backgroundAttachId WHERE user_id = :userId")
    suspend fun updateChatThemeData(userId :String,backgroundUrl :String = "",backgroundAttachId :String = "")

    /**
     * messageType is compared with conversation_id.
     */
    @Query("UPDATE message_users SET open = :isOpen WHERE conversation_id = :messageType")
    suspend fun updateTeamChannelIsOpen(messageType :String,isOpen: String)
}
