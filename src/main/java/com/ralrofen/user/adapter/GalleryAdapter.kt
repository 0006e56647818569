/*
 * Shows AssetEntity items as photo thumbnails plus a placeholder tile, and never reports more than
 * maxPhotoCount items. GalleryMultiTypeDelegate chooses the layout for each item, but convert
 * decides what to bind from the item's path. The PhotoPlaceHolder path gets the item-click
 * callback, and any other path loads its image and wires its delete icon to the delete callback.
 * showDelete only hides or shows that icon.
 */
package com.ralrofen.user.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.user.R

class GalleryAdapter(
    private val maxPhotoCount: Int,
    private val showDelete: Boolean = true
) : BaseDelegateMultiAdapter<AssetEntity, BaseViewHolder>() {

    private var onDeleteClick: ((data: AssetEntity) -> Unit)? = null
    private var onItemClick: (() -> Unit)? = null

    init {
        setMultiTypeDelegate(GalleryMultiTypeDelegate())
        getMultiTypeDelegate()
            ?.addItemType(0, R.layout.item_photo_album_add)
            ?.addItemType(1, R.layout.item_grid_photo)
    }

    fun setItemClick(onItemClick: () -> Unit) {
        this.onItemClick = onItemClick
    }

    fun setDeleteClick(onDeleteClick: (data: AssetEntity) -> Unit) {
        this.onDeleteClick = onDeleteClick
    }

    override fun getItemCount(): Int {
        // For example, maxPhotoCount 9 with 10 items reports 9, so the last item is never bound,
        // and at or below the cap the base count is used.
        return if (data.size > maxPhotoCount) maxPhotoCount else super.getItemCount()
    }

    override fun convert(holder: BaseViewHolder, item: AssetEntity) {
        when (item.path) {
            // The placeholder is recognised by its path string, so the item that acts as the add
            // tile must carry exactly this value.
            PhotoPlaceHolder -> {
                holder.itemView.click {
                    onItemClick?.invoke()
                }
            }

            else -> {
                val imageView = holder.getView<ImageView>(R.id.thumb)
                val deleteImage = holder.getView<ImageView>(R.id.ivDelete)

                if (showDelete) {
                    deleteImage.visible()
                } else {
                    deleteImage.gone()
                }
                // Thumbnails here use an 8dp corner radius.
                imageView.load(item.path, radius = 8.dp2Px())

                deleteImage.click {
                    // Passes the entity itself rather than its position.
                    onDeleteClick?.invoke(item)
                }
            }
        }
    }

    companion object {
        /**
         * Same text as the constant in FirstDaeIdeaGalleryAdapter, but the two are declared
         * separately.
         */
        const val PhotoPlaceHolder = "photo_placeHolder"
    }
}
