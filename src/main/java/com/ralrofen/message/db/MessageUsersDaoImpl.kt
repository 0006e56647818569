/*
 * Each method maps between MessageUsers and the message_users row. values writes the columns plus
 * the whole entity as JSON, and row decodes the JSON and then overwrites it with the columns.
 * Writes go through the database's replace or exec, so every write reloads the observed lists from
 * getAllUsers and getAllUnReadUsers. Arguments are bound by position, so each call passes them in
 * the order their named parameters first appear in the SQL.
 */
package com.ralrofen.message.db

import android.content.ContentValues
import android.database.Cursor
import androidx.lifecycle.LiveData

/**
 * MessageUsersDao on message.db: each method runs the SQL of its @Query, whose named parameters
 * SQLite numbers in the order they first appear.
 */
class MessageUsersDaoImpl(private val db: MessageDatabase) : MessageUsersDao {
    /**
     * This name keys the change notifications as well as the writes.
     */
    private val table = "message_users"

    /**
     * The columns win over the JSON: a null conversation_id column is read back as an empty
     * roomId, whatever the JSON held.
     */
    private fun row(c: Cursor) = db.gson.fromJson(c.getString(c.getColumnIndexOrThrow("data")), MessageUsers::class.java).apply {
        fun long(name: String) = c.getLong(c.getColumnIndexOrThrow(name))
        fun int(name: String) = c.getInt(c.getColumnIndexOrThrow(name))
        fun str(name: String) = c.getString(c.getColumnIndexOrThrow(name)) ?: ""
        userId = str("user_id"); lastMessageCreated = long("last_message_created"); draft = str("draft")
        draftCreated = long("draft_created"); newMessageCnt = int("un_read_num"); status = int("user_status")
        likedMe = int("liked_me_status"); matchedExpired = int("matched_expired"); topTime = long("is_topped")
        canAccessMyPrivate = int("msg_can_not_deliver"); roomId = str("conversation_id"); canWink = int("can_wink")
        reactionType = int("reaction_type"); backgroundUrl = str("background_url"); backgroundAttachId = str("background_itemId")
        teamChannelIsOpen = str("open")
    }

    private fun values(u: MessageUsers) = ContentValues().apply {
        put("user_id", u.userId); put("last_message_created", u.lastMessageCreated); put("draft", u.draft)
        put("draft_created", u.draftCreated); put("un_read_num", u.newMessageCnt); put("user_status", u.status)
        put("liked_me_status", u.likedMe); put("matched_expired", u.matchedExpired); put("is_topped", u.topTime)
        put("msg_can_not_deliver", u.canAccessMyPrivate); put("conversation_id", u.roomId); put("can_wink", u.canWink)
        put("reaction_type", u.reactionType); put("background_url", u.backgroundUrl); put("background_itemId", u.backgroundAttachId)
        // The JSON is encoded from the same object, so it matches the columns at the time of the
        // write.
        put("open", u.teamChannelIsOpen); put("data", db.gson.toJson(u))
    }

    private fun select(sql: String, vararg args: Any?) = db.query(sql, args.toList(), ::row)

    override fun insert(obj: MessageUsers) = db.replace(table, listOf(values(obj)))

    /**
     * Null entries are dropped; an empty list still runs a transaction and notifies the observers.
     */
    override fun insertList(obj: List<MessageUsers?>) = db.replace(table, obj.filterNotNull().map(::values))

    /**
     * Only userId identifies the row to delete; the rest of the object is ignored.
     */
    override fun delete(obj: MessageUsers) = db.exec(table, "DELETE FROM message_users WHERE user_id = ?", obj.userId)

    override fun getAllUsers(): LiveData<List<MessageUsers>> =
        db.live(table) { select("SELECT * FROM message_users ORDER BY last_message_created DESC") }

    override suspend fun getDraftByUserId(userId: String): MessageUsers? =
        select("SELECT * FROM message_users where user_id = :userId", userId).firstOrNull()

