/*
 * Advice item with a title and content, both empty by default.
 */
package com.ralrofen.common.data.entity

data class AdviceEntity(
    var content: String = "",
    var title: String = ""
)
