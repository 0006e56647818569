/*
 * Binds one row per Album for the album picker: the row's image loads from the album's firstUri
 * with rounded corners, and its label is the album name.
 */
package com.ralrofen.common.activity.photo.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.gallery.Album
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.dimen

/**
 * The photo albums of the device: each album's first photo and its name.
 */
class AlbumAdapter : BaseQuickAdapter<Album, BaseViewHolder>(R.layout.item_select_images_album) {
    override fun convert(holder: BaseViewHolder, item: Album) {
        // The corner radius comes from the size_5dp dimension resource, resolved through the
        // adapter's context.
        holder.getView<ImageView>(R.id.iv_image)
            .load(item.firstUri, "option_corner", radius = context.dimen(R.dimen.size_5dp))
        holder.getView<TextView>(R.id.tv_folder_name).text = item.name
    }
}
