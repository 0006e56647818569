/*
 * Item provider for the show-more row in a list of (type, comment) pairs. Registered under
 * SPECIFIC_SHOW_MORE, it binds no data and only forwards a click anywhere on the row to showMore.
 */
package com.ralrofen.user.adapter.specificQuestion

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.SpecificQuestionCommentBaseEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.user.R

class SpecificQuestionsMoreProvider(private val showMore: () -> Unit) :
    BaseItemProvider<Pair<Int, SpecificQuestionCommentBaseEntity>>() {
    override val itemViewType: Int
        get() = SpecificQuestionsAdapter.SPECIFIC_SHOW_MORE

    override val layoutId: Int
        get() = R.layout.item_specific_question_more

    override fun convert(
        helper: BaseViewHolder,
        item: Pair<Int, SpecificQuestionCommentBaseEntity>
    ) {
        helper.itemView.click {
            showMore.invoke()
        }
    }
}
