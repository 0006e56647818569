/*
 * Binds each custom wink text into a list row and makes the row's underlined edit label a gate: a
 * known non-gold user is sent to the upgrade flow, anyone else to the customized-wink edit screen
 * with the row's position.
 */
package com.ralrofen.common.wink

import android.graphics.Paint
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.CustomWinkEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.extend.click

class CustomWinkAdapter : BaseQuickAdapter<CustomWinkEntity, BaseViewHolder>(R.layout.item_wink_custom_dialog) {
    override fun convert(holder: BaseViewHolder, item: CustomWinkEntity) {
        val tvEdit = holder.getView<TextView>(R.id.tvEdit)
        holder.getView<TextView>(R.id.tv).text = item.content
        // Assigning flags replaces every paint flag, so anti-aliasing has to be turned back on
        // after this line.
        tvEdit.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        tvEdit.paint.isAntiAlias = true
        tvEdit.click {
            val user = UserManager.getInstance().user
            // A null user fails this check and goes straight to editing.
            if (user != null && !user.isGold()) {
                goUpgrade(from = "customized_winks")
            } else {
                goToEditWink(item)
            }
        }
    }

    private fun goToEditWink(item: CustomWinkEntity) {
        go("/setting/customizedWink") {
            // getItemPosition gives the item's index in the adapter data, or -1 if it is absent.
            withInt("wink_position", getItemPosition(item))
        }
    }
}
