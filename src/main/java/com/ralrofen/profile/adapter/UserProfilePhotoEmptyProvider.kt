/*
 * Shows the fixed empty-photo layout for rows of type 1006; convert binds nothing, so the layout
 * is the whole content.
 */
package com.ralrofen.profile.adapter

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.profile.R

class UserProfilePhotoEmptyProvider : BaseItemProvider<PhotoEntity>() {
    override val layoutId: Int
        get() = R.layout.item_profile_photo_empty
    override val itemViewType: Int
        get() = 1006
    override fun convert(helper: BaseViewHolder, item: PhotoEntity) {

    }
}
