/*
 * Shows one question's text and its options in a ListView, and turns taps into a single-choice
 * selection that a second tap on the same row clears. refresh loads a question: it resets the
 * selection and copies the options into answersList, the same list instance the adapter reads, so
 * notifyDataSetChanged is enough to redraw. A tap updates the isSelect flags on the question's
 * options and the selected id, hands the id to the adapter, then reports it through
 * QuestionViewItemClickListener. refresh must run before the first tap, since the tap handler
 * reads the lateinit question.
 */
package com.ralrofen.module_center.millionairetest

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.MillionaireOptionEntity
import com.ralrofen.common.data.entity.MillionaireQuestionEntity
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.module_center.R

/***
 * 答题页面的题目详情视图
 */
class MillionaireQuestionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private lateinit var mQuestionBean: MillionaireQuestionEntity
    private var questionViewItemClickListener: QuestionViewItemClickListener?=null

    //当前选中选项的id
    private var selectedAnswerId: String = ""
    private val answersList: MutableList<MillionaireOptionEntity> = mutableListOf()
    /**
     * Position of the currently selected row, or -1 when none; it is compared with the tapped
     * position to tell a repeat tap from a new choice.
     */
    private var isButtonSelected: Int = -1
    private var tvQuestion: TextView
    private var lvAnswer: ListView
    private var rvAnsweredList: RecyclerView
    private var mAnswersAdapter: MillionaireQuestionAdapter

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.layout_millionaire_question_view, this, true)

        tvQuestion = findViewById(R.id.tvQuestion)
        lvAnswer = findViewById(R.id.lvAnswer)
        rvAnsweredList = findViewById(R.id.rvAnsweredList)
        mAnswersAdapter = MillionaireQuestionAdapter(context, answersList)

        //选项框的监听及回掉处理
        lvAnswer.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                this@MillionaireQuestionView.post {
                    //清空 adapter
                    lvAnswer.adapter = null
                    //重写赋值
                    mAnswersAdapter = MillionaireQuestionAdapter(context, answersList)
                    // The new adapter wraps the same answersList, so its rows keep the current
                    // options after the swap.
                    lvAnswer.adapter = mAnswersAdapter


                    // Example: tapping row 2 stores 2 and that row's option id; tapping row 2
                    // again clears both back to -1 and an empty id, while tapping row 3 instead
                    // moves the choice there.
                    if (isButtonSelected == position) {
                        for (entity in mQuestionBean.OPTIONS) {
                            entity.isSelect = false
                            selectedAnswerId = ""
                            isButtonSelected = -1
                        }
                    } else {
                        // isSelect is set on every option, not just the tapped one; the adapter
                        // narrows the highlight to the row whose id equals selectedAnswerId.
                        for (entity in mQuestionBean.OPTIONS) {
                            entity.isSelect = true
                            selectedAnswerId = answersList[position].question_option_id
                        }
                        isButtonSelected = position
                    }

                    //这个方法 需要在 adapter 中赋值为 刚刚点击的id。
                    mAnswersAdapter.setSelectedAnswer(selectedAnswerId)
                    mAnswersAdapter.notifyDataSetChanged()

                    // After a deselecting tap the listener receives an empty id.
                    questionViewItemClickListener?.itemClick(selectedAnswerId)
                }
            }
        lvAnswer.setAdapter(mAnswersAdapter)

        rvAnsweredList.addLinearItemDecoration(space = 20.dp2Px())

    }

    interface QuestionViewItemClickListener {
        fun itemClick(answerId: String)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        //让listview获取焦点
        lvAnswer.requestFocus()
    }

    fun refresh(mQuestionBean: MillionaireQuestionEntity) {
        this.mQuestionBean = mQuestionBean
        isButtonSelected = -1
        selectedAnswerId = ""
        setQuestionDetail()
    }

    private fun setQuestionDetail() {
        tvQuestion.setText(mQuestionBean.NAME)
        if (mQuestionBean.OPTIONS.isNotEmpty()) {
            answersList.clear()
            answersList.addAll(mQuestionBean.OPTIONS)
            mAnswersAdapter.notifyDataSetChanged()
        }
        rvAnsweredList.gone()
        lvAnswer.visible()
    }

    fun setQuestionViewItemClickListener(questionViewItemClickListener: QuestionViewItemClickListener?) {
        this.questionViewItemClickListener = questionViewItemClickListener
    }

}
