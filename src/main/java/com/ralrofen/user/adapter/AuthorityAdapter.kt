/*
 * Binds permission items as a title and a content line on a transparent background, using the
 * layout id passed in.
 */
package com.ralrofen.user.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.AuthorityItemBean
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.color

class AuthorityAdapter(layoutResId: Int, data: MutableList<AuthorityItemBean>) : BaseQuickAdapter<AuthorityItemBean, BaseViewHolder>(layoutResId, data) {
    override fun convert(holder: BaseViewHolder, item: AuthorityItemBean) {
        // The current user and its isGold flag are read on each bind.
        val userEntity = UserManager.instance.getUser()
        val isGold = userEntity?.isGold
        // The transparent background is set on each bind, clearing any colour a recycled view may
        // still have.
        holder.itemView.setBackgroundColor(color(context, R.color.transparent))
        val tvTitle = holder.getView<TextView>(com.ralrofen.user.R.id.tv_title)
        val tvContent = holder.getView<TextView>(com.ralrofen.user.R.id.tv_content)
        tvTitle.text = item.title
        tvContent.text = item.content
    }
}
