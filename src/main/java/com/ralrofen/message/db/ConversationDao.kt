/*
 * Keeps each message as a row whose few columns (ids, room, group, type, sender, created) serve as
 * filters and sort keys, while the whole entity is stored as JSON in the data column. Reads go
 * through rows, which parses the JSON, and writes go through values and db.replace. As a result,
 * only those columns can be matched on, and fields such as reactions, bolt times or reply info
 * change only inside the JSON.
 */
package com.ralrofen.message.db

import android.content.ContentValues
import androidx.lifecycle.LiveData
import com.ralrofen.message.entity.ReactionInfo

/**
 * The chat messages of pair rooms (room_id) and chat rooms (group_id) in message.db, oldest first.
 * An update reads the matching rows, changes the entities and writes them back.
 */
class ConversationDao(private val db: MessageDatabase) : BaseDao<Conversation?> {
    private val table = "conversation"
    private val select = "SELECT conversation_primary_key, data FROM conversation WHERE "
    /**
     * Rows with the same created time come out in key order, so the order is stable.
     */
    private val order = " ORDER BY created, conversation_primary_key"

    /**
     * Column 1 holds the JSON, and the key is then set from column 0. The JSON keeps whatever key
     * the entity had when it was written, which is 0 for a row first inserted with key 0.
     */
    private fun rows(where: String, vararg args: Any?): List<Conversation> = db.query(select + where + order, args.toList()) { c ->
        db.gson.fromJson(c.getString(1), Conversation::class.java).apply { conversation_primary_key = c.getInt(0) }
    }

    private fun values(m: Conversation) = ContentValues().apply {
        // A zero key is left out of the values, so such a write does not set the key column; a
        // nonzero key points the write at that row.
        if (m.conversation_primary_key != 0) put("conversation_primary_key", m.conversation_primary_key)
        put("message_id", m.messageId); put("local_id", m.localId); put("room_id", m.roomId); put("group_id", m.groupId)
        // The JSON is taken last from the entity as it now stands, so data and the columns agree.
        // For example, a changed created time also changes the created column and moves the row in
        // the order.
        put("type_id", m.typeId); put("sender_user_id", m.senderUserId); put("created", m.created); put("data", db.gson.toJson(m))
    }

    /** Applies [change] to the rows [where] selects. */
    private fun update(where: String, vararg args: Any?, change: Conversation.() -> Unit) =
        db.replace(table, rows(where, *args).map { values(it.apply(change)) })

    /**
     * insertList drops nulls, so insert(null) writes nothing.
     */
    override fun insert(obj: Conversation?) = insertList(listOf(obj))

    override fun insertList(obj: List<Conversation?>) = db.replace(table, obj.filterNotNull().map(::values))

    override fun delete(obj: Conversation?) = db.exec(table, "DELETE FROM conversation WHERE conversation_primary_key = ?", obj?.conversation_primary_key)

    fun deleteAll() = db.exec(table, "DELETE FROM conversation")

    /**
     * These are the same rows as getConversationListByRoomId, wrapped by db.live for the
     * conversation table.
     */
    fun getConversationByRoomId(roomId: String): LiveData<List<Conversation?>> = db.live(table) { rows("room_id = ?", roomId) }

    fun getConversationListByRoomId(roomId: String): List<Conversation?> = rows("room_id = ?", roomId)

    fun getConversationByGroupId(groupId: String): LiveData<List<Conversation?>> = db.live(table) { rows("group_id = ?", groupId) }

    fun getChatListByGroupId(groupId: String): List<Conversation?> = rows("group_id = ?", groupId)

    /**
     * Returns only the first of several rows with this message id, ordered by created time and
     * then key, or null when there is none.
     */
    fun getConversationByMessageId(messageId: String) = rows("message_id = ?", messageId).firstOrNull()

    fun getConversationByLocalId(localId: String) = rows("local_id = ?", localId).firstOrNull()

