/*
 * Builds SQL strings from two fixed column lists and runs each through one query helper that maps
 * every cursor row to a country or state entity and closes the cursor when done. Lookups by id or
 * name return the first row found, or null when there is none; list methods return every matching
 * row.
 */
package com.ralrofen.common.db

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Reads countries and states from the location database.
 */
class LocationDao(private val db: SQLiteDatabase) {

    /**
     * The column order in both strings must match the getString and getInt indices in countries
     * and states, so reordering a column here shifts the fields.
     */
    private val countryColumns = "SELECT id, name, abbr, code, weight, is_developed FROM country"
    private val stateColumns = "SELECT id, country_id, name, abbr FROM state"

    /**
     * Rows are sorted by weight, highest first, and then by name.
     */
    fun getCountryList(): List<DbCountryEntity> = countries("$countryColumns ORDER BY weight DESC, name")

    /** The countries whose ids are in [ids]. */
    fun getCountryLimitList(ids: List<String>): List<DbCountryEntity> =
        countries("$countryColumns WHERE id IN (${ids.joinToString(",") { "?" }})", ids.map { it.trim() })

    fun getCountryById(id: String): DbCountryEntity? = countries("$countryColumns WHERE id = ?", listOf(id)).firstOrNull()

    /**
     * COLLATE NOCASE makes the match ignore letter case, so "france" finds "France"; if several
     * rows match, only the first is kept.
     */
    fun getCountryByName(name: String): DbCountryEntity? =
        countries("$countryColumns WHERE name = ? COLLATE NOCASE", listOf(name)).firstOrNull()

    fun getStateListByCountryId(countryId: String): List<DbStateEntity> =
        states("$stateColumns WHERE country_id = ? ORDER BY name", listOf(countryId))

    /**
     * Gives the same result as getStateListByCountryId, because both names lead to one query.
     */
    fun getStateList(countryId: String): List<DbStateEntity> = getStateListByCountryId(countryId)

    fun getStateById(id: String): DbStateEntity? = states("$stateColumns WHERE id = ?", listOf(id)).firstOrNull()

    fun getStateByCountryIdAndName(countryId: String, name: String): DbStateEntity? =
        states("$stateColumns WHERE country_id = ? AND name = ? COLLATE NOCASE", listOf(countryId, name)).firstOrNull()

    /**
     * The arguments follow countryColumns in order: id, name, abbr, code, weight, is_developed.
     */
    private fun countries(sql: String, args: List<String> = emptyList()) = query(sql, args) {
        DbCountryEntity(it.getString(0), it.getString(1), it.getString(2), it.getString(3), it.getInt(4), it.getInt(5))
    }

    private fun states(sql: String, args: List<String>) = query(sql, args) {
        DbStateEntity(it.getString(0), it.getString(1), it.getString(2), it.getString(3))
    }

    /**
     * generateSequence ends at the first null, which comes once moveToNext runs past the last row.
     * use closes the cursor even if a row mapping throws.
     */
    private fun <T> query(sql: String, args: List<String>, row: (Cursor) -> T): List<T> =
        db.rawQuery(sql, args.toTypedArray()).use { c -> generateSequence { if (c.moveToNext()) row(c) else null }.toList() }
}
