/*
 * Serializable record of a locale and its tags; tags is nullable, so readers must handle a missing
 * list.
 */
package com.ralrofen.message.entity

import java.io.Serializable

data class TenorCategoriesEntity(
    val locale: String,
    val tags: List<Tag>?
) : Serializable
