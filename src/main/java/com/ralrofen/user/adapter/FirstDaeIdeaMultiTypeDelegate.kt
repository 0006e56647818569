package com.ralrofen.user.adapter

import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate

/**
 * FirstDaeIdeaGalleryAdapter's item types: the placeholder is the add tile, any other string a photo.
 */
class FirstDaeIdeaMultiTypeDelegate : BaseMultiTypeDelegate<String>() {
    override fun getItemType(data: List<String>, position: Int) =
        if (data[position] == FirstDaeIdeaGalleryAdapter.PhotoPlaceHolder) FirstDaeIdeaGalleryAdapter.TYPE_ADD
        else FirstDaeIdeaGalleryAdapter.TYPE_PHOTO
}
