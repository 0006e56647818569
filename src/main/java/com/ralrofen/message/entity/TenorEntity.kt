/*
 * Serializable record of a locale, a next string and a non-null list of TenorSearchResult entries.
 */
package com.ralrofen.message.entity

import java.io.Serializable

data class TenorEntity(
    val locale: String,
    val next: String,
    val results: List<TenorSearchResult>
) : Serializable
