/*
 * Runs a one-at-a-time question flow. It loads a question list from the API, shows the first
 * question in a FunQuestionView, and lets the user skip a question, go back to an earlier one, or
 * answer. questionList is a queue whose head is the question on screen, previousQuestionList is a
 * stack of questions left by a skip or an answer, and mQuestionBean points at the displayed
 * question. An answer is sent to the server and the view shows per-answer percentages; 1.5 s later
 * the queue moves on, the current user's stored question state is rewritten and events are posted
 * for other screens.
 */
package com.ralrofen.user.fragment

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.AnswerQuestionResultEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.FunQuestionCountEntity
import com.ralrofen.common.data.entity.ProfileQuestionEntity
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.event.AnswerQuestionEvent
import com.ralrofen.common.event.NeedNextAnswerQuestionEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.user.R
import com.ralrofen.user.view.FunQuestionView

class QuestionFragment : BaseFragment() {
    private val flQuestion: FrameLayout by bind(R.id.flQuestion)
    private val mScrollView: ScrollView by bind(R.id.mScrollView)
    private val lnlContent: LinearLayout by bind(R.id.lnlContent)
    private val tvTips: TextView by bind(R.id.tvTips)
    private val viewLine: View by bind(R.id.view_line)
    private val btnSkip: TextView by bind(R.id.btnSkip)
    private val btnPrevious: TextView by bind(R.id.btnPrevious)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val questionProgress: ProgressBar by bind(R.id.questionProgress)
    private val tvProgress: TextView by bind(R.id.tvProgress)

    /**
     * Queue of questions still to show. Index 0 is the displayed question, and skip, answer and
     * previous all add or remove at the head.
     */
    private val questionList = mutableListOf<QuestionEntity>()
    /**
     * Created in initQuestionView after the list loads. Its answer clicks call answerQuestion.
     */
    private lateinit var mQuestionView: FunQuestionView
    /**
     * Answer clicks read this question's id. After an answer it is moved to the next question
     * before the user data is saved.
     */
    private lateinit var mQuestionBean: QuestionEntity
    /**
     * Total read from the first loaded question. It is the progress denominator and is also sent
     * in the count events.
     */
    private var questionTotal: Int = 0

    /**
     * Stack of questions left by a skip or an answer. Its last element is the one previousQuestion
     * restores.
     */
    private val previousQuestionList = mutableListOf<QuestionEntity>()

    /**
     * Ids answered while this fragment lives. A question reached again through previous and
     * answered a second time does not raise the stored count twice.
     */
    private val answeredQuestionIds = mutableSetOf<String>()

    override val layoutResId: Int get() {
        return R.layout.fragment_question
    }

    override fun initView(root: View) {
        // Loading starts first. The question view itself is built later, in the load's success
        // callback.
        getQuestionList()
        initListener()
    }

    private fun initListener() {
        btnSkip.click {
            // Skips the head question. The button is shown only while more than one question is
            // queued, so the last one left cannot be skipped.
            skipQuestion(questionList[0].questionId)
        }
        btnPrevious.click {
            previousQuestion()
        }
    }

    private fun previousQuestion() {
        // Nothing to restore when no question was skipped or answered yet.
        if (previousQuestionList.isNullOrEmpty()) return
        val previousQuestion = previousQuestionList[previousQuestionList.size - 1]
        val answerList = previousQuestion.answers
        // Clears the earlier percentages and selection so the question looks unanswered again. Its
        // answerId is left unchanged.
        for (answerBean in answerList) {
            answerBean.percent = 0
            answerBean.isSelect = false
        }
        // Putting it back at the queue head means a later skip or answer acts on it again.
        // Previous stays visible only while more questions remain on the stack.
        questionList.add(0, previousQuestion)
        mQuestionView.refresh(previousQuestion)
        mQuestionBean = previousQuestion
        previousQuestionList.remove(previousQuestion)
        btnPrevious.visible(!previousQuestionList.isNullOrEmpty())
    }

