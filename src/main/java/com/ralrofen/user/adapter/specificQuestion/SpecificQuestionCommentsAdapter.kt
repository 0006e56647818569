/*
 * Shows a list of (view type, comment) pairs through three item providers, choosing each row's
 * provider by the pair's first value. Assigning originalData shows either the whole list or its
 * first five items plus a type-3 "show more" row. Tapping that row restores the full stored list.
 * addData and remove apply each change to the stored list as well as the shown one, so an expanded
 * list keeps those edits.
 */
package com.ralrofen.user.adapter.specificQuestion

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.ralrofen.common.data.entity.SpecificQuestionCommentBaseEntity

class SpecificQuestionCommentsAdapter(
    questionPosition: Int,
    replyOrDelClick: ((position: Int, isDel: Boolean, bean: SpecificQuestionCommentBaseEntity) -> Unit)? = null,
    viewProfile: ((bean: SpecificQuestionCommentBaseEntity) -> Unit)? = null,
    reportClick: ((id: String) -> Unit)? = null,
    blockClick: ((isBlock: Boolean, id: String) -> Unit)? = null
) : BaseProviderMultiAdapter<Pair<Int, SpecificQuestionCommentBaseEntity>>() {

    // Long lists keep the full data here and show only the first items plus a "show more" item
    var originalData: ArrayList<Pair<Int, SpecificQuestionCommentBaseEntity>>? = null
        set(mData) {
            // Assigning null throws here. For example, 8 items are stored whole and shown as rows
            // 0 to 4 plus the placeholder, 6 rows in all. With five or fewer items the stored list
            // is left as it was, and the items are shown as given.
            if (mData!!.size > SHOW_MORE_LIMIT) {
                field = mData
                val mShowMore = Pair(
                    3,
                    SpecificQuestionCommentBaseEntity()
                )
                val mNewData =
                    ArrayList<Pair<Int, SpecificQuestionCommentBaseEntity>>().apply {
                        // Copying first means the subList and the added placeholder write into the
                        // copy, not into mData.
                        addAll(mData)
                    }.subList(0, SHOW_MORE_LIMIT).apply { add(mShowMore) }
                setNewInstance(mNewData)
            } else {
                setNewInstance(mData)
            }
        }



    override fun addData(
        position: Int,
        data: Pair<Int, SpecificQuestionCommentBaseEntity>
    ) {
        // Inserts at the same index in the stored list. That index matches the shown one only
        // while nothing is hidden.
        originalData?.add(position, data)
        super.addData(position, data)
    }

    override fun remove(data: Pair<Int, SpecificQuestionCommentBaseEntity>) {
        originalData?.remove(data)
        super.remove(data)
    }

    init {
        addItemProvider(
            SpecificQuestionCommentParentProvider(
                questionPosition,
                replyOrDelClick,
                viewProfile,
                reportClick,
                blockClick
            ) as BaseItemProvider<Pair<Int, SpecificQuestionCommentBaseEntity>>
        )
        addItemProvider(SpecificQuestionCommentChildProvider(questionPosition, replyOrDelClick, viewProfile) as BaseItemProvider<Pair<Int, SpecificQuestionCommentBaseEntity>>)
        addItemProvider(SpecificQuestionsMoreProvider {
            // Replaces the shown rows with the stored list, which drops the placeholder.
            setList(originalData)
        })
    }

    override fun getItemType(data: List<Pair<Int, SpecificQuestionCommentBaseEntity>>, position: Int): Int =
        data[position].first

    companion object {
        const val SHOW_MORE_LIMIT = 5
    }

}
