/*
 * Binds the profile's state row, showing the block warning only when the adapter's user is blocked
 * and removing it from layout with GONE otherwise.
 */
package com.ralrofen.profile.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.profile.R

class UserProfileStateProvider : BaseItemProvider<Any>() {
    override val itemViewType = UserProfileBaseAdapter.TYPE_STATE.toInt()
    override val layoutId = R.layout.item_profile_state

    var isPreview = false

    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user

        helper.getView<TextView>(R.id.tv_block_warn).visibility = if (user.isBlocked()) View.VISIBLE else View.GONE
    }
}
