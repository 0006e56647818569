/*
 * Shows how many questions are waiting to be answered and how many the user has already answered,
 * with one row routing to the question categories and another to the answered list. initView
 * registers the screen on EventBus, then starts both list requests in parallel. Each response
 * stores its list size in a counter and writes it into that row's title. Both requests drive the
 * one DataLoadingView: any success shows the content, and a failure shows an error view whose
 * retry repeats only the failed request. While registered, each AnswerQuestionEvent moves one
 * question from the waiting count to the answered count, until onDestroy unregisters.
 */
package com.ralrofen.user.activity

import android.widget.LinearLayout
import android.widget.TextView
import com.ralrofen.common.event.AnswerQuestionEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FunQuestionActivity2 : BaseActivity() {

    private val llQuestion by bind<LinearLayout>(R.id.ll_question)
    private val llAnswered by bind<LinearLayout>(R.id.ll_answered)
    private val tvQuestionTitle by bind<TextView>(R.id.tv_question_title)
    private val tvAnswerTitle by bind<TextView>(R.id.tv_answered_title)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)

    override fun getLayoutId(): Int {
        return R.layout.activity_fun_question2
    }

    /**
     * Both counters start at zero and are set from the size of each response list, then adjusted
     * locally by answer events rather than refetched.
     */
    var questionCount = 0
    var answeredCount = 0

    override fun initView() {
        EventBusHelper.register(this)
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(getString(R.string.question_game_title))
        llQuestion.click {
            go("/user/question_categories")
        }

        llAnswered.click {
            go("/user/answered")
        }

        requestQuestions()
        getAnsweredList()
    }

    private fun requestQuestions() {
        dataLoading.showLoading()
        ApiService.api.getQuestionList()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                dataLoading.showContentView()
                questionCount = it.size
                tvQuestionTitle.text = getString(R.string.string_answer_now, questionCount.toString())
            }, onError = {
                dataLoading.showErrorView {
                    requestQuestions()
                }
            }, onComplete = {}))
    }

    private fun getAnsweredList() {
        ApiService.api.getAnsweredListBySelf()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = {
                dataLoading.showContentView()
                answeredCount = it.size
                tvAnswerTitle.text = getString(R.string.string_answered_questions, answeredCount.toString())
            }, onError = {
                dataLoading.showErrorView {
                    getAnsweredList()
                }
            }))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateAnswerEvent(eventNeedNext: AnswerQuestionEvent) {
        // The guard keeps the waiting count from going below zero: with 3 waiting and 5 answered,
        // one event leaves 2 waiting and 6 answered, and at 0 waiting further events change
        // neither title.
        if(questionCount > 0) {
            questionCount --
            answeredCount ++
            tvQuestionTitle.text = getString(R.string.string_answer_now, questionCount.toString())
            tvAnswerTitle.text = getString(R.string.string_answered_questions, answeredCount.toString())
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }
}
