/*
 * Shows one survey question and its answer choices. It takes the question id from the arguments
 * and reads earlier picks from the host SurveyUserOriginActivity's answerMap. Taps are passed on
 * to the callback set by the owner. When a checked answer is one the manager treats as "other", a
 * free-text field and its counter appear with the keyboard, and typed text goes to
 * resultAnswerOther. initView needs the fragment attached to that activity, because getAnswerMap
 * casts it.
 */
package com.ralrofen.message.fragment.survey

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.SourceEntity
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.SurveyUserOriginManager
import com.ralrofen.message.activity.SurveyUserOriginActivity
import unnamed.SurveyAnswerClickCallback

class SurveyUserFragment : BaseFragment() {
    companion object {
        const val ARG_QUESTION_ID = "questionId"
    }

    private var surveyClickCallback: SurveyAnswerClickCallback? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    private val etOtherAnswer by bind<EditText>(R.id.et_other_answer)
    private val rvList by bind<RecyclerView>(R.id.rv_list)
    private val tvQuestion by bind<TextView>(R.id.tvQuestion)
    /**
     * Stays empty if the argument is missing. getAnswerList then falls back to the first question
     * only if the manager finds none for this id.
     */
    private var questionId : String = ""
    /**
     * Counter of the free-text field, set when wrapperContent returns. It is shown and hidden
     * together with etOtherAnswer.
     */
    private var otherCount : View? = null
    fun setSurveyClickCallback(stuffItemClickCallback: SurveyAnswerClickCallback) {
        this.surveyClickCallback = stuffItemClickCallback
    }

    override val layoutResId get(): Int = R.layout.frg_survey_first

    override fun initView(root: View) {
        arguments?.getString(ARG_QUESTION_ID)?.apply {
            this@SurveyUserFragment.questionId = this
        }
        linearLayoutManager = LinearLayoutManager(context)
        rvList.layoutManager = linearLayoutManager
        context?.apply {
            // The free-text answer accepts 2 to 2000 characters. onChange passes the trimmed text to
            // the callback and returns true.
            etOtherAnswer.wrapperContent(this,contentConfig = {
                minCount = 2
                maxCount = 2000
                alwaysShow = true
                startHidden = true
                textSize = 12F
            },onChange = { Editable ->
                etOtherAnswer.text?.let{
                    surveyClickCallback?.resultAnswerOther(it.trim().toString())
                }
                true
            }).countView.let {count->
                otherCount = count
                (count.getChildAt(0) as TextView).apply {
                    // The counter's first child must be a TextView. It is reused here as a red
                    // prompt.
                    text = string(R.string.please_fill_in_your_answer)
                    visible()
                    setTextColor(color(com.ralrofen.common.R.color.warn_red_color))
                }
            }
        }
        // The adapter is built after otherCount is set, so getAnswerIdList can toggle the counter
        // along with the field.
        rvList.adapter = createAdapter()

    }

    fun createAdapter(): BaseQuickAdapter<SourceEntity, BaseViewHolder> {
        val answerList = getAnswerList()
        val answerIdList = getAnswerIdList()
        // The adapter gets the set returned by getAnswerIdList and changes it on taps, so the live
        // selection is held in that set, not in answerMap.
        val adapter = SurveyChooseAdapter(answerIdList)
        adapter.setList(answerList)
        adapter.setSurveyClickCallback(object : SurveyAnswerClickCallback {
            override fun resultAnswer(selectAnswer: SourceEntity, checked: Boolean) {
                // The field opens only when an answer marked as other is checked. Any other tap
                // hides it, including unchecking any multi-select answer.
                val open = checked && SurveyUserOriginManager.getInstance().otherSurveyItems(selectAnswer)
                etOtherAnswer.visible(open)
                otherCount?.visible(open)
                surveyClickCallback?.resultAnswer(selectAnswer, checked)
                // The keyboard is shown or hidden only while the fragment has an activity.
                activity?.apply {
                    if (open){
                        showSoftInput(etOtherAnswer)
                    }else{
                        hiddenInputMethod(etOtherAnswer)
                    }
                }
            }

        })
        return adapter
    }

    private fun getAnswerIdList(): MutableSet<String> {
        val answerIdList = mutableSetOf<String>()
        val otherIdList = mutableSetOf<String>()
        // Rebuilds the selection from the answers saved under this question. If none are saved,
        // the set is empty and the field and counter are hidden.
        getAnswerMap()[questionId]?.forEach {
            answerIdList.add(it.answerId)
            if (SurveyUserOriginManager.getInstance().otherSurveyItems(it)){
                otherIdList.add(it.answerId)
            }
        }
        etOtherAnswer.visible(otherIdList.isNotEmpty())
        otherCount?.visible(otherIdList.isNotEmpty())
        if (otherIdList.isNotEmpty()){
            // The keyboard opens after 300 ms when an earlier answer is an "other" one.
            activity?.showSoftInput(etOtherAnswer, 300L)
        }

        return answerIdList
    }

    private fun getAnswerMap(): MutableMap<String, MutableSet<SourceEntity>> {
        // Fails if the fragment has no activity or its host is a different activity type.
        return (activity as SurveyUserOriginActivity).answerMap
    }

    private fun getAnswerList(): MutableList<SourceEntity>? {
        var questionEntity = SurveyUserOriginManager.getInstance().getSurveyUserOrigin(questionId)
        // If the id is unknown and the manager holds questions, the first one is used. Otherwise
        // getSurveyQuestions is called and its result is not used here. For example, a found
        // question takes the else branch and is shown as is.
        if (questionEntity == null && SurveyUserOriginManager.getInstance().surveyUserOriginList.isNotEmpty()) {
            questionEntity = SurveyUserOriginManager.getInstance().surveyUserOriginList[0]
        } else {
            SurveyUserOriginManager.getInstance().getSurveyQuestions()
        }
        var list :  MutableList<SourceEntity>? = null
        questionEntity?.apply {
            // The question text is set only when non-empty, so a blank question keeps the view's
            // previous text.
            if (!questionEntity.question.isNullOrEmpty()){
                tvQuestion.text = questionEntity.question
            }
        }
        questionEntity?.answers?.apply {
            list = this
        }
        // Null when no question is found or it has no answers; setList then receives null.
        return list
    }
}
