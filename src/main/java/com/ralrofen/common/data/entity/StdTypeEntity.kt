/*
 * Immutable record that pairs an id with a name and a word.
 */
package com.ralrofen.common.data.entity

data class StdTypeEntity(
    val id: String,
    val name: String,
    val word: String
)
