/*
 * Holds the picked gallery items as LiveData. Each change sets a new list, so observers are
 * notified.
 */
package com.ralrofen.common.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralrofen.common.widget.gallery.GalleryModel

/**
 * The photos picked for upload, shared by the pages of the picker.
 */
class UploadPhotoViewModel : ViewModel() {
    val galleryListItem = MutableLiveData<List<GalleryModel>>(emptyList())

    fun add(item: GalleryModel) {
        // Appends the item without checking for duplicates.
        galleryListItem.value = (galleryListItem.value ?: emptyList()) + item
    }

    fun remove(item: GalleryModel) {
        galleryListItem.value = (galleryListItem.value ?: emptyList()).filterNot {
            // Drops the same instance and also any item whose truePath and path are both equal to
            // the given item's.
            it === item || (it.truePath == item.truePath && it.path == item.path)
        }
    }

    fun clear() {
        galleryListItem.value = emptyList()
    }
}
