/*
 * Shows the user's picked photos next to an "add photo" cell, choosing a layout for each entry by
 * comparing its path with PhotoPlaceHolder. getItemType maps the placeholder to type 0 and every
 * other entry to type 1, and init registers one layout for each of those numbers. In convert, the
 * add cell forwards taps to onItemClick, while a photo cell loads its thumbnail with an 8dp corner
 * radius and passes its own entry to onDeleteClick. Both callbacks stay null until the host calls
 * the setters, and taps do nothing while they are unset.
 */
package com.ralrofen.module_center.wedding

import android.widget.ImageView
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.Otherwise
import com.ralrofen.libs.extend.WithData
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.module_center.R

class UserProfileGalleryAdapter(private val maxPhotoCount: Int) :
    BaseDelegateMultiAdapter<AssetEntity, BaseViewHolder>() {
    init {

        // The placeholder entry is the "add photo" cell, every other entry is a photo
        setMultiTypeDelegate(object : BaseMultiTypeDelegate<AssetEntity>() {
            // For example, an entry whose path equals "photo_placeHolder" returns 0, and a photo
            // path returns 1.
            override fun getItemType(data: List<AssetEntity>, position: Int): Int {
                val mediaItem = data[position]
                return if (mediaItem.path == PhotoPlaceHolder) {
                    0
                } else {
                    1
                }
            }
        })
        // These numbers must match the values from getItemType, or the adapter has no layout to
        // inflate for a view type.
        getMultiTypeDelegate()?.addItemType(0, R.layout.item_idea_album_add)?.addItemType(
            1, R.layout.item_idea_photo
        )
    }

    companion object {
        const val PhotoPlaceHolder = "photo_placeHolder"
    }

    private var onDeleteClick: ((AssetEntity) -> Unit)? = null

    private var onItemClick: (() -> Unit)? = null

    fun setItemClick(onItemClick: () -> Unit) {
        this.onItemClick = onItemClick
    }

    fun setDeleteClick(onDeleteClick: (AssetEntity) -> Unit) {
        this.onDeleteClick = onDeleteClick
    }

    /**
     * With maxPhotoCount 9 and 10 entries, the count is 9, so the entry at index 9 is never bound.
     * When there are 9 or fewer entries, every entry is shown.
     */
    override fun getItemCount(): Int {
        if (data.size > maxPhotoCount){
            return maxPhotoCount
        }
        return super.getItemCount()
    }

    override fun convert(holder: BaseViewHolder, item: AssetEntity) {
        // ext records which branch applies: WithData for the add cell, whose tap is wired here,
        // and Otherwise for a photo cell.
        val ext = if (item.path == PhotoPlaceHolder) {
            holder.itemView.click {
                onItemClick?.invoke()
            }
            WithData(Unit)
        } else {
            Otherwise
        }
        when (ext) {
            is Otherwise -> {
                val thumb = holder.getView<ImageView>(R.id.thumb)
                val ivDelete = holder.getView<ImageView>(R.id.ivDelete)
                thumb.load(item.path, radius = dp2Px(8))
                // The lambda captures this cell's item, so the delete callback receives the entry
                // that was bound last.
                ivDelete.click { onDeleteClick?.invoke(item) }
                holder.itemView.click { }
            }
            is WithData -> ext.data
        }
    }


}