    override fun getUsersByIds(vararg userIds: String): List<MessageUsers> =
        select("SELECT * FROM message_users where user_id in (:userIds)".replace(":userIds", userIds.joinToString(",") { "?" }), *userIds)

    override suspend fun updateDraft(userId: String, draftCreated: Long, lastMessageCreated: Long, draftStr: String) =
        db.exec(table, "UPDATE message_users SET draft = :draftStr, draft_created = :draftCreated WHERE user_id = :userId AND last_message_created <= :lastMessageCreated", draftStr, draftCreated, userId, lastMessageCreated)

    override suspend fun getAllChatUsers(): List<MessageUsers> = select("SELECT * FROM message_users ORDER BY last_message_created DESC")

    override suspend fun cleanUpUnReadCount(userId: String) =
        db.exec(table, "UPDATE message_users SET un_read_num = 0 WHERE user_id = :userId", userId)

    override fun getAllUnReadUsers(): LiveData<List<MessageUsers>> =
        db.live(table) { select("SELECT * FROM message_users WHERE un_read_num > 0 ORDER BY last_message_created DESC") }

    override suspend fun updateUserStatus(userId: String, status: Int) =
        db.exec(table, "UPDATE message_users SET user_status = :status WHERE user_id = :userId", status, userId)

    override suspend fun updateUserListMatchStatus(userId: String, liked: Int, likedMe: Int, matchedExpired: Int) =
        db.exec(table, "UPDATE message_users SET user_status = :liked, liked_me_status = :likedMe, matched_expired = :matchedExpired WHERE user_id = :userId", liked, likedMe, matchedExpired, userId)

    override suspend fun deleteAll() = db.exec(table, "DELETE FROM message_users")

    /**
     * The delete and the inserts commit together or not at all; the observers are told twice, once
     * by exec and once by replace.
     */
    override suspend fun pullToRefresh(obj: List<MessageUsers>) = db.transaction { db.exec(table, "DELETE FROM message_users"); insertList(obj) }

    override suspend fun upDateLastMessage(obj: MessageUsers) {
        val v = values(obj)
        // Every column and the JSON of an existing row are overwritten; an unknown userId changes
        // no row, yet the observers still reload.
        db.writableDatabase.update(table, v, "user_id = ?", arrayOf(obj.userId))
        db.changed(table)
    }

    override suspend fun updateTopTime(userId: String, msgTopTime: Long) =
        db.exec(table, "UPDATE message_users SET is_topped = :msgTopTime WHERE user_id = :userId", msgTopTime, userId)

    override suspend fun upDateLastCanAccessMyPrivate(userId: String, canAccessMyPrivate: Int) =
        db.exec(table, "UPDATE message_users SET msg_can_not_deliver = :canAccessMyPrivate WHERE user_id = :userId", canAccessMyPrivate, userId)

    override suspend fun updateConversationCanWinkByRoomId(roomId: String, canWink: Int) =
        db.exec(table, "UPDATE message_users SET can_wink = :canWink WHERE conversation_id = :roomId", canWink, roomId)

    override suspend fun updateConversationReactionByRoomId(roomId: String, reactionType: Int) =
        db.exec(table, "UPDATE message_users SET reaction_type = :reactionType WHERE conversation_id = :roomId", reactionType, roomId)

    override suspend fun updateSentMessageStatus(userId: String, sentMessageStatus: Int) =
        db.exec(table, "UPDATE message_users SET user_status = :sentMessageStatus WHERE user_id = :userId", sentMessageStatus, userId)

    override suspend fun updateChatThemeData(userId: String, backgroundUrl: String, backgroundAttachId: String) =
        db.exec(table, "UPDATE message_users SET background_url = :backgroundUrl, background_itemId = :backgroundAttachId WHERE user_id = :userId", backgroundUrl, backgroundAttachId, userId)

    override suspend fun updateTeamChannelIsOpen(messageType: String, isOpen: String) =
        db.exec(table, "UPDATE message_users SET open = :isOpen WHERE conversation_id = :messageType", isOpen, messageType)
}
