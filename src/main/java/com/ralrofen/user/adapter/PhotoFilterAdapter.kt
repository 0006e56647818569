/*
 * Shows the filters from FilterManager as a single-choice strip, in which lastSelectPosition marks
 * the chosen row with a black border and the theme text color. Tapping a different row tells the
 * listener and then redraws every row so the old highlight clears. Every row except index 0
 * carries a premium tag unless the current user isGold, and row 5 uses a dark-text tag style.
 * selectItem gives the entity at the current selection.
 */
package com.ralrofen.user.adapter

import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import com.ralrofen.user.imageFilter.FilterManager
import com.ralrofen.user.imageFilter.PhotoFilterEntity

class PhotoFilterAdapter : BaseQuickAdapter<PhotoFilterEntity, BaseViewHolder>(R.layout.item_photo_filter) {
    private var itemClickListener: ((position: Int, item: PhotoFilterEntity) -> Unit)? = null

    /**
     * Read once at construction and needs a logged-in user, since !! throws on null.
     */
    private val mySelf: UserEntity = UserManager.instance.user!!

    init {
        // The list is filled at construction, so callers do not supply data.
        setList(FilterManager.instance.allFilter)
    }

    fun setItemClickListener(itemClickListener: (position: Int, item: PhotoFilterEntity) -> Unit) {
        this.itemClickListener = itemClickListener
    }


    /**
     * Starts at 0, so the first filter begins selected.
     */
    private var lastSelectPosition: Int = 0

    /**
     * Indexes data directly, so it throws if the list is empty.
     */
    val selectItem get() = data[lastSelectPosition]

    override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
        super.onItemViewHolderCreated(viewHolder, viewType)
    }

    override fun convert(holder: BaseViewHolder, item: PhotoFilterEntity) {
        val filter_name = holder.getView<TextView>(R.id.tv_filter_name)
        val photo_filter_simple = holder.getView<ImageView>(R.id.iv_photo_filter_simple)
        val tag_premium = holder.getView<TextView>(R.id.tag_premium)

        filter_name.text = item.name
        //滤镜样例
        tag_premium.visible(holder.bindingAdapterPosition != 0 && !mySelf.isGold())
        photo_filter_simple.setImageResource(item.examplePic)
        if (holder.bindingAdapterPosition == 5) {
            //特殊处理某一张试用图
            tag_premium.setTextColor(Color.BLACK)
            tag_premium.setBackgroundResource(com.ralrofen.common.R.drawable.bg_profile_user_premium_tag)
        } else {
            //默认
            tag_premium.setTextColor(Color.WHITE)
            tag_premium.setBackgroundResource(com.ralrofen.common.R.drawable.bg_profile_user_premium_tag_white)
        }
        holder.itemView.click {
            // Tapping the row that is already selected does not call the listener, but it still
            // refreshes the list.
            if (holder.bindingAdapterPosition != lastSelectPosition) {
                itemClickListener?.invoke(holder.bindingAdapterPosition, item)
            }
            lastSelectPosition = holder.bindingAdapterPosition
            // A full refresh rebinds the previously selected row, so its border and text color
            // reset.
            notifyDataSetChanged()
        }
        //是否选中
        if (lastSelectPosition == holder.bindingAdapterPosition) {
            photo_filter_simple.setBackgroundResource(R.drawable.bg_black_border)
            filter_name.setTextColor(color(context, com.ralrofen.common.R.color.text_theme))
        } else {
            photo_filter_simple.background = null
            filter_name.setTextColor(color(context, com.ralrofen.common.R.color.text_sub_theme))

        }
    }
}
