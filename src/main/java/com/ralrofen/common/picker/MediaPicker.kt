package com.ralrofen.common.picker

import android.content.Context
import androidx.lifecycle.LifecycleOwner

/**
 * Entry of the media picker: MediaPicker.with(context, owner).byChoosePhoto() or .byEdit(). The
 * callbacks kept in MediaPickerHelper are released when the owner is destroyed.
 */
class MediaPicker private constructor(private val context: Context) {

    /** Picks photos (select type 1) from the gallery. */
    fun byChoosePhoto() = ChooseMediaProvider(context, 1)

    /** Crops the given photos. */
    fun byEdit() = EditPhotoProvider(context)

    companion object {
        fun with(context: Context, owner: LifecycleOwner): MediaPicker {
            val observer = MediaPickerHelper.getInstance().getSingleObserver()
            owner.lifecycle.removeObserver(observer)
            owner.lifecycle.addObserver(observer)
            return MediaPicker(context)
        }
    }
}
