package com.ralrofen.message.entity

/**
 * A sticker of the sticker panel: an icon drawn from resource, or an animation read from the asset
 * assetResource. Its id is the content of the message that sends it.
 */
class StickerIconInfo(
    val id: String,
    val resource: Int = -1,
    val description: String = "",
    val assetResource: String = ""
)
