/*
 * Serializable record pairing a locale with a non-null list of result strings.
 */
package com.ralrofen.message.entity

import java.io.Serializable

data class TenorSearchSugOrAutocompleteEntity(
    val locale: String,
    val results: List<String>
) : Serializable