    private fun skipQuestion(questionId: String) {
        showLoading()
        ApiService.getApi().skipQuestion(questionId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<BooleanEntity?>(
                null,
                {
                    // The contains check keeps a question that went back and forth from being
                    // stacked twice.
                    if (!previousQuestionList.contains(questionList[0]))
                        previousQuestionList.add(questionList[0])
                    questionList.removeAt(0)
                    // Counts the queue after the head was removed: 3 queued before the skip leaves
                    // 2 and keeps skip visible, while 2 leaves 1 and hides it.
                    btnSkip.visible(questionList.size > 1)
                    btnPrevious.visible(!previousQuestionList.isNullOrEmpty())
                    if (questionList.isNullOrEmpty().not()) {
                        mQuestionView.refresh(questionList[0])
                        mQuestionBean = questionList[0]
                    }
                    tvTips.gone()
                    viewLine.gone()
                    AnalysisHelper.logEvent("Fun_Questions_Skip_Click")
                },
                {
                    ToastUtils.textToast(it.message)
                },
                {
                    // The third callback hides the loading indicator shown before the request.
                    dismissLoading()
                }
            ))
    }

    private fun getQuestionList() {
        dataLoading.showLoading()
        ApiService.getApi().getQuestionList()
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<MutableList<QuestionEntity>?>(
                    this,
                    {
                        // A null or empty response shows the empty state and builds no question
                        // view.
                        if (it.isNullOrEmpty().not()) {
                            dataLoading.showContentView()
                            questionList.addAll(it)
                            // The total comes from the first entry.
                            questionTotal = questionList[0].questionTotal
                            initQuestionView()
                        } else {
                            dataLoading.showEmptyView()
                        }
                        btnSkip.visible(questionList.size > 1)
                        btnPrevious.visible(!previousQuestionList.isNullOrEmpty())
                    },
                    {
                        ToastUtils.textToast(it.message)
                    }
                )
            )
    }

    private fun initQuestionView() {
        activity?.let {
            // The view is built with the host Activity, and only while one is attached.
            mQuestionView = FunQuestionView(it)
            mQuestionView.setQuestionViewItemClickListener(object :
                FunQuestionView.QuestionViewItemClickListener {
                override fun itemClick(answerId: String) {
                    // mQuestionBean is read at click time, so the id sent belongs to the question
                    // shown at that moment.
                    answerQuestion(answerId, mQuestionBean.questionId)
                }
            })
        }
        // Index 0 places the view beneath the frame's other children in drawing order.
        flQuestion.addView(mQuestionView, 0)
        showQuestionView(questionList[0])

        btnSkip.visible(questionList.size > 1)

        updateProgress()
    }

    private fun answerQuestion(answerId: String, questionId: String) {
        showLoading()
        ApiService.getApi().answerQuestion(questionId, answerId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<AnswerQuestionResultEntity?>(
                this,
                {
                    AnalysisHelper.logEvent("Fun_Questions_Page_Submit_Answer")

                    // The choice is recorded on the bean before the event is posted, so
                    // AnswerQuestionEvent listeners get the chosen answer.
                    mQuestionBean.answerId = answerId
                    EventBusHelper.post(AnswerQuestionEvent(mQuestionBean))

                    val answerBeans = mQuestionBean.answers
                    val percentageData = it.percentageData
                    // Skip and previous stay hidden while results are shown. updateProgress shows
                    // them again after the delay.
                    btnSkip.gone()
                    btnPrevious.gone()
                    // Copies each server percentage onto the answer with the same id. Answers with
                    // no match keep their current percent, which previousQuestion had reset to 0.
                    if (percentageData.isNotEmpty()) {
                        for (bean in percentageData) {
                            for (answerBean in answerBeans) {
                                if (answerBean.answerId == bean.answer_id) {
                                    answerBean.percent = bean.percentage
                                }
                            }
                        }
                    }
                    mQuestionView.showQuestionPercent(answerId, answerBeans)
                    //更新下一个数据
                    LifecycleHandler(this@QuestionFragment)
                        .postDelayed({
                            // Runs 1500 ms later through a handler tied to this fragment, after
                            // the percentages have been on screen. As in skip, the answered head
                            // goes onto the stack unless it is already there.
                            if (!previousQuestionList.contains(questionList[0]))
                                previousQuestionList.add(questionList[0])
                            questionList.removeAt(0)
                            if (questionList.isNullOrEmpty().not()) {
                                mQuestionView.refresh(questionList[0])
                                mQuestionBean = questionList[0]
                            } else {
                                // Empty state once the last question has been answered.
                                dataLoading.showEmptyView()
                            }
                            //保存问答数据
                            UserManager.getInstance().user?.let { user ->
                                val question = if (questionList.isNullOrEmpty()
                                        .not()
                                ) mQuestionBean.question else ""
                                // The stored count goes up by one for each question answered the
                                // first time. After the last answer, question is "" while
                                // mQuestionBean still holds the answered question's id and answers.
                                val count =
                                    if (answeredQuestionIds.add(questionId)) user.question.answeredCount + 1 else user.question.answeredCount
                                // When questions remain, mQuestionBean already points at the next
                                // question here. Both saved entities then describe that next
                                // question together with the new count.
                                val profileQuestionBean =
                                    ProfileQuestionEntity(
                                        count,
                                        question,
                                        mQuestionBean.questionId,
                                        profAnswerId = mQuestionBean.answerId,
                                        answers = mQuestionBean.answers
                                    )
                                // Both the profile copy and funQuestionAnswer are set on the
                                // in-memory user. The count read below comes from
                                // funQuestionAnswer.
                                user.question = profileQuestionBean
                                val questionBean =
                                    QuestionEntity(
                                        question,
                                        mQuestionBean.questionId,
                                        answeredCount = count,
                                        answerId = mQuestionBean.answerId,
                                        answers = mQuestionBean.answers
                                    )
                                user.funQuestionAnswer = questionBean
                            }
                            if (questionList.isNullOrEmpty().not()) {
                                // The event count is the stored count plus one. For example, a
                                // stored count of 3 with 10 questions in total posts 4 and 10, the
                                // same numbers updateProgress shows.
                                val answeredCount =
                                    (UserManager.getInstance().user?.funQuestionAnswer?.answeredCount
                                        ?: 0) + 1
                                val questionCountEntity =
                                    FunQuestionCountEntity(answeredCount, questionTotal)
                                EventBusHelper.post(
                                    NeedNextAnswerQuestionEvent(
                                        false,
                                        mQuestionBean,
                                        questionCountEntity
                                    )
                                )
                            } else {
                                // Same count as the branch above. Only the question passed
                                // differs: null when the queue is empty.
                                val answeredCount =
                                    (UserManager.getInstance().user?.funQuestionAnswer?.answeredCount
                                        ?: 0) + 1
                                val questionCountEntity =
                                    FunQuestionCountEntity(answeredCount, questionTotal)
                                EventBusHelper.post(
                                    NeedNextAnswerQuestionEvent(
                                        false,
                                        null,
                                        questionCountEntity
                                    )
                                )
                            }
                            tvTips.gone()
                            viewLine.gone()
                            // Progress is recomputed from the updated stored count, which also
                            // restores the skip and previous buttons.
                            updateProgress()
                        }, 1500)
                },
                {
                    ToastUtils.textToast(it.message)
                },
                {
                    dismissLoading()
                }
            ))
    }

    private fun showQuestionView(questionResBean: QuestionEntity) {
        mQuestionBean = questionResBean
        showQuestionBoard()
        mQuestionView.refresh(mQuestionBean)

        // Scrolling back to the top is posted with a 10 ms delay instead of run at once, so it
        // follows the refresh just queued.
        mScrollView.postDelayed({ mScrollView.scrollTo(0, 0) }, 10)
    }

    private fun showQuestionBoard() {
        mQuestionView.visible()
        lnlContent.visible()
        tvTips.gone()
        viewLine.visible()
        btnSkip.visible(questionList.size > 1)
        btnPrevious.visible(!previousQuestionList.isNullOrEmpty())
    }

    private fun updateProgress() {
        // Progress uses the user's stored answered count, not the queue size, and counts 0 when
        // there is no user.
        var answeredCount = UserManager.getInstance().user?.funQuestionAnswer?.answeredCount ?: 0
        var percent = answeredCount / questionTotal.toFloat() * 100
        // A floor of 1 percent keeps the bar from being empty at the start. For example, 0 of 10
        // gives 0 and shows as 1, while 3 of 10 gives 30.
        percent = if (percent < 1) 1f else percent
        questionProgress.setProgress(percent.toInt(), true)
        // Shows the number of the question being asked, capped at the total. For example, 3
        // answered of 10 shows "4 / 10", and 10 of 10 shows "10 / 10".
        tvProgress.text = (answeredCount + 1).coerceAtMost(questionTotal).toString() + " / " + questionTotal.toString()

        btnSkip.visible(questionList.size > 1)
        btnPrevious.visible(!previousQuestionList.isNullOrEmpty())
    }
}
