/*
 * Binds two kinds of item from one list. An item whose path is PHOTO_PLACE_HOLDER uses the add
 * layout (type 0) and only gets a click that calls itemClick. Every other item shows its image
 * with rounded corners and a delete button that passes the item to deleteClick. The screen owns
 * the list and decides where the tile goes; the adapter only caps how many items are shown.
 */
package com.ralrofen.setting.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.setting.R

/**
 * Photo grid of the report and feedback screens. The item whose path is "photo_placeHolder" is
 * the add tile (itemClick); every other item is a picked photo with a delete button
 * (deleteClick). At most maxSelectedSize items are shown.
 */
class GalleryAdapter(private val maxSelectedSize: Int) : BaseDelegateMultiAdapter<AssetEntity, BaseViewHolder>() {

    /**
     * The JVM setter names are changed so they don't clash with setItemClick and setDeleteClick,
     * which take the same function types.
     */
    @set:JvmName("updateItemClick")
    var itemClick: (() -> Unit)? = null

    @set:JvmName("updateDeleteClick")
    var deleteClick: ((item: AssetEntity) -> Unit)? = null

    init {
        setMultiTypeDelegate(object : BaseMultiTypeDelegate<AssetEntity>() {
            override fun getItemType(data: List<AssetEntity>, position: Int): Int =
                if (data[position].path == PHOTO_PLACE_HOLDER) 0 else 1
        })
        getMultiTypeDelegate()
            ?.addItemType(0, R.layout.item_feedback_album_add)
            ?.addItemType(1, R.layout.item_feedback_photo)
    }

    fun setItemClick(itemClick: () -> Unit) {
        this.itemClick = itemClick
    }

    fun setDeleteClick(deleteClick: (item: AssetEntity) -> Unit) {
        this.deleteClick = deleteClick
    }

    /**
     * Items past maxSelectedSize are never bound. For example, with a limit of 4 and five items,
     * only the first four are shown.
     */
    override fun getItemCount(): Int =
        if (data.size > maxSelectedSize) maxSelectedSize else super.getItemCount()

    override fun convert(holder: BaseViewHolder, item: AssetEntity) {
        if (item.path == PHOTO_PLACE_HOLDER) {
            holder.itemView.click { itemClick?.invoke() }
            return
        }
        holder.getView<ImageView>(R.id.ivPicture).load(item.path, "option_corner", radius = 8.dp2Px())
        holder.getView<ImageView>(R.id.ivDelete).click { deleteClick?.invoke(item) }
    }

    companion object {
        const val PHOTO_PLACE_HOLDER = "photo_placeHolder"
    }
}
