/*
 * Shows photo thumbnails from a list of image strings, either in fixed 100dp cells or in cells
 * that follow the grid column width. An entry equal to PhotoPlaceHolder is bound as an add cell
 * instead of a photo. The item count is capped by maxPhotoCount, unless that value is NOT_ACTION,
 * which also hides the delete icons. Callers register the three callbacks through the setters, and
 * a click does nothing while its callback is still null.
 */
package com.ralrofen.module_center.idea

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

/**
 * maxPhotoCount limits how many entries are shown, and NOT_ACTION makes the list view-only. isGrid
 * selects the cell sizing used in convert.
 */
class VIPhotosAdapter(private val maxPhotoCount: Int, private val isGrid: Boolean = false) : BaseDelegateMultiAdapter<String, BaseViewHolder>() {

    private var onItemClick: ((Int) -> Unit)? = null
    private var onAddItemClick: (() -> Unit)? = null
    private var onDeleteClick: ((String, Int) -> Unit)? = null


    /**
     * The delegate has to be set before item types are registered, because getMultiTypeDelegate
     * returns the delegate set here.
     */
    init {
        setMultiTypeDelegate(object : BaseMultiTypeDelegate<String>() {
            // The placeholder entry is rendered as the "add photo" cell
            override fun getItemType(data: List<String>, position: Int): Int {
                return if (data[position] == PhotoPlaceHolder) TYPE_ADD else TYPE_PHOTO
            }
        })
        getMultiTypeDelegate()?.apply {
            addItemType(TYPE_ADD, R.layout.item_idea_album_add)
                .addItemType(TYPE_PHOTO, R.layout.item_idea_photo)
        }
    }

    fun setItemClick(onItemClick: ((Int) -> Unit)) {
        this.onItemClick = onItemClick
    }

    fun setAddItemClick(onAddItemClick: (() -> Unit)) {
        this.onAddItemClick = onAddItemClick
    }

    fun setDeleteClick(onDeleteClick: ((String, Int) -> Unit)) {
        this.onDeleteClick = onDeleteClick
    }


    /**
     * For example, with maxPhotoCount 9 and ten entries, only nine are shown, so an entry at index
     * 9, such as a trailing placeholder, is never bound.
     */
    override fun getDefItemCount(): Int {
        return if (maxPhotoCount == NOT_ACTION) {
            super.getDefItemCount()
        } else {
            data.size.coerceAtMost(maxPhotoCount)
        }
    }

    override fun convert(holder: BaseViewHolder, item: String) {
        if (isGrid) {
            // Grid cells follow the column width. The row layout uses fixed 100dp squares.
            holder.itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        } else {
            holder.itemView.layoutParams = ViewGroup.LayoutParams(100.dp2Px(), 100.dp2Px())
        }
        if (holder.itemViewType == TYPE_ADD) {
            holder.itemView.click { onAddItemClick?.invoke() }
        } else {
            val thumb = holder.getView<ImageView>(R.id.thumb)
            val ivDelete = holder.getView<ImageView>(R.id.ivDelete)
            thumb.load(item, radius = 4.dp2Px())
            // NOT_ACTION marks a view-only list, so the delete icon is hidden rather than wired.
            if (maxPhotoCount == NOT_ACTION) {
                ivDelete.gone()
            } else {
                // The position is read when the icon is clicked, not at bind time, so it stays
                // correct after inserts or removals that do not rebind this holder.
                ivDelete.click { onDeleteClick?.invoke(item, holder.bindingAdapterPosition) }
            }
            holder.itemView.click { onItemClick?.invoke(holder.bindingAdapterPosition) }
        }
    }

    companion object {
        const val TYPE_ADD = 0
        const val TYPE_PHOTO = 1
        const val PhotoPlaceHolder = "photo_placeHolder"
        const val NOT_ACTION = -1
    }
}