    /** The rows as given, by their keys. */
    private fun updateRows(list: List<Conversation>) = db.replace(table, list.filter { it.conversation_primary_key != 0 }.map(::values))

    /**
     * Writes the given entities as they stand. Any entity with key 0 is skipped, so an entity that
     * was never read back from the table is not written here.
     */
    fun updateConversationReadStatus(list: List<Conversation>) = updateRows(list)

    fun updateMessageAccessPrivatePhotoStatus(list: List<Conversation>) = updateRows(list)

    fun updateInviteUploadPhotoPhoto(list: List<Conversation>) = updateRows(list)

    /**
     * Sets canAccessMyPrivate on every message of the room, not on one message.
     */
    fun updateRequestAccessPrivatePhotoStatus(roomId: String, canAccessMyPrivate: Int) =
        update("room_id = ?", roomId) { this.canAccessMyPrivate = canAccessMyPrivate }

    fun updateMatchStatus(messageId: String, realChat: Int) = update("message_id = ?", messageId) { this.realChat = realChat }

    /**
     * The created time is replaced too, so the row may move in the ordered lists; the duration is
     * stored as a string.
     */
    fun updateConversationAudioUrl(url: String, localPhotoPath: String, localId: String, duration: Int, createTime: Long, attachId: String) =
        update("local_id = ?", localId) {
            this.url = url; this.localPhotoPath = localPhotoPath; this.duration = duration.toString(); created = createTime; this.attachId = attachId
        }

    fun updateConversationImageUrl(url: String, localPhotoPath: String, localId: String, width: Int, height: Int, createTime: Long, progress: Int, attachId: String) =
        update("local_id = ?", localId) {
            this.url = url; this.localPhotoPath = localPhotoPath; this.width = width; this.height = height
            created = createTime; this.progress = progress; this.attachId = attachId
        }

    fun updateConversationCanWinkByRoomId(roomId: String, canWink: Int) = update("room_id = ?", roomId) { this.canWink = canWink }

    fun updateConversationAnonymousRequestedProfile(roomId: String, sendUserId: String, anonymousRequestedProfile: Int) =
        update("room_id = ? AND sender_user_id = ?", roomId, sendUserId) { this.anonymousRequestedProfile = anonymousRequestedProfile }

    /**
     * The row is found by local id and room because the message id is what this call sets;
     * afterwards the row can be found by its message id.
     */
    fun updateConversationMessageStatus(messageId: String, localId: String, messageStatus: Int, roomId: String, width: Int, height: Int) =
        update("local_id = ? AND room_id = ?", localId, roomId) {
            this.messageId = messageId; this.messageStatus = messageStatus; this.width = width; this.height = height
        }

    fun updateChatroomMessageStatus(messageId: String, localId: String, messageStatus: Int, groupId: String, width: Int, height: Int) =
        update("local_id = ? AND group_id = ?", localId, groupId) {
            this.messageId = messageId; this.messageStatus = messageStatus; this.width = width; this.height = height
        }

    /**
     * Matched on message id and room. Content, type and typeId all change, and typeId also reaches
     * the type_id column on write.
     */
    fun updateMessageContent(messageId: String, content: String, roomId: String, type: String, typeId: Int) =
        update("message_id = ? AND (? = '' OR room_id = ?)", messageId, roomId, roomId) { this.content = content; this.type = type; this.typeId = typeId }

    /**
     * Matched on message id alone, across every room and group.
     */
    fun updateChatRoomMessageContent(messageId: String, content: String, type: String, typeId: Int) =
        update("message_id = ?", messageId) { this.content = content; this.type = type; this.typeId = typeId }

    /**
     * The list is copied into a mutable list before it is stored on the entity.
     */
    fun updateReactionStatusMessage(messageId: String, roomId: String, reactionInfo: List<ReactionInfo>) =
        update("message_id = ? AND room_id = ?", messageId, roomId) { this.reactionInfo = reactionInfo.toMutableList() }

