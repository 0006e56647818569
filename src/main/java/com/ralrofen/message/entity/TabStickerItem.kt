/*
 * Sticker tab entry: id defaults to -1 and assetResource has a default, so callers may pass only
 * resource and type.
 */
package com.ralrofen.message.entity

class TabStickerItem(
    val id: Int? = -1,
    val resource: Int,
    val type: Int,
    val assetResource: String = ""
)
