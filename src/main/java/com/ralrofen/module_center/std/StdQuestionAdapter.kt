/*
 * Fills each question row with its type, date, title, expandable description, vote state and
 * counts. Expansion state is kept in the item's expand field, so a reused view gets the right
 * collapsed state each time it is bound. Titles and descriptions that are empty or only spaces
 * hide their views, and zero counts show as blank through numberStr.
 */
package com.ralrofen.module_center.std

import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.StdQuestionItemEntity
import com.ralrofen.common.extend.underline
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.firstLetterUppercase
import com.ralrofen.libs.extend.toIntExt
import com.ralrofen.libs.extend.visible
import com.ralrofen.module_center.R

class StdQuestionAdapter :
    BaseQuickAdapter<StdQuestionItemEntity, BaseViewHolder>(R.layout.item_std_question_view) {

    override fun convert(helper: BaseViewHolder, item: StdQuestionItemEntity) {
        // The match ignores case, so "other std" also shows as "Other STD(s)".
        if(item.stdType.equals("Other STD", ignoreCase = true)){
            helper.setText(R.id.stdType, "Other STD(s)")
        }else{
            helper.setText(R.id.stdType, item.stdType)
        }
        helper.setText(R.id.questionTime, item.postedDate.firstLetterUppercase())
        helper.setText(R.id.questionTitle, item.questionTitle)
        val questionContent = helper.getView<ExpandableTextView>(R.id.questionContent)
        val userName = helper.getView<TextView>(R.id.userName)
        // Set from the item on every bind because row views are reused for different items.
        questionContent.collapsed = item.expand.not()
        questionContent.originalText = item.questionDesc
        questionContent.visible(item.questionDesc.trim().isNotEmpty())
        helper.getView<View>(R.id.questionTitle)
            .visible(item.questionTitle.trim().isNotEmpty())
        questionContent.setOnClickListener {
            // The state is read before toggle, so the stored flag matches the result. For example,
            // expanded false stores expand true, and toggle then expands.
            item.expand = questionContent.expanded.not()
            questionContent.toggle()
        }
        helper.getView<TextView>(R.id.stdType).underline()
        val ivLike = helper.getView<LikeAnimView>(R.id.iv_like)
        val tvLikeCount = helper.getView<TextView>(R.id.tv_like_count)
        val tvCommentCount = helper.getView<TextView>(R.id.tv_comment_count)
        if (item.votedStatus == "1") {
            ivLike.isSelected = true
        } else {
            ivLike.isSelected = false
        }
        tvLikeCount.text = numberStr(item.questionVotedCnt)
        tvCommentCount.text = numberStr(item.answerCnt)
    }

    /**
     * Returns the original string only when it parses above zero. For example, "12" gives "12" and
     * "0" gives "".
     */
    private fun numberStr(countStr: String): String {
        val digital = countStr.toIntExt()
        return if (digital > 0) countStr else ""
    }

}
