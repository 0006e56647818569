package com.ralrofen.message

import com.ralrofen.message.entity.StickerIconInfo

/**
 * The built-in stickers. A sticker message carries the sticker's id; an id not in these lists
 * gives null, which the rows show as an unsupported sticker.
 */
object ChatStickerHelper {

    val stickerIconList = listOf(
        StickerIconInfo("icon_love", com.ralrofen.common.R.drawable.emoji_love_1, "Love"),
        StickerIconInfo("icon_kiss", com.ralrofen.common.R.drawable.emoji_kiss_1, "Kiss"),
        StickerIconInfo("icon_nice", com.ralrofen.common.R.drawable.emoji_nice_1, "Nice"),
        StickerIconInfo("icon_belittle", com.ralrofen.common.R.drawable.emoji_belittle_1, "Boo")
    )

    val stickerApngList = listOf(
        StickerIconInfo("anim_huaxin", description = "Heart eyes", assetResource = "emoji/huaxin.png")
    )

    fun getIcon(message: String?): Int? = stickerIconList.firstOrNull { it.id == message }?.resource

    fun getJson(message: String?): String? = stickerApngList.firstOrNull { it.id == message }?.assetResource

    fun getIconDescription(message: String?): String =
        stickerIconList.firstOrNull { it.id == message }?.description ?: ""

    fun getJsonEmojiDescription(message: String?): String =
        stickerApngList.firstOrNull { it.id == message }?.description ?: ""
}
