/*
 * Shows a list of photo paths as thumbnails plus an add tile, either in a grid or as fixed 100dp
 * squares, and forwards taps to callbacks set by the owner. FirstDaeIdeaMultiTypeDelegate assigns
 * each entry its type. TYPE_ADD entries get only the add callback, and the others load their image
 * and get the item and delete callbacks. Passing NOT_ACTION as maxPhotoCount makes the list
 * read-only, with no count cap and the delete icon hidden, while any other value caps how many
 * entries are shown.
 */
package com.ralrofen.user.adapter

import android.view.ViewGroup
import android.widget.ImageView
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.user.R

class FirstDaeIdeaGalleryAdapter(
    private val maxPhotoCount: Int,
    private val isGrid: Boolean = false
) : BaseDelegateMultiAdapter<String, BaseViewHolder>() {

    private var onDeleteClick: ((data: String, position: Int) -> Unit)? = null
    private var onItemClick: ((position: Int) -> Unit)? = null
    private var onAddItemClick: (() -> Unit)? = null

    init {
        setMultiTypeDelegate(FirstDaeIdeaMultiTypeDelegate())
        getMultiTypeDelegate()
            ?.addItemType(TYPE_ADD, R.layout.item_first_date_idea_album_add)
            ?.addItemType(TYPE_PHOTO, R.layout.item_first_date_idea_photo)
    }

    fun setItemClick(onItemClick: (position: Int) -> Unit) {
        this.onItemClick = onItemClick
    }

    fun setAddItemClick(onAddItemClick: () -> Unit) {
        this.onAddItemClick = onAddItemClick
    }

    fun setDeleteClick(onDeleteClick: (data: String, position: Int) -> Unit) {
        this.onDeleteClick = onDeleteClick
    }

    override fun getDefItemCount(): Int {
        // For example, maxPhotoCount 6 with 8 paths shows 6 entries, while NOT_ACTION shows all 8.
        return if (maxPhotoCount == NOT_ACTION) {
            super.getDefItemCount()
        } else {
            data.size.coerceAtMost(maxPhotoCount)
        }
    }

    override fun convert(holder: BaseViewHolder, item: String) {
        // Grid cells fill the width and wrap their content, and otherwise each cell is a fixed
        // 100dp square.
        holder.itemView.layoutParams = if (isGrid) {
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            ViewGroup.LayoutParams(100.dp2Px(), 100.dp2Px())
        }
        when (holder.itemViewType) {
            TYPE_ADD -> {
                holder.itemView.click {
                    onAddItemClick?.invoke()
                }
            }
            else -> {
                val imageView = holder.getView<ImageView>(R.id.thumb)
                val deleteImage = holder.getView<ImageView>(R.id.ivDelete)

                imageView.load(item, radius = 4.dp2Px())

                if (maxPhotoCount == NOT_ACTION) {
                    deleteImage.gone()
                } else {
                    deleteImage.click {
                        // The position is read at tap time, not at bind time, so it stays correct
                        // after items before it are added or removed.
                        onDeleteClick?.invoke(item, holder.bindingAdapterPosition)
                    }
                }
                holder.itemView.click {
                    // Only the position is passed, so the owner looks the path up in data itself.
                    onItemClick?.invoke(holder.bindingAdapterPosition)
                }
            }
        }
    }

    companion object {
        const val TYPE_ADD = 0
        const val TYPE_PHOTO = 1

        const val PhotoPlaceHolder = "photo_placeHolder"
        /**
         * Used as maxPhotoCount to mean no cap and no delete icon.
         */
        const val NOT_ACTION = -1
    }
}
