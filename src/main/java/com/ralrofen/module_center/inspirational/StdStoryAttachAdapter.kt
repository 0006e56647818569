/*
 * Shows a list of strings as a photo picker row or grid, where an entry equal to PhotoPlaceHolder
 * becomes an add button and any other entry becomes a thumbnail loaded from that string. Callers
 * register click callbacks through the setters, and convert calls them only when a view is
 * clicked. maxPhotoCount caps how many entries are shown; when it is NOT_ACTION there is no cap
 * and thumbnails get no delete icon.
 */
package com.ralrofen.module_center.inspirational

import android.view.ViewGroup
import android.widget.ImageView
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.module_center.R

class StdStoryAttachAdapter(private val maxPhotoCount: Int, private val isGrid: Boolean = false) :
    BaseDelegateMultiAdapter<String, BaseViewHolder>() {

    companion object {
        const val TYPE_ADD = 0
        const val TYPE_PHOTO = 1
        const val PhotoPlaceHolder = "photo_placeHolder"
        /**
         * Sentinel for maxPhotoCount that turns off the item cap and hides the delete icon on each
         * photo.
         */
        const val NOT_ACTION = -1
    }

    /**
     * All callbacks are nullable, so a click before a setter is called does nothing.
     */
    private var onItemClick: ((Int) -> Unit)? = null
    fun setItemClick(onItemClick: (Int) -> Unit) {
        this.onItemClick = onItemClick
    }

    private var onAddItemClick: (() -> Unit)? = null
    fun setAddItemClick(onAddItemClick: () -> Unit) {
        this.onAddItemClick = onAddItemClick
    }

    private var onDeleteClick: ((String, Int) -> Unit)? = null
    fun setDeleteClick(onDeleteClick: (data: String, position: Int) -> Unit) {
        this.onDeleteClick = onDeleteClick
    }

    /**
     * Shows only the first maxPhotoCount entries. For example, with a max of 9 and 10 entries,
     * index 9 is never bound, even if it is the placeholder.
     */
    override fun getDefItemCount(): Int {
        return if (maxPhotoCount == NOT_ACTION) {
            super.getDefItemCount()
        } else {
            data.size.coerceAtMost(maxPhotoCount)
        }
    }

    init {
        // Placeholder entries show the add button, all others are photos
        setMultiTypeDelegate(object : BaseMultiTypeDelegate<String>() {
            override fun getItemType(data: List<String>, position: Int): Int {
                return if (data[position] == PhotoPlaceHolder) TYPE_ADD else TYPE_PHOTO
            }
        })
        // Each view type gets its own layout, and only the photo layout is expected to hold the
        // thumb and ivDelete views.
        getMultiTypeDelegate()?.addItemType(TYPE_ADD, R.layout.item_idea_album_add)
            ?.addItemType(TYPE_PHOTO, R.layout.item_idea_photo)
    }

    override fun convert(holder: BaseViewHolder, item: String) {
        // Grid items fill the width and wrap their height; otherwise each item is a fixed 100dp
        // square.
        holder.itemView.layoutParams =
            if (isGrid) ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            else ViewGroup.LayoutParams(100.dp2Px(), 100.dp2Px())
        // The view type comes from the delegate above, so the add layout only ever binds the
        // placeholder string.
        when (holder.itemViewType) {
            TYPE_ADD -> {
                holder.itemView.click {
                    onAddItemClick?.invoke()
                }
            }

            else -> {
                val ivThumb = holder.getView<ImageView>(R.id.thumb)
                val ivDel = holder.getView<ImageView>(R.id.ivDelete)
                // The item string itself is the image source, drawn with 4dp rounded corners.
                ivThumb.load(item, radius = 4.dp2Px())
                if (maxPhotoCount == NOT_ACTION) {
                    ivDel.gone()
                } else {
                    ivDel.click {
                        // bindingAdapterPosition is read when the click happens rather than at
                        // bind time, so it is still correct after earlier items are removed.
                        onDeleteClick?.invoke(item, holder.bindingAdapterPosition)
                    }
                }
                holder.itemView.click {
                    onItemClick?.invoke(holder.bindingAdapterPosition)
                }
            }
        }
    }
}
