/*
 * Shows registration photos in a RecyclerView grid, followed by one extra slot that acts as an add
 * tile. onBindViewHolder decides for each position whether to show a loaded photo with its bottom
 * mask or the add tile, and it records in showTipsList whether each slot is empty. Clicks and
 * delete taps go to the listeners set through setOnItemClickListener and setOnRemoveListener,
 * along with the slot's current adapter position.
 */
package com.ralrofen.sign.design

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.sign.R

class RegisterPhotoAdapter(
    private val context: Context,
    private val photoList: List<String>
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mListener: OnClickEventListener? = null
    private var deListener: OnDeleteEventListener? = null

    /**
     * Holds one flag for each of the first nine slots, true while the slot has no photo. All flags
     * start true, and the whole list is passed to the click listener.
     */
    private val showTipsList = ArrayList<Boolean>(9).apply {
        for (i in 0 until 9) this.add(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.item_photos, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ViewHolder
        // The position is read when the click happens, through bindingAdapterPosition, so it
        // matches the holder's current place even if items moved after binding.
        holder.clRoot.click {
            mListener?.onItemClick(holder.bindingAdapterPosition, showTipsList)
        }
        holder.icDelete.click {
            deListener?.onItemDelete(holder.bindingAdapterPosition)
        }
        // Positions past the last photo form the trailing slot. With 3 photos that is position 3,
        // which shows the add tile. With 9 photos it is position 9, which is not below 9, so all
        // of its views are hidden.
        if (position > photoList.size - 1) {
            if (position < 9) {
                showTipsList[position] = true
                holder.flAdd.visible(true)
                holder.llMarkBottom.visible(false)
                holder.ivPhoto.invisible()

            } else {
                holder.flAdd.gone()
                holder.llMarkBottom.gone()
                holder.ivPhoto.gone()
            }
        } else {
            val imgPath = photoList[position]
            showTipsList[position] = false
            holder.flAdd.visible(false)
            holder.llMarkBottom.visible(true)
            holder.ivPhoto.visible(true)
            holder.ivPhoto.load(
                imgPath,
                option = "option_corner"
            )
        }
    }

    override fun getItemCount(): Int {
        // The count is one more than the number of photos, which leaves room for the trailing add
        // slot.
        return photoList.size + 1
    }

    /**
     * 点击接口
     */
    interface OnClickEventListener {
        fun onItemClick(position: Int, showTips: List<Boolean>)
    }

    fun setOnItemClickListener(listener: OnClickEventListener?) {
        this.mListener = listener
    }

    /**
     * 删除接口
     */
    interface OnDeleteEventListener {
        fun onItemDelete(position: Int)
    }

    fun setOnRemoveListener(listener: OnDeleteEventListener?) {
        deListener = listener
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var clRoot: View = itemView.findViewById(R.id.cl_root)!!
        var flAdd: FrameLayout = itemView.findViewById(R.id.fl_add)!!
        var llMarkBottom: LinearLayout = itemView.findViewById(R.id.ll_mask_bottom)!!

        var ivPhoto: ImageView = itemView.findViewById(R.id.iv_photo)!!
        var icDelete: ImageView = itemView.findViewById(R.id.ic_delete)!!
    }
}
