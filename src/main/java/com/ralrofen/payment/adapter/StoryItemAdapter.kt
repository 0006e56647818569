/*
 * Shows each success story as a single text row by binding only StoryEntity.content into
 * item_story_list; the passed list is the adapter's backing data, so whoever changes it must
 * notify the adapter.
 */
package com.ralrofen.payment.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.StoryEntity
import com.ralrofen.payment.R

class StoryItemAdapter(data: MutableList<StoryEntity>) :
    BaseQuickAdapter<StoryEntity, BaseViewHolder>(R.layout.item_story_list, data) {
    override fun convert(holder: BaseViewHolder, item: StoryEntity) {
        holder.setText(R.id.tvContent, item.content)
    }
}
