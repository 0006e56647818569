/*
 * Immutable reaction option; resource defaults to -1, description and asset to empty.
 */
package com.ralrofen.message.entity

class CustomReactionOptionInfo(
    val id: Int,
    val resource: Int = -1,
    val description: String = "",
    val assetResource: String = ""
)
