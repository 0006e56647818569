/*
 * Binds one subscription plan row per SkuShowTextBean: month count with a singular or plural
 * label, total price, top tip and selection state. Because rows are recycled, the save badge's
 * layout background is cached once in a view tag and restored for multi-month plans.
 */
package com.ralrofen.payment.adapter

import android.graphics.drawable.Drawable
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.drawable
import com.ralrofen.payment.R
import com.ralrofen.payment.modle.SkuShowTextBean

class BisexualDayAdapter(layoutResId: Int, data: MutableList<SkuShowTextBean>) :
    BaseQuickAdapter<SkuShowTextBean, BaseViewHolder>(layoutResId, data) {
    override fun convert(holder: BaseViewHolder, item: SkuShowTextBean) {
        holder.setText(R.id.tvMonthNum, item.month.toString())
        val tvSave = holder.getView<TextView>(R.id.tvSave)
        // A null background is stored as Unit so the tag is non-null and later binds, which may
        // have replaced the background, never overwrite it.
        if (tvSave.getTag(R.id.tvSave) == null) tvSave.setTag(R.id.tvSave, tvSave.background ?: Unit)
        if (item.month > 1) {
            holder.setText(R.id.tvMonth, context.getString(R.string.label_months_low))
            holder.setText(R.id.tvSave, item.paySave)
            // Unit fails the Drawable cast, leaving no background when the layout had none.
            tvSave.background = tvSave.getTag(R.id.tvSave) as? Drawable
        } else {
            holder.setText(R.id.tvMonth, context.getString(R.string.label_month_low))
            tvSave.text = ""
            // Example: month = 1 clears the save text and uses the selected or normal mid shape;
            // month = 3 shows paySave on the cached background.
            if (item.isSelect) {
                tvSave.background = drawable(context, R.drawable.shape_bisexual_item_mid_selected_bg)
            } else {
                tvSave.background = drawable(context, R.drawable.shape_bisexual_item_mid_normal_bg)
            }
        }
        holder.setText(R.id.tvPrice, item.paySumPrice)
        holder.setText(R.id.tvDeferTip, item.topTip)
        val lnlContent = holder.getView<LinearLayout>(R.id.lnlContent)
        lnlContent.isSelected = item.isSelect
    }
}
