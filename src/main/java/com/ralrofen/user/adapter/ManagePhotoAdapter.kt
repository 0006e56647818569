/*
 * Shows a user's photos, optionally followed by one extra "add" cell, and lets
 * ManagePhotoItemTouchHelperCallback drag the photos into a new order. bindSize decides whether
 * the extra cell exists, and bindNormalItem draws the row at index dataList.size as that cell and
 * every lower index as a photo. While a drag is running, onItemMove records the first source and
 * the latest target and only moves rows on screen. onClearView then reports the net move once
 * through onItemMoved and resets the pair for the next drag.
 */
package com.ralrofen.user.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.constraintlayout.widget.Group
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.user.R
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.ManagePhotoItemTouchHelperCallback
import com.ralrofen.libs.extend.int_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper

class ManagePhotoAdapter(
    dataList: MutableList<PhotoEntity>,
    private val onItemClick: (position: Int) -> Unit,
    private val onItemMoved: ((position: Int, destinationPosition: Int) -> Unit)? = null
) : BaseEmptyStateAdapter<PhotoEntity>(dataList), ManagePhotoItemTouchHelperCallback.ItemTouchHelperAdapter {

    /**
     * Read lazily from the private_album_num integer resource. Once dataList reaches this count,
     * the add cell is no longer counted.
     */
    private val maxCount by lazy { int_(com.ralrofen.common.R.integer.private_album_num) }

    /**
     * When false, no add cell is counted even if there is still room below maxCount.
     */
    var showAddField = true//是否有添加相册

    override fun bindViewViewHolder(parent: ViewGroup, viewType: Int): View {
        return UIHelper.inflate(parent.context, R.layout.item_manage_photos_album)
    }

    override fun bindHolderItem(holder: BaseViewHolder, position: Int) {
        bindNormalItem(holder, position)
    }

    private fun bindNormalItem(holder: BaseViewHolder, position: Int) {
        val ll_mask_bottom = holder.getView<FrameLayout>(R.id.ll_mask_bottom)
        val iv_photo = holder.getView<ImageView>(R.id.iv_photo)
        val fl_add = holder.getView<FrameLayout>(R.id.fl_add)
        val gp_primary = holder.getView<Group>(R.id.gp_primary)
        holder.itemView.click {
            // bindingAdapterPosition is read at click time, so the reported index stays correct
            // after rows have been moved. The add cell reports dataList.size.
            onItemClick.invoke(holder.bindingAdapterPosition)
        }
        // The extra row counted by bindSize sits at index dataList.size. For example, with 3
        // photos and a maxCount of 6 there are 4 rows, and row 3 is the add cell.
        if (holder.bindingAdapterPosition == dataList.size) {
            fl_add.visible()
            // invisible rather than gone keeps the photo's layout space, so the add cell lays out
            // like a photo cell.
            iv_photo.invisible()
            gp_primary.gone()
            ll_mask_bottom.gone()
        } else {
            fl_add.gone()
            iv_photo.visible()
            val itemData = dataList[position]
            iv_photo.load(url = itemData.url, placeholder = com.ralrofen.common.R.drawable.default_avatar_place_holder, cropInfo = itemData.cropInfo, useCache = itemData.useCache)
            // The gp_primary group is shown only for the entry whose avatar flag is true.
            gp_primary.visible(itemData.avatar)
            // The bottom mask is shown only when status is 0.
            ll_mask_bottom.visible(itemData.status == 0)
        }
    }


    /**
     * With maxCount 6: 6 photos give 6 rows with no add cell, and 2 photos with showAddField true
     * give 3 rows.
     */
    override fun bindSize() = dataList.size.let {
        if (it < maxCount && showAddField) it + 1
        else it
    }

    /**
     * 起始位置
     */
    private var moveFomPosition = -1

    /**
     * 结束位置
     */
    private var moveToPosition = -1

    /**
     * Nothing moves unless there are at least two photos, and targets at or past dataList.size
     * (the add cell) are ignored. The source is kept only from the first step, so a drag 0→1→2
     * leaves from 0 and to 2.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        if (dataList.size > 1) {
            if (toPosition < dataList.size) {
                notifyItemMoved(fromPosition, toPosition)
                if (moveFomPosition == -1) {
                    moveFomPosition = fromPosition
                }
                moveToPosition = toPosition
            }
        }
    }

    /**
     * The add cell at index dataList.size cannot be picked up.
     */
    override fun canDrag(position: Int): Boolean {
        return position < dataList.size
    }

    /**
     * Runs when a drag ends. A photo dropped back at its start reports nothing, though the
     * positions are still reset.
     */
    override fun onClearView() {
        if (onItemMoved != null) {
            if (moveFomPosition != -1 && moveToPosition != -1) {
                if (moveFomPosition != moveToPosition) {
                    if (dataList.size > 1) {
                        onItemMoved.invoke(moveFomPosition, moveToPosition)
                    }
                }
                moveFomPosition = -1
                moveToPosition = -1
            }
        }
    }
}
