/*
 * Parses the question JSON from the intent, renders it in a FunQuestionView added to flQuestion,
 * and waits for an answer tap. A tap with a new, non-empty answer id sends answerQuestion through
 * the loading wrapper. On success the local entity is updated, posted as UpdateAnswerEvent, and
 * the page closes. On failure the server message is shown and the page stays open, so another
 * answer can be picked.
 */
package com.ralrofen.user.activity

import android.widget.FrameLayout
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.data.entity.AnswerQuestionResultEntity
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.event.UpdateAnswerEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.view.FunQuestionView

/**
 * 修改已回答的趣味问题: the answered question (question_data_key) with its answers; choosing
 * another answer saves it and tells the answered list.
 */
class EditQuestionActivity : BaseActivity() {

    private val flQuestion by bind<FrameLayout>(R.id.flQuestion)

    override fun getLayoutId(): Int {
        return R.layout.activity_edit_question
    }

    override fun initView() {
        toolbar.left(CommonR.drawable.icon_back).click {
            finish()
        }
        // If the extra is missing or fails to parse, the page closes before any view is built, and
        // the return stops the rest of initView.
        val question = JsonUtil.fromJson(intent.getStringExtra("question_data_key"), QuestionEntity::class.java) ?: run {
            finish()
            return
        }
        val questionView = FunQuestionView(this)
        questionView.refresh(question)
        questionView.setQuestionViewItemClickListener(object : FunQuestionView.QuestionViewItemClickListener {
            override fun itemClick(answerId: String) {
                // Empty ids and the answer already stored are ignored, so no request is sent for a
                // no-op such as tapping the current answer again.
                if (answerId.isEmpty() || answerId == question.answerId) return
                ApiService.getApi().answerQuestion(question.questionId, answerId)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber<AnswerQuestionResultEntity?>(this@EditQuestionActivity, {
                        // The answer id is changed only after the server accepts it, so the posted
                        // event always carries the saved state.
                        question.answerId = answerId
                        EventBusHelper.post(UpdateAnswerEvent(question))
                        finish()
                    }, {
                        ToastUtils.textToast(it.message)
                    }))
            }
        })
        flQuestion.addView(questionView)
    }
}
