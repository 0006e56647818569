package com.ralrofen.message.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.helper.PremiumWinkIconEntity
import com.ralrofen.message.entity.StickerIconInfo
import com.ralrofen.message.entity.TenorSearchResult

/**
 * Shared by the sticker panel's pages and the chat that holds them: a page posts what was picked,
 * the chat sends it.
 */
class SendMessageStickerModel : ViewModel() {
    val stickerIcon = MutableLiveData<StickerIconInfo>()
    val stickerJson = MutableLiveData<StickerIconInfo>()
    val stickerCustom = MutableLiveData<PhotoEntity>()
    val tenorGif = MutableLiveData<TenorSearchResult>()
    val premiumWinkJson = MutableLiveData<PremiumWinkIconEntity>()
}
