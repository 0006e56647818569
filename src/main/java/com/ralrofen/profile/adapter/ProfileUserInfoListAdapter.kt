/*
 * Shows title and value rows, with the value in one of two text views. After each layout pass, a
 * row keeps the value in tv_value if it fits on one line and switches to tv_value_1 if it wraps.
 * The list is capped at mCount rows while mIsShowOnlyCount is false. Calling
 * setShowOnlyCount(true) lifts the cap and rebinds every row.
 */
package com.ralrofen.profile.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ProfileUserInfoEntity
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R

class ProfileUserInfoListAdapter() :
    BaseQuickAdapter<ProfileUserInfoEntity, BaseViewHolder>(R.layout.item_profile_user_info) {
    /**
     * Starts false, so the list is capped until setShowOnlyCount(true) is called.
     */
    private var mIsShowOnlyCount: Boolean = false
    private val mCount: Int = 4

    override fun convert(holder: BaseViewHolder, item: ProfileUserInfoEntity) {
        val tvValue = holder.getView<TextView>(R.id.tv_value)
        val tvValueSingle = holder.getView<TextView>(R.id.tv_value_1)
        holder.setText(R.id.tv_title, item.title)
            .setText(R.id.tv_value, item.value)
            .setText(R.id.tv_value_1, item.value)

        // Show the value below the title when it wraps to more than one line
        (tvValue.getTag(R.id.tv_value) as? View.OnLayoutChangeListener)?.let {
            // The tag holds the listener from this view's previous bind. Removing it keeps a
            // recycled holder from stacking one extra listener per bind.
            tvValue.removeOnLayoutChangeListener(it)
        }
        val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            tvValue.post {
                if (tvValue.lineCount > 1) {
                    tvValue.gone()
                    tvValueSingle.visible()
                } else {
                    tvValue.visible()
                    tvValueSingle.gone()
                }
            }
        }
        tvValue.setTag(R.id.tv_value, listener)
        tvValue.addOnLayoutChangeListener(listener)
    }

    fun setShowOnlyCount(isShowOnlyThree: Boolean) {
        this.mIsShowOnlyCount = isShowOnlyThree
        this.notifyDataSetChanged()
    }

    /**
     * With the flag false, five items give 4 rows and three items give 3. With it true, all five
     * show.
     */
    override fun getItemCount(): Int {
        if (!mIsShowOnlyCount) {
            val size = super.getItemCount()
            return size.coerceAtMost(mCount)
        }
        return super.getItemCount()
    }
}
