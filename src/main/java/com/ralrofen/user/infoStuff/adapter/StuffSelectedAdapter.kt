package com.ralrofen.user.infoStuff.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.R
import com.ralrofen.user.infoStuff.callback.StuffItemClickCallback

/**
 * The options of one stuff page. Single-select marks the tapped option and reports it; multi-select
 * toggles it and reports the sum of the selected keys. With dismissOnClick a single choice also
 * closes the dialog.
 */
class StuffSelectedAdapter(
    private var selectedId: Long,
    private val isMultiple: Boolean,
    private val dismissOnClick: Boolean,
    private val supportBlank: Boolean
) : BaseQuickAdapter<TypeEntity, BaseViewHolder>(R.layout.user_item_stuff_select) {

    private var stuffItemCallback: StuffItemClickCallback? = null
    private var dismissCallback: (() -> Unit)? = null

    fun setStuffItemCallback(callback: StuffItemClickCallback) {
        stuffItemCallback = callback
    }

    fun setDismissCallback(callback: () -> Unit) {
        dismissCallback = callback
    }

    private fun isSelected(item: TypeEntity) =
        if (isMultiple) item.key > 0 && item.key and selectedId == item.key else item.key == selectedId

    override fun convert(holder: BaseViewHolder, item: TypeEntity) {
        holder.getView<TextView>(R.id.tv_stuff_name).apply {
            text = item.value
            isSelected = isSelected(item)
        }
        holder.itemView.setOnClickListener {
            selectedId = if (isMultiple) selectedId xor item.key else item.key
            notifyDataSetChanged()
            stuffItemCallback?.onItemClick(item.value, selectedId)
            if (dismissOnClick && !isMultiple) dismissCallback?.invoke()
        }
    }
}
