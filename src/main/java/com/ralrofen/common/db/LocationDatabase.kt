package com.ralrofen.common.db

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ralrofen.libs.BaseApplication

/**
 * The countries and states that the location pickers read, in location.db.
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
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun locationDao() = LocationDao(readableDatabase)
}
