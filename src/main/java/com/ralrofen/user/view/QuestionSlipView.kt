/*
 * Renders one question at a time from data, with current as its index. Each answer is a TextView
 * rebuilt by showCurrent. A tap rewrites the isSelect flags, re-marks every answer view and calls
 * the callback. skipToNext is the only way forward, and setData restarts at the first question.
 */
package com.ralrofen.user.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.user.R

/**
 * Shows the questions one card at a time. Tapping an answer marks it selected and reports the
 * question id, the answer id and whether it was the last question; the caller moves on with
 * skipToNext once the answer is stored.
 */
class QuestionSlipView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val data = mutableListOf<QuestionEntity>()
    /**
     * This is the index into data of the question shown.
     */
    private var current = 0
    private var callBack: ((String, String, Boolean) -> Unit)? = null

    private val tvProgress: TextView
    private val tvQuestion: TextView
    private val lnlAnswers: LinearLayout

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.item_question_slip_view, this, true)
        tvProgress = view.findViewById(R.id.tv_progress)
        tvQuestion = view.findViewById(R.id.tvQuestion)
        lnlAnswers = view.findViewById(R.id.lnlQuestionView)
    }

    fun setCallBack(callBack: (id: String, answerId: String, isLastItem: Boolean) -> Unit) {
        this.callBack = callBack
    }

    fun setData(list: MutableList<QuestionEntity>) {
        data.clear()
        data.addAll(list)
        // The index is reset before drawing, so a shorter new list can't leave it out of range.
        current = 0
        showCurrent()
    }

    fun skipToNext() {
        // skipToNext stops on the last question; further calls do nothing.
        if (current < data.size - 1) {
            current++
            showCurrent()
        }
    }

    private fun showCurrent() {
        // With an empty list it returns early and the old views stay.
        val question = data.getOrNull(current) ?: return
        // For example, the third of five questions shows "3/5".
        tvProgress.text = "${current + 1}/${data.size}"
        tvQuestion.text = question.question
        lnlAnswers.removeAllViews()
        question.answers.forEach { answer ->
            lnlAnswers.addView(TextView(context).apply {
                text = answer.answer
                // An answer selected earlier stays marked when its question is shown again.
                isSelected = answer.isSelect
                setPadding(16.dp2Px(), 12.dp2Px(), 16.dp2Px(), 12.dp2Px())
                setBackgroundResource(R.drawable.selector_item_tag_black)
                click {
                    // The comparison is by identity, so exactly the tapped answer ends up
                    // selected.
                    question.answers.forEach { it.isSelect = it === answer }
                    // Child i matches answers[i] because the views were added in answers order.
                    for (i in 0 until lnlAnswers.childCount) lnlAnswers.getChildAt(i).isSelected = question.answers[i].isSelect
                    // isLastItem is true on the final question, e.g. current 4 with five
                    // questions.
                    callBack?.invoke(question.questionId, answer.answerId, current == data.size - 1)
                }
            })
        }
    }
}
