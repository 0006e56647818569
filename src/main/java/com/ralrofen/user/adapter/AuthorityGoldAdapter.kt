/*
 * Binds permission items for the gold list on a transparent background. A title is passed through
 * editRegisteredFlag only when it contains the string resource registered_flag; any other title is
 * set as plain text.
 */
package com.ralrofen.user.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.AuthorityItemBean
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.editRegisteredFlag
import com.ralrofen.libs.extend.string

class AuthorityGoldAdapter(layoutResId: Int, data: MutableList<AuthorityItemBean>) : BaseQuickAdapter<AuthorityItemBean, BaseViewHolder>(layoutResId, data) {
    override fun convert(holder: BaseViewHolder, item: AuthorityItemBean) {
        holder.itemView.setBackgroundColor(color(context, R.color.transparent))
        // A null title makes contains return null, and "== true" turns that into false, so the
        // plain-text branch handles it.
        if (item.title?.contains(string(R.string.registered_flag)) == true) {
            // The elvis fallback only satisfies the type, because this branch is reached only with
            // a non-null title.
            holder.getView<TextView>(com.ralrofen.user.R.id.tv_title).editRegisteredFlag(item.title ?: "")
        } else {
            holder.setText(com.ralrofen.user.R.id.tv_title, item.title)
        }
        // The content is set the same way in both cases, whatever the title held.
        holder.setText(com.ralrofen.user.R.id.tv_content, item.content)
    }
}
