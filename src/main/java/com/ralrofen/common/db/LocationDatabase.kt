package com.ralrofen.common.db

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ralrofen.libs.BaseApplication
import org.json.JSONObject

/**
 * The countries and states that the location pickers read, in location.db, filled from the
 * bundled location.json when the database is created.
 */
class LocationDatabase private constructor() :
    SQLiteOpenHelper(BaseApplication.gContext, "location.db", null, 1) {

    companion object {
        @get:JvmName("instance")
        val instance by lazy { LocationDatabase() }
        fun getInstance() = instance
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE country (id TEXT PRIMARY KEY, name TEXT NOT NULL, abbr TEXT NOT NULL DEFAULT '', code TEXT NOT NULL DEFAULT '', weight INTEGER NOT NULL DEFAULT 0, is_developed INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE state (id TEXT PRIMARY KEY, country_id TEXT NOT NULL, name TEXT NOT NULL, abbr TEXT NOT NULL DEFAULT '')")
        // The rows come with the app: location.json holds each table's rows by column name.
        val json = JSONObject(BaseApplication.gContext.assets.open("location.json").bufferedReader().use { it.readText() })
        for (table in listOf("country", "state")) {
            val rows = json.getJSONArray(table)
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                val columns = row.keys().asSequence().toList()
                db.execSQL("INSERT INTO $table (${columns.joinToString()}) VALUES (${columns.joinToString { "?" }})",
                    columns.map { row.get(it) }.toTypedArray())
            }
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun locationDao() = LocationDao(readableDatabase)
}
