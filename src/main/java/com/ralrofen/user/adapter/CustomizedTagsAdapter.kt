/*
 * Binds customized hobby entries to a BaseQuickAdapter list. Each entry's content, passed through
 * replaceBlankLeaveOne with a tab argument, becomes the checkbox text in item_custom_choose_tag.
 */
package com.ralrofen.user.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.CustomizedHobbyEntity
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.user.R

class CustomizedTagsAdapter(data: MutableList<CustomizedHobbyEntity>) :
    BaseQuickAdapter<CustomizedHobbyEntity, BaseViewHolder>(
        R.layout.item_custom_choose_tag, data
    ) {
    override fun convert(holder: BaseViewHolder, item: CustomizedHobbyEntity) {
        holder.setText(R.id.checkbox, item.content.replaceBlankLeaveOne("\t"))
    }
}
