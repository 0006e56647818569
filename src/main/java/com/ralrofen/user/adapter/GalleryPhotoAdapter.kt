/*
 * Binds each PhotoEntity into the PhotoView of its page through the common load extension, passing
 * its image, crop info and cache flag. Loads run at high priority with the default avatar as
 * placeholder, and lifecycleOwner is handed to every load.
 */
package com.ralrofen.user.adapter

import androidx.lifecycle.LifecycleOwner
import com.bumptech.glide.Priority
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.chrisbanes.photoview.PhotoView
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.user.R

/**
 * 大图浏览: one photo of the user's albums per page, loaded with its crop and tied to
 * [lifecycleOwner].
 */
class GalleryPhotoAdapter(layoutResId: Int, data: MutableList<PhotoEntity>, private val lifecycleOwner: LifecycleOwner) :
    BaseQuickAdapter<PhotoEntity, BaseViewHolder>(layoutResId, data) {

    override fun convert(holder: BaseViewHolder, item: PhotoEntity) {
        holder.getView<PhotoView>(R.id.pv).load(
            item.image,
            placeholder = com.ralrofen.common.R.drawable.default_avatar,
            useCache = item.useCache,
            lifecycleOwner = lifecycleOwner,
            cropInfo = item.cropInfo,
            priority = Priority.HIGH
        )
    }
}
