/*
 * Shows custom photo albums in a RecyclerView, with an extra first tile for creating a new album,
 * so adapter positions are one ahead of list indexes. Each bound row passes its album to the
 * itemClick callback, and the create tile passes null.
 */
package com.ralrofen.user.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.data.entity.CustomAlbumEntity
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R

class CustomAlbumAdapter(
    val list: MutableList<CustomAlbumEntity>,
    private val itemClick: (customAlbum: CustomAlbumEntity?) -> Unit
) : RecyclerView.Adapter<CustomAlbumAdapter.CustomAlbumHolder>() {
    inner class CustomAlbumHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivPhoto: ImageView = view.findViewById(R.id.iv_photo)
        val tvTitle: TextView = view.findViewById(R.id.tv_album_title)
        val ivAddPhoto: ImageView = view.findViewById(R.id.iv_add_photo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomAlbumHolder {
        val view = UIHelper.inflate(parent.context, R.layout.item_custom_photos_album)
        return CustomAlbumHolder(view!!)
    }

    /**
     * One extra row for the create tile, so a list of 3 albums gives 4 rows.
     */
    override fun getItemCount() = list.size + 1

    override fun onBindViewHolder(holder: CustomAlbumHolder, position: Int) {
        if (position == 0) {
            gone(holder.ivPhoto)
            holder.ivAddPhoto.setImageResource(com.ralrofen.common.R.drawable.add_photo)
            holder.tvTitle.text = string(R.string.label_create_custom_album)
            holder.itemView.click { itemClick(null) }
        } else {
            // Position 0 is the create tile, so position 2 shows list[1].
            val customAlbum = list[position - 1]
            holder.itemView.click { itemClick(customAlbum) }
            holder.tvTitle.text = customAlbum.name + " (${customAlbum.photos.size})"
            // Views are recycled, so each branch sets ivPhoto visibility and the ivAddPhoto image
            // again instead of relying on what an earlier binding left.
            if (customAlbum.photos.isNotEmpty()) {
                visible(holder.ivPhoto)
                // The album's last photo is its cover, loaded with 4 dp rounded corners.
                val cover = customAlbum.photos.last()
                holder.ivPhoto.apply {
                    setPadding(0, 0, 0, 0)
                    load(
                        cover.url, radius = dp2Px(4),
                        useCache = cover.useCache,
                        cropInfo = cover.cropInfo
                    )
                }
                holder.ivAddPhoto.setImageResource(com.ralrofen.common.R.drawable.add_photo)
            } else {
                gone(holder.ivPhoto)
                holder.ivAddPhoto.setImageResource(R.drawable.ic_empty_custom_album)
            }
        }
    }
}
