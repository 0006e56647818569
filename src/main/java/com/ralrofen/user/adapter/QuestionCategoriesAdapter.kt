/*
 * Binds each QuestionCategoriesEvent to a row by setting its icon from item.image and its title
 * from item.title; the adapter holds no state of its own.
 */
package com.ralrofen.user.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.user.R
import com.ralrofen.user.entity.QuestionCategoriesEvent

class QuestionCategoriesAdapter :
    BaseQuickAdapter<QuestionCategoriesEvent, BaseViewHolder>(R.layout.item_question_categories) {
    override fun convert(holder: BaseViewHolder, item: QuestionCategoriesEvent) {
        holder.setImageResource(R.id.icon, item.image)
            .setText(R.id.tv_title, item.title)
    }
}
