/*
 * Binds coin pack rows: badge, coin count with singular or plural label, and price. Packs above 10
 * coins also show a saving label and a struck-through original price. Selection sets the root's
 * selected state, the divider colour and the top and bottom dividers.
 */
package com.ralrofen.payment.adapter

import android.graphics.Paint
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.color
import com.ralrofen.payment.R
import com.ralrofen.payment.modle.SkuShowTextBean

class BuyCoinsAdapter(layoutResId: Int, data: MutableList<SkuShowTextBean>) :
    BaseQuickAdapter<SkuShowTextBean, BaseViewHolder>(layoutResId, data) {
    override fun convert(holder: BaseViewHolder, item: SkuShowTextBean) {
        if (item.topTip.isNotEmpty()) {
            holder.setText(R.id.tvBestValue, item.topTip)
            holder.setVisible(R.id.tvBestValue, true)
        } else {
            // INVISIBLE keeps the badge's space, so rows with and without a tip line up.
            holder.getView<TextView>(R.id.tvBestValue).visibility = View.INVISIBLE
        }
        holder.setText(R.id.tvCoinCount, item.coinCount.toString())
        // Example: coinCount 1 shows label_coin and hides the saving views; 50 shows label_coins,
        // paySave and originalPrice.
        if (item.coinCount > 1) {
            holder.setText(R.id.tvCoins, context.getString(R.string.label_coins))
        } else {
            holder.setText(R.id.tvCoins, context.getString(R.string.label_coin))
        }
        // Both branches set visibility for the saving and original price views, so a recycled row
        // does not keep them from an earlier bind.
        if (item.coinCount > 10) {
            holder.setText(R.id.tvSave, item.paySave)
            holder.setVisible(R.id.tvSave, true)
            val tvOriginalPrice = holder.getView<TextView>(R.id.tvOriginalPrice)
            holder.setText(R.id.tvOriginalPrice, item.originalPrice)
            holder.setVisible(R.id.tvOriginalPrice, true)
            // Strike-through is added to the paint flags already set on this text.
            tvOriginalPrice.paint.flags = tvOriginalPrice.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
        } else {
            holder.setVisible(R.id.tvSave, false)
            holder.setVisible(R.id.tvOriginalPrice, false)
        }
        holder.setText(R.id.tvPrice, item.paySumPrice)
        val clRoot: ConstraintLayout = holder.getView(R.id.clRoot)
        clRoot.isSelected = item.isSelect
        // Selected rows get a white centre divider and both edge dividers; other rows get a
        // color_eeeeee divider, and their edge dividers are removed from layout.
        if (item.isSelect) {
            holder.getView<View>(R.id.divide).setBackgroundColor(color(context, com.ralrofen.common.R.color.white))
            holder.setVisible(R.id.bottomDivide, true)
            holder.setVisible(R.id.topDivide, true)
        } else {
            holder.getView<View>(R.id.divide).setBackgroundColor(color(context, R.color.color_eeeeee))
            holder.setGone(R.id.bottomDivide, true)
            holder.setGone(R.id.topDivide, true)
        }
    }
}
