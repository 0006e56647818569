package com.ralrofen.user.adapter

import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.ralrofen.libs.gallery.entity.AssetEntity

/**
 * GalleryAdapter's item types: 0 for the placeholder (the add tile), 1 for a photo.
 */
class GalleryMultiTypeDelegate : BaseMultiTypeDelegate<AssetEntity>() {
    override fun getItemType(data: List<AssetEntity>, position: Int) =
        if (data[position].path == GalleryAdapter.PhotoPlaceHolder) 0 else 1
}
