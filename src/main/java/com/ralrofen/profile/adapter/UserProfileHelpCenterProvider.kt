/*
 * Draws the profile's help-center row from the adapter's shared user, placing the help text in an
 * expandable view. When the text is empty, the row collapses to a height of 0 and stays in the
 * list.
 */
package com.ralrofen.profile.adapter

import android.view.ViewGroup.LayoutParams.WRAP_CONTENT

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.widget.ExpandableView
import com.ralrofen.profile.R

class UserProfileHelpCenterProvider : BaseItemProvider<Any>() {

    override val itemViewType: Int = UserProfileBaseAdapter.TYPE_HELP_CENTER.toInt()

    override val layoutId: Int = R.layout.item_profile_help_center

    override fun convert(helper: BaseViewHolder, item: Any) {
        val tvContent =
            helper.getView<ExpandableView>(R.id.help_center_content)
        initHelpCenter((getAdapter() as UserProfileBaseAdapter).user, tvContent, helper)
    }

    private fun initHelpCenter(
        user: UserEntity,
        contentView: ExpandableView,
        helper: BaseViewHolder,
    ) {
        // Both branches set the height because recycled views may keep the 0 or WRAP_CONTENT from
        // an earlier user.
        if (user.help.isEmpty()) {
            helper.itemView.layoutParams.height = 0
        }else{
            contentView.setText(user.help)
            helper.itemView.layoutParams.height = WRAP_CONTENT
        }
    }
}
