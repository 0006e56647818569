/*
 * Shows a list of photo URL strings in which the PhotoPlaceHolder string is drawn as an add tile
 * instead of a photo. The delegate picks the view type for each position, and convert wires taps
 * to the three optional callbacks set through the setters. Until a setter is called, that tap does
 * nothing. isGrid picks cells that fill the parent width, or fixed 100dp squares.
 */
package com.ralrofen.module_center.morestory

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
 * Shows photo URLs plus an optional add tile. A maxPhotoCount of NOT_ACTION means no cap and a
 * view-only list with delete icons hidden.
 */
class MoreInfoStoryGalleryAdapter(private val maxPhotoCount: Int, private val isGrid: Boolean = false)
    : BaseDelegateMultiAdapter<String, BaseViewHolder>() {

    private var onItemClick: ((position: Int) -> Unit)? = null
    private var onAddItemClick: (() -> Unit)? = null
    private var onDeleteClick: ((item:String,position: Int) -> Unit)? = null

    init {
        setMultiTypeDelegate(object : BaseMultiTypeDelegate<String>() {
            // Type is chosen by string equality, so any entry equal to PhotoPlaceHolder becomes an
            // add tile wherever it sits.
            override fun getItemType(data: List<String>, position: Int): Int =
                if (data[position] == PhotoPlaceHolder) TYPE_ADD else TYPE_PHOTO
        })
        getMultiTypeDelegate()?.addItemType(TYPE_ADD, R.layout.item_idea_album_add)
            ?.addItemType(TYPE_PHOTO, R.layout.item_idea_photo)
    }

    fun setItemClick(onItemClick: ((position: Int) -> Unit)) {
        this.onItemClick = onItemClick
    }

    fun setAddItemClick(onAddItemClick: () -> Unit) {
        this.onAddItemClick = onAddItemClick
    }

    fun setDeleteClick(onDeleteClick: (item:String,position: Int) -> Unit) {
        this.onDeleteClick = onDeleteClick
    }

    /**
     * Strings past maxPhotoCount are not bound. With a cap of 3 and 5 strings, only the first 3
     * are shown.
     */
    override fun getDefItemCount(): Int {
        if(maxPhotoCount == NOT_ACTION){
            return super.getDefItemCount()
        }
        return data.size.coerceAtMost(maxPhotoCount)
    }

    override fun convert(holder: BaseViewHolder, item: String) {
        // Layout params are replaced on every bind, which overrides whatever size the inflated
        // layout declared.
        holder.itemView.layoutParams =
            if (isGrid) ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) else ViewGroup.LayoutParams(100.dp2Px(), 100.dp2Px())
        if (holder.itemViewType == TYPE_ADD) {
            holder.itemView.click {
                onAddItemClick?.invoke()
            }
        } else {
            val thumb = holder.getView<ImageView>(R.id.thumb)
            val deleteIcon = holder.getView<ImageView>(R.id.ivDelete)
            thumb.load(item,radius = 4.dp2Px())
            if(maxPhotoCount == NOT_ACTION){
                deleteIcon.gone()
            }else{
                deleteIcon.click {
                    // The position is read when the tap happens, not when the row is bound, so it
                    // stays correct after earlier rows are inserted or removed.
                    onDeleteClick?.invoke(item,holder.bindingAdapterPosition)
                }
            }
            holder.itemView.click {
            onItemClick?.invoke(holder.bindingAdapterPosition)
            }
        }
    }


    companion object {
        /**
         * View-type ids used by the delegate. They must match the layouts registered in init.
         */
        const val TYPE_ADD = 0
        const val TYPE_PHOTO = 1
        const val NOT_ACTION = -1
        const val PhotoPlaceHolder = "photo_placeHolder"
    }
}
