/*
 * Every write goes through exec or replace, and each one tells the observers registered for that
 * table to reload. A live list joins the shared observers only while it is observed. Its reloads
 * run its query on the single IO thread and post the rows to LiveData. The DAOs reuse gson for the
 * JSON in `data`, and they send raw SQL through query, exec, replace and transaction.
 */
package com.ralrofen.message.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.lifecycle.LiveData
import com.google.gson.Gson
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * The chat users (message_users) and messages (conversation) kept on the device, in message.db.
 * Each row holds the whole entity as JSON in `data`, and the columns the queries filter, sort or
 * set beside it; a read lays the columns over the JSON.
 */
class MessageDatabase private constructor(context: Context) : SQLiteOpenHelper(context, "message.db", null, 1) {
    /**
     * The DAOs share this one Gson, both to write the `data` JSON and to read it back.
     */
    val gson = Gson()
    /**
     * changed iterates a snapshot of this list, so a list that starts or stops being observed
     * during a reload pass does not disturb it.
     */
    private val observers = CopyOnWriteArrayList<TableLiveData<*>>()
    /**
     * One thread, so reloads run one at a time in the order they were asked for.
     */
    private val io = Executors.newSingleThreadExecutor()

    companion object {
        @Volatile
        private var db: MessageDatabase? = null

        // Double-checked creation under the companion's lock, using the application context when
        // there is one.
        fun getInstance(context: Context): MessageDatabase =
            db ?: synchronized(this) { db ?: MessageDatabase(context.applicationContext ?: context).also { db = it } }
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE message_users (user_id TEXT PRIMARY KEY NOT NULL, last_message_created INTEGER NOT NULL DEFAULT 0, draft TEXT NOT NULL DEFAULT '', draft_created INTEGER NOT NULL DEFAULT 0, un_read_num INTEGER NOT NULL DEFAULT 0, user_status INTEGER NOT NULL DEFAULT 0, liked_me_status INTEGER NOT NULL DEFAULT 0, matched_expired INTEGER NOT NULL DEFAULT 0, is_topped INTEGER NOT NULL DEFAULT 0, msg_can_not_deliver INTEGER NOT NULL DEFAULT 0, conversation_id TEXT, can_wink INTEGER NOT NULL DEFAULT 0, reaction_type INTEGER NOT NULL DEFAULT 0, background_url TEXT NOT NULL DEFAULT '', background_itemId TEXT NOT NULL DEFAULT '', open TEXT NOT NULL DEFAULT '', data TEXT NOT NULL)")
        db.execSQL("CREATE TABLE conversation (conversation_primary_key INTEGER PRIMARY KEY AUTOINCREMENT, message_id TEXT NOT NULL DEFAULT '', local_id TEXT NOT NULL DEFAULT '', room_id TEXT NOT NULL DEFAULT '', group_id TEXT NOT NULL DEFAULT '', type_id INTEGER NOT NULL DEFAULT 0, sender_user_id TEXT, created INTEGER NOT NULL DEFAULT 0, data TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun messageUsersDao(): MessageUsersDao = MessageUsersDaoImpl(this)

    fun conversationDao() = ConversationDao(this)

    /**
     * Each argument is bound as its toString text. Rows are read until the cursor ends, or until
     * row returns null, which stops the list early. The cursor is closed by use.
     */
    fun <T> query(sql: String, args: List<Any?>, row: (Cursor) -> T): List<T> =
        readableDatabase.rawQuery(sql, args.map { it?.toString() }.toTypedArray()).use { c ->
            generateSequence { if (c.moveToNext()) row(c) else null }.toList()
        }

    /** Runs [sql] with [args] and tells the observers of [table]. */
    fun exec(table: String, sql: String, vararg args: Any?) {
        // A Boolean is bound as 1 or 0; every other value is passed as it is.
        writableDatabase.execSQL(sql, args.map { if (it is Boolean) (if (it) 1 else 0) else it }.toTypedArray())
        changed(table)
    }

    fun replace(table: String, values: List<ContentValues>) {
        writableDatabase.run {
            beginTransaction()
            try {
                // CONFLICT_REPLACE turns a row with an existing key into a replacement of the old
                // row. Every row goes in one transaction, and observers are told once, after it
                // ends.
                values.forEach { insertWithOnConflict(table, null, it, SQLiteDatabase.CONFLICT_REPLACE) }
                setTransactionSuccessful()
            } finally {
                endTransaction()
            }
        }
        changed(table)
    }

    /** Runs [block] in one transaction. */
    fun <T> transaction(block: () -> T): T {
        writableDatabase.beginTransaction()
        try {
            // The transaction is marked successful only if block returns; if it throws,
            // endTransaction rolls back and the exception propagates.
            return block().also { writableDatabase.setTransactionSuccessful() }
        } finally {
            writableDatabase.endTransaction()
        }
    }

    /**
     * Only lists that observe this table reload; the other tables' lists stay as they are.
     */
    fun changed(table: String) = observers.filter { it.table == table }.forEach { it.reload() }

    /** A query's rows that load again on the IO thread whenever [table] changes while observed. */
    fun <T> live(table: String, load: () -> T): LiveData<T> = TableLiveData(table, load)

    inner class TableLiveData<T>(val table: String, private val load: () -> T) : LiveData<T>() {
        // The query runs on the IO thread, so the result goes out by postValue; if several posts
        // arrive before the main thread delivers, only the last one is seen.
        fun reload() = io.execute { postValue(load()) }

        // Registering and reloading at once makes a newly observed list show the current rows
        // without waiting for the next write.
        override fun onActive() {
            observers.add(this)
            reload()
        }

        override fun onInactive() {
            observers.remove(this)
        }
    }
}