    fun updateChatRoomReactionStatusMessage(messageId: String, reactionInfo: List<ReactionInfo>) =
        update("message_id = ?", messageId) { this.reactionInfo = reactionInfo.toMutableList() }

    /**
     * Only videoStatus.status is changed; the rest of videoStatus stays as stored.
     */
    fun updateVideoChatMessageContent(messageId: String, content: String, videoStatus: Int, duration: String) =
        update("message_id = ?", messageId) { this.content = content; this.videoStatus.status = videoStatus; this.duration = duration }

    /**
     * Found by local id; the call also gives the row its message id.
     */
    fun updateVideoChatMessageByLocalId(messageId: String, content: String, videoStatus: Int, duration: String, localId: String) =
        update("local_id = ?", localId) {
            this.messageId = messageId; this.content = content; this.videoStatus.status = videoStatus; this.duration = duration
        }

    fun updateVideoChatMessageContentByLocalId(messageId: String, content: String, localId: String) =
        update("local_id = ?", localId) { this.messageId = messageId; this.content = content }

    /**
     * Bolt read times are kept only in the JSON, inside boltInfo, so no column changes.
     */
    fun updateBoltMessageOp(messageId: String, oppositeReadTime: Long) =
        update("message_id = ?", messageId) { boltInfo.oppositeReadTime = oppositeReadTime }

    fun updateBoltMessageSelf(messageId: String, selfReadTime: Long) = update("message_id = ?", messageId) { boltInfo.iReadTime = selfReadTime }

    /**
     * Removes every message of one type in a room, matching the type on the type_id column.
     */
    fun deleteTipsMessage(roomId: String, typeId: Int) = db.exec(table, "DELETE FROM conversation WHERE room_id = ? AND type_id = ?", roomId, typeId)

    /** A reported image loses its url, or takes [imgHttpUrl] when one is given. */
    fun updateReportedImage(messageId: String, imgHttpUrl: String = "") = update("message_id = ?", messageId) { url = imgHttpUrl }

    fun updateCompanyInfo(messageId: String, info: String) = update("message_id = ?", messageId) { companyInfo = info }

    /**
     * Stored as the int's string, which is the form the reply rows compare against the recall
     * type.
     */
    fun updateReplyTypeId(messageId: String, replyTypeId: Int) = update("message_id = ?", messageId) { replyInfo.replyTypeId = replyTypeId.toString() }

    fun updateEnableAccessRequest(messageId: String, enableAccessRequest: Boolean) =
        update("message_id = ?", messageId) { this.enableAccessRequest = enableAccessRequest }

    fun updateDetectedStatus(messageId: String, status: Int) = update("message_id = ?", messageId) { detectedStatus = status }

    fun updateVoicePlayStatus(messageId: String, time: Long) = update("message_id = ?", messageId) { messageVoicePlay.read_time = time.toString() }

    fun deleteMessageByLocalId(localId: String, roomId: String) =
        db.exec(table, "DELETE FROM conversation WHERE local_id = ? AND room_id = ?", localId, roomId)

    /** A chat room's messages become [data]. */
    fun initChatRoomNewWorkData(data: List<Conversation>, groupId: String) = db.transaction {
        // The group's rows are deleted before the insert, inside one db.transaction call, so old
        // rows that the new data no longer holds do not remain.
        db.exec(table, "DELETE FROM conversation WHERE group_id = ?", groupId)
        insertList(data)
    }

    fun updateChatThemeByRoomId(showChatThemeTime: Int, roomId: String) =
        update("room_id = ?", roomId) { this.showChatThemeTime = showChatThemeTime }

    fun deleteMessageAfterBlock(roomId: String) = db.exec(table, "DELETE FROM conversation WHERE room_id = ?", roomId)

    /**
     * Deletes only that sender's messages from the group; the other members' messages stay.
     */
    fun chatRoomDeleteMessageAfterBlock(groupId: String, userId: String) =
        db.exec(table, "DELETE FROM conversation WHERE group_id = ? AND sender_user_id = ?", groupId, userId)
}
