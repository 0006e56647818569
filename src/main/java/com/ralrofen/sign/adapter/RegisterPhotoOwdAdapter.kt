/*
 * Shows six photo cells in a fixed grid: the strings in photoList load into the first cells, the
 * next cell shows an add frame, and any cells after it show a placeholder view. onBindViewHolder
 * picks each cell's look by position and wires taps to the constructor callbacks. During a drag,
 * onItemMove moves the views and records where the gesture started and ended. onClearView later
 * reports that net move to the OnActionListener and resets the record.
 */
package com.ralrofen.sign.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.extend.load
import com.ralrofen.common.util.ManagePhotoItemTouchHelperCallback
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.sign.R

/**
 * photoList is only read here; its size decides which cells hold photos, which cell is the add
 * cell and which show the placeholder. Click callbacks receive the position the cell had when it
 * was bound.
 */
class RegisterPhotoOwdAdapter(
    private val context: Context,
    private val photoList: MutableList<String>,
    private var itemClick: (Int) -> Unit = {},
    private var itemDeleteClick: (Int) -> Unit = {},
    private var itemUpdateClick: () -> Unit = {},

    ) :
    RecyclerView.Adapter<RegisterPhotoOwdAdapter.RegisterPhotoMMViewHolder>(),
    ManagePhotoItemTouchHelperCallback.ItemTouchHelperAdapter {
    private var actionListener: OnActionListener? = null
    // First fromPosition of the current drag, or -1 when none is recorded.
    private var moveFomPosition = -1
    private var moveToPosition = -1

    override fun onBindViewHolder(
        holder: RegisterPhotoMMViewHolder,
        position: Int
    ) {
        holder.clRoot.click {
            itemClick.invoke(position)
        }
        if (position >= photoList.size) {
            // Only the first empty cell offers add; later empty cells show ivTemp. With two
            // photos, cell 2 is the add cell and cells 3 to 5 show ivTemp; with six photos no
            // empty cell is left.
            if (position >= photoList.size + 1) {
                holder.flAdd.gone()
                holder.ivPhoto.gone()
                holder.ivTemp.visible()
            } else {
                holder.flAdd.visible()
                holder.ivPhoto.gone()
                holder.ivTemp.gone()
            }
            holder.gpPrimary.visible(false)
            holder.llMaskBottom.visible(false)
            holder.ivDelete.visible(false)
        } else {
            holder.flAdd.gone()
            holder.ivPhoto.visible()
            // ivTemp is hidden again because a recycled holder may have shown it for an empty
            // cell.
            holder.ivTemp.gone()
            val s = photoList[position]
            holder.ivPhoto.load(s)
            // The first photo is primary: it shows the gpPrimary group and the bottom mask, has no
            // delete button, and its bottom text triggers itemUpdateClick.
            if (position == 0) {
                holder.gpPrimary.visible(true)
                holder.llMaskBottom.visible(true)
                holder.ivDelete.visible(false)
                holder.tv_bottom.click {
                    itemUpdateClick.invoke()
                }
            } else {
                holder.gpPrimary.visible(false)
                holder.llMaskBottom.visible(false)
                holder.ivDelete.visible(true)
                holder.ivDelete.click {
                    itemDeleteClick.invoke(position)
                }
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RegisterPhotoMMViewHolder {
        val view = UIHelper.inflate(context, R.layout.item_upload_photos_owd_album)
        // Set here because the view is inflated without its parent.
        view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        return RegisterPhotoMMViewHolder(view)
    }

    class RegisterPhotoMMViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivPhoto: ImageView
        var llMaskBottom: FrameLayout
        var tv_bottom: TextView
        var flAdd: FrameLayout
        var gpPrimary: Group
        var clRoot: ConstraintLayout
        var ivDelete: ImageView
        var ivTemp: View

        init {
            ivPhoto = itemView.findViewById(R.id.iv_photo)
            llMaskBottom = itemView.findViewById(R.id.ll_mask_bottom)
            tv_bottom = itemView.findViewById(R.id.tv_bottom)
            flAdd = itemView.findViewById(R.id.fl_add)
            gpPrimary = itemView.findViewById(R.id.gp_primary)
            clRoot = itemView.findViewById(R.id.clRoot)
            ivDelete = itemView.findViewById(R.id.ivDelete)
            ivTemp = itemView.findViewById(R.id.ivTemp)
        }
    }

    // The add cell and the placeholder cells are not valid drop targets, so moves onto them are
    // ignored. Only the views move here; photoList keeps its order.
    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        if (toPosition >= photoList.size) {
            return
        }
        // 通知数据项变化
        notifyItemMoved(fromPosition, toPosition)
        // Keeps the gesture's start: moving 3 to 2 and then 2 to 1 leaves moveFomPosition at 3 and
        // moveToPosition at 1.
        if (moveFomPosition == -1) {
            moveFomPosition = fromPosition
        }
        moveToPosition = toPosition
    }

    override fun canDrag(position: Int): Boolean {
        return position < photoList.size
    }

    // Runs when the drag ends. The gesture above reaches the listener as onItemMoved(3, 1). A
    // gesture that ends where it began, or one made with a single photo, makes no call.
    override fun onClearView() {
        if (actionListener != null) {
            if (moveFomPosition != -1 && moveToPosition != -1) {
                if ((moveFomPosition != moveToPosition) && photoList.size > 1) { // 头部不相等才处理
                    actionListener?.onItemMoved(moveFomPosition, moveToPosition)
                }
                moveFomPosition = -1
                moveToPosition = -1
            }
        }
    }

    fun setOnActionListener(listener: OnActionListener?) {
        actionListener = listener
    }

    fun getContext(): Context {
        return context
    }

    override fun getItemCount(): Int {
        return SHOW_PHOTO_COUNT
    }

    interface OnActionListener {

        fun onItemMoved(fromPosition: Int, toPosition: Int)
    }

    companion object {
        const val SHOW_PHOTO_COUNT = 6
    }
}
