/*
 * Fetches the tendency questions and shows them in a QuestionSlipView, with a loading view that
 * offers a retry on failure. Each answer is submitted to the server as soon as the view reports
 * it. A successful submission moves the view to the next question. Success on the last question
 * records a completion flag, opens the result screen, finishes the host activity and posts a
 * BisexualTendencyQuestionEvent. A failed submission is only logged, so the view stays on the
 * current question.
 */
package com.ralrofen.user.fragment

import android.view.View

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.event.BisexualTendencyQuestionEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.user.R
import com.ralrofen.user.view.QuestionSlipView

class BisexualTendencyQuestionListFragment : BaseFragment() {

    private val questionSlipView by bind<QuestionSlipView>(R.id.questionSlipView)
    private val loadingView by bind<DataLoadingView>(R.id.loading)

    override val layoutResId get() = R.layout.fragment_bisexual_tendency_question_list

    override fun initView(root: View) {
        loadingView.showLoading()
        requestQuestions()
        questionSlipView.setCallBack { id, answerId, isLastItem ->
            submitAnswer(id, answerId, isLastItem)
        }

    }

    /**
     * Looks only at the first question in the view's data and returns true when any of its answers
     * is marked selected; an empty list or null answers give false.
     */
    fun getSelectStatus(): Boolean {
        val questionEntity = questionSlipView.data.getOrNull(0)
        val answers = questionEntity?.answers
        return answers?.firstOrNull { it.isSelect } != null
    }

    /**
     * The error view's retry action calls this method again, so a failed load can be repeated
     * until it succeeds.
     */
    private fun requestQuestions() {
        ApiService.getApi()
            .getBisexualTendencyQuestion()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                questionSlipView.setData(it as MutableList<QuestionEntity>)
                loadingView.showContentView()
            }, onError = {
                loadingView.showErrorView { requestQuestions() }
            }))
    }

    private fun submitAnswer(questionId: String, answerId: String, isLastItem: Boolean = false) {
        ApiService.getApi()
            .submitQuestionAnswer(questionId, answerId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                if(isLastItem){
                    AnalysisHelper.logEvent("Bi_Tendency_See_Results")
                    SharedPreferenceUtil.put("KEY_IS_ANSWER_BISEXUAL(user_id)", true)
                    go("/user/BisexualTendencyResult")
                    activity?.finish()
                    EventBusHelper.post(BisexualTendencyQuestionEvent())
                }else{
                    questionSlipView.skipToNext()
                }

            }, onError = { Flog.e(it.message) }))
    }
}
