/*
 * Shows the answers to one question as labelled progress bars. Each bar is filled with the
 * answer's percent. The answer whose id equals selectedAnswerId gets a different progress
 * drawable, so the caller's own choice stands out among the rest.
 */
package com.ralrofen.user.adapter

import android.widget.ProgressBar
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AnswerEntity
import com.ralrofen.libs.extend.drawable
import com.ralrofen.user.R

class AnsweredPercentageAdapter(data: MutableList<AnswerEntity>, private val selectedAnswerId: String) : BaseQuickAdapter<AnswerEntity, BaseViewHolder>(
    R.layout.item_answered_percentage, data) {
    override fun convert(holder: BaseViewHolder, item: AnswerEntity) {
        val tvAnswer = holder.getView<TextView>(R.id.tvAnswer)
        val tvPercent = holder.getView<TextView>(R.id.tvPercent)
        val progressBar = holder.getView<ProgressBar>(R.id.pb_question)
        tvAnswer.text = item.answer
        // The label is the raw percent plus a sign, so percent 40 shows as "40%".
        tvPercent.text = "${item.percent}%"
        if (item.answerId == selectedAnswerId) {
            progressBar.progressDrawable = drawable(context, R.drawable.bg_question_progress_border_select)
        } else {
            progressBar.progressDrawable = drawable(context, R.drawable.bg_question_progress_border)
        }
        // The percent is used directly as progress, so it only reads as a share when the bar's max
        // matches the 0–100 scale.
        progressBar.progress = item.percent
    }
}
