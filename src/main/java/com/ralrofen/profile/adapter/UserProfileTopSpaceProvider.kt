package com.ralrofen.profile.adapter

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.profile.R

/**
 * The empty first row of the profile list, the room above the identity row.
 */
class UserProfileTopSpaceProvider : BaseItemProvider<Any>() {
    override val itemViewType: Int = UserProfileBaseAdapter.TYPE_TOP_SPACE.toInt()
    override val layoutId: Int = R.layout.item_profile_top_space

    override fun convert(helper: BaseViewHolder, item: Any) {}
}
