/*
 * Publishes the chosen gallery items through LiveData; select replaces the whole list using
 * setValue, so it must run on the main thread.
 */
package com.ralrofen.message.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralrofen.common.widget.gallery.GalleryModel

class SendMessageImageModel : ViewModel() {
    var galleryListItem = MutableLiveData<List<GalleryModel>>()

    fun select(item: List<GalleryModel>) {
        galleryListItem.value = item
    }
}
