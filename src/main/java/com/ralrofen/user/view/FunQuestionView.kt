/*
 * Shows one question with its answers in a ListView, where tapping a row toggles a single
 * selection and reports the selected answer id to an optional listener. refresh() must run before
 * any tap, because the tap handler reads the lateinit question. answersList is the same list
 * instance that every FunQuestionAdapter is built on, so refresh only refills it.
 * showQuestionPercent replaces the list with a RecyclerView of per-answer results.
 */
package com.ralrofen.user.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.AnswerEntity
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import com.ralrofen.user.adapter.AnsweredPercentageAdapter
import com.ralrofen.user.adapter.FunQuestionAdapter

/**
 * Layout inflation calls the two-argument constructor, so isAnswered is false unless the view is
 * built in code.
 */
class FunQuestionView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        isAnswered: Boolean = false)
    : FrameLayout(context, attrs, defStyleAttr) {

    private val answersList = mutableListOf<AnswerEntity>()
    /**
     * Position of the selected row, or -1 when nothing is selected.
     */
    private var isButtonSelected: Int = -1
    /**
     * Answer id of the current selection; it is cleared back to empty when the user deselects.
     */
    private var selectedAnswerId = ""

    private lateinit var mQuestionBean: QuestionEntity
    private lateinit var tvQuestion: TextView
    private lateinit var lvAnswer: ListView
    private lateinit var rvAnsweredList: RecyclerView
    private lateinit var mAnswersAdapter: FunQuestionAdapter
    private var questionViewItemClickListener: QuestionViewItemClickListener? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lvAnswer.requestFocus()
    }

    init {
        // Inflating with this as root and attach true adds the layout to this view and returns
        // this, so the lookups below search this view.
        val view = LayoutInflater.from(context).inflate(
                if (isAnswered)
                    R.layout.layout_fun_question_answered
                else
                    R.layout.layout_fun_question_view
                , this, true)

        tvQuestion = view.findViewById(R.id.tvQuestion)
        lvAnswer = view.findViewById(R.id.lvAnswer)
        rvAnsweredList = view.findViewById(R.id.rvAnsweredList)

        tvQuestion.keepOriginTextSize(16f)

        mAnswersAdapter = FunQuestionAdapter(context, answersList)

        // The work is posted, so it runs after the click dispatch finishes. A new adapter is built
        // on each tap. Tapping the selected row again clears everything; for example, tapping row
        // 2 sets the position to 2, and tapping row 2 again sets it back to -1.
        lvAnswer.setOnItemClickListener { _, _, position, _ ->
            post {
                lvAnswer.adapter = null
                mAnswersAdapter = FunQuestionAdapter(context, answersList)
                lvAnswer.adapter = mAnswersAdapter
                if (isButtonSelected == position) {
                    //取消选中
                    for (answerBean in mQuestionBean.answers) {
                        answerBean.isSelect = false
                        selectedAnswerId = ""
                        isButtonSelected = -1
                    }
                } else {
                    //选中position
                    for (answerBean in mQuestionBean.answers) {
                        // answersList holds the same answer objects as mQuestionBean.answers, so
                        // these flags are what the adapter reads.
                        answerBean.isSelect = answerBean.answerId == answersList[position].answerId
                        selectedAnswerId = answersList[position].answerId
                    }
                    isButtonSelected = position
                }
                mAnswersAdapter.setSelectedAnswer(selectedAnswerId)
                mAnswersAdapter.notifyDataSetChanged()

                // Called on every tap, with the empty id after a deselect.
                questionViewItemClickListener?.itemClick(selectedAnswerId)
            }
        }
        lvAnswer.adapter = mAnswersAdapter

        rvAnsweredList.addLinearItemDecoration(space = 14.dp2Px())
    }

    /**
     * The position resets to -1, so the next tap is treated as a new selection.
     */
    fun refresh(mQuestionBean : QuestionEntity) {
        this.mQuestionBean = mQuestionBean
        isButtonSelected = -1
        setQuestionDetail()
    }

    private fun setQuestionDetail() {
        tvQuestion.text = mQuestionBean.question
        // When the new question has no answers, answersList and the adapter keep their previous
        // contents.
        if (mQuestionBean.answers.size > 0) {
            answersList.clear()
            answersList.addAll(mQuestionBean.answers)
            // The stored answer is preselected, but the position stays -1. The first tap on that
            // row therefore takes the select branch, not the clear branch.
            if (mQuestionBean.answerId.isNotEmpty()) {
                answersList.find { it.answerId == mQuestionBean.answerId }?.isSelect = true
                mAnswersAdapter.setSelectedAnswer(mQuestionBean.answerId)
            }
            mAnswersAdapter.notifyDataSetChanged()
        }
        rvAnsweredList.gone()
        lvAnswer.visible()
    }

    /**
     * Each call creates a new layout manager and adapter. The copy from toMutableList keeps later
     * changes to the caller's list from reaching the adapter.
     */
    fun showQuestionPercent(answerId: String, percentAnsweredList: List<AnswerEntity>) {
        rvAnsweredList.visible()
        lvAnswer.gone()

        val manager = LinearLayoutManager(context)
        manager.orientation = RecyclerView.VERTICAL
        rvAnsweredList.layoutManager = manager

        rvAnsweredList.adapter = AnsweredPercentageAdapter(percentAnsweredList.toMutableList(),answerId)
    }

    interface QuestionViewItemClickListener {
        fun itemClick(answerId: String)
    }

    /**
     * Passing null stops item callbacks.
     */
    fun setQuestionViewItemClickListener(questionViewItemClickListener: QuestionViewItemClickListener?) {
        this.questionViewItemClickListener = questionViewItemClickListener
    }
}
