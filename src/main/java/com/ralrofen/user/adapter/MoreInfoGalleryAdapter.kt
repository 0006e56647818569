/*
 * Shows a list of image strings in which the PhotoPlaceHolder value becomes an add cell and every
 * other string becomes a rounded thumbnail. The type delegate picks the layout, and
 * getDefItemCount caps the row count unless maxPhotoCount is NOT_ACTION. Click handlers are
 * attached through setters and stay null until set, so clicks before then do nothing. isGrid fixes
 * the cell size, while isVideo can be changed later and shows a video overlay on every thumbnail
 * bound afterwards.
 */
package com.ralrofen.user.adapter

import android.view.ViewGroup
import android.widget.ImageView
import android.view.View
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R

/**
 * A maxPhotoCount of NOT_ACTION means no cap and no delete button. Any other value caps the shown items
 * and enables delete.
 */
class MoreInfoGalleryAdapter(private val maxPhotoCount: Int, private val isGrid: Boolean = false, var isVideo: Boolean = false) :
        BaseDelegateMultiAdapter<String, BaseViewHolder>() {
    /**
     * Receives the photo's current adapter position.
     */
    private var onItemClick: ((position: Int) -> Unit)? = null
    /**
     * Called by the add cell, which reports no position.
     */
    private var onAddItemClick: (() -> Unit)? = null
    /**
     * Receives the item string together with its current position. It is only wired when
     * maxPhotoCount is not NOT_ACTION.
     */
    private var onDeleteClick: ((item: String, position: Int) -> Unit)? = null

    init {
        setMultiTypeDelegate(object : BaseMultiTypeDelegate<String>() {
            override fun getItemType(data: List<String>, position: Int): Int {
                // Uses plain string equality. For example, ["a.jpg", PhotoPlaceHolder] gives
                // TYPE_PHOTO and then TYPE_ADD.
                return if (data[position] == PhotoPlaceHolder) TYPE_ADD else TYPE_PHOTO
            }
        })
        getMultiTypeDelegate()?.addItemType(TYPE_ADD, R.layout.item_photo_album_add)?.addItemType(TYPE_PHOTO, R.layout.item_grid_photo)
    }

    fun setItemClick(onItemClick: (position: Int) -> Unit) {
        this.onItemClick = onItemClick
    }

    fun setAddItemClick(onAddItemClick: () -> Unit) {
        this.onAddItemClick = onAddItemClick
    }

    fun setDeleteClick(onDeleteClick: (item: String, position: Int) -> Unit) {
        this.onDeleteClick = onDeleteClick
    }

    override fun getDefItemCount(): Int {
        return if (maxPhotoCount == NOT_ACTION) {
            super.getDefItemCount()
        } else {
            // With maxPhotoCount 3 and 5 strings, only the first 3 rows are shown, so a
            // placeholder placed at the end would be cut off.
            data.size.coerceAtMost(maxPhotoCount)
        }
    }

    override fun convert(holder: BaseViewHolder, item: String) {
        // Layout params are replaced on every bind. Grid cells fill the width, and all other cells
        // are a fixed 100dp square.
        holder.itemView.layoutParams = if (isGrid) {
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            ViewGroup.LayoutParams(100.dp2Px(), 100.dp2Px())
        }

        if (holder.itemViewType == TYPE_ADD) {
            holder.itemView.click {
                onAddItemClick?.invoke()
            }
        } else {
            val imageView = holder.getView<ImageView>(R.id.thumb)
            val ivDelete = holder.getView<ImageView>(R.id.ivDelete)
            val view_video_bg = holder.getView<View>(R.id.view_video_bg)
            val ivPlayVideo = holder.getView<ImageView>(R.id.ivPlayVideo)
            // The overlay and play icon follow isVideo as it is at bind time, so changing it only
            // affects rows bound afterwards.
            view_video_bg.visible(isVideo)
            ivPlayVideo.visible(isVideo)
            imageView.load(item, radius = 4.dp2Px())

            if (maxPhotoCount == NOT_ACTION) {
                ivDelete.gone()
            } else {
                // 添加删除监听
                ivDelete.click {
                    // Sends the string captured at bind time along with the position read at click
                    // time.
                    onDeleteClick?.invoke(item, holder.bindingAdapterPosition)
                }
            }
            holder.itemView.click {
                onItemClick?.invoke(holder.bindingAdapterPosition)
            }
        }

    }

    companion object {
        const val NOT_ACTION = -1
        const val PhotoPlaceHolder = "photo_placeHolder"
        const val TYPE_ADD = 0
        const val TYPE_PHOTO = 1
    }
}
