/*
 * Shows a category's fun questions as a one-page-at-a-time list in which the user can answer,
 * skip, step back or share. initView reads the category id, wires the list and buttons, then
 * requests the questions; a non-empty result fills the adapter and makes the first question
 * current. A scroll listener keeps currentPos and mQuestionBean in step with the first visible
 * page, and answer or skip requests always act on that current question. A successful answer or
 * skip posts an event and calls skipToNext, which scrolls one page forward or, on the last page,
 * shows the empty view.
 */
package com.ralrofen.user.activity

import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.user.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.AnswerQuestionResultEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.FunQuestionCountEntity
import com.ralrofen.common.data.entity.ProfileQuestionEntity
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.event.AnswerQuestionEvent
import com.ralrofen.common.event.NeedNextAnswerQuestionEvent
import com.ralrofen.common.extend.bindPagerStyle
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.CustomUnderLineSpan
import com.ralrofen.common.view.NestedRecyclerView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.user.view.FunQuestionView

class QuestionListActivity : BaseActivity() {
    /**
     * Holds the question pages, one per item; a single page fills the view because of the pager
     * style bound in initRecycleView.
     */
    private val rvContent: NestedRecyclerView by bind(com.ralrofen.common.R.id.rvContent)
    /**
     * Current question, assigned only once a non-empty list arrives and afterwards by scrolling,
     * so the skip and answer paths read it only after loading.
     */
    private lateinit var mQuestionBean: QuestionEntity
    private var adapter: SlipViewAdapter? = null
    /**
     * Number of loaded questions; with currentPos it decides button visibility, the progress text
     * and whether skipToNext has a next page.
     */
    private var totalSize:Int = 0
    private var currentPos:Int = 0
    private var answerId:String=""
    /**
     * Question ids answered during this screen, so a repeat answer to the same question does not
     * raise the profile's count again.
     */
    private val answeredQuestionIds = mutableSetOf<String>()
    private val nextBtn: TextView by bind(R.id.tv_skip)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val previousBtn: TextView by bind(R.id.tv_previous)
    private val back: ImageView by bind(R.id.back)
    private val shareBtn: TextView by bind(R.id.tv_share)
    private val tvQuestionProgress: TextView by bind(R.id.tv_question_progress)

    private var categories:String = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_fun_question_list
    }

    override fun initView() {
        // Falls back to "0" when the starting intent carries no category id.
        categories = intent.getStringExtra("categories_id") ?: "0"
        initRecycleView()
        initClick()
        requestQuestions()
        AnalysisHelper.logEvent("Fun_Questions_Answer_View")
    }

    private fun initClick() {
        setLineSpan(nextBtn, string(com.ralrofen.libs.R.string.label_skip))
        setLineSpan(previousBtn, string(com.ralrofen.common.R.string.label_previous))
        setLineSpan(shareBtn, string(R.string.share_and_invite_others_to_answer))

        // The empty view serves as the end screen: one button opens the answered-questions route
        // and the reload button closes this screen.
        dataLoading.emptyLayout.let {
            setLineSpan(it.findViewById<TextView>(R.id.bt02), string(R.string.string_view_answered_question))
            it.findViewById<View>(R.id.bt02).click {
                go("/user/answered")
            }

            it.findViewById<View>(R.id.btReload).click {
                finish()
            }
        }
        back.click {
            finish()
        }
        nextBtn.click {
            AnalysisHelper.logEvent("Fun_Questions_Skip_Click")
            skipQuestion(mQuestionBean.questionId)
        }
        shareBtn.click {
            AnalysisHelper.logEvent("Fun_Questions_Share_Click")
            goShare()
        }
        // Previous stays hidden until the scroll listener finds a position past the first page.
        previousBtn.gone()
        previousBtn.click {
            AnalysisHelper.logEvent("Fun_Questions_Previous_Click")
            // Moves back one page and rebinds that item so its view is refreshed; focus is
            // requested after the scroll has been laid out.
            rvContent.scrollToPosition(currentPos - 1)
            adapter?.notifyItemChanged(currentPos - 1)
            rvContent.post {
                rvContent.requestFocus()
            }
        }
    }

    private fun goShare() {
        // Opens the system share chooser with a fixed plain-text link.
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, "https://www.app.example/playFunQuestions?from=other")
        intent.type = "text/plain"
        startActivity(intent)
    }

    /**
     * Underlines the whole label by covering all of the text with one span, then sets an immutable
     * copy on the view.
     */
    private fun setLineSpan(view:TextView, context:String) {
        val ssb = SpannableStringBuilder()
        ssb.append(context, CustomUnderLineSpan(),Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        view.setText(SpannedString(ssb))
    }

    private fun initRecycleView() {
        rvContent.layoutManager = object : LinearLayoutManager(this) {}
        rvContent.bindPagerStyle()
        rvContent.itemAnimator = DefaultItemAnimator()
        adapter = SlipViewAdapter().apply {
            callBack = { answer->
                answerQuestion(answer, mQuestionBean.questionId)
            }
        }
        rvContent.adapter = adapter

        // Each scroll derives the current page from the first visible position. For example, with
        // totalSize 5 at position 0, Previous is hidden, Skip is shown and the progress reads 1/5;
        // at position 4, Previous shows, Skip hides and it reads 5/5.
        rvContent.addOnScrollListener(object :RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                currentPos =
                    (rvContent.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                // Skips the reassignment when the position lies past the loaded list.
                if (currentPos <= totalSize - 1) {
                    mQuestionBean = adapter!!.data[currentPos]
                }
                // Posted so the button and progress changes run after the current scroll pass.
                nextBtn.post {
                    previousBtn.visible(currentPos > 0)
                    nextBtn.visible(currentPos < totalSize - 1)

                    tvQuestionProgress.text = "${currentPos + 1}/${totalSize}"
                }
            }
        })
    }

    private fun requestQuestions() {
        // Shows loading first; an error swaps in the error view whose retry repeats this whole
        // request.
        dataLoading.showLoading()
        ApiService.api.getQuestionList(categories)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<MutableList<QuestionEntity>?>(
                    onSuccess =
                    {
                        totalSize = it.size
                        if (totalSize > 0) {
                            dataLoading.showContentView()
                            mQuestionBean = it[0]
                            // currentPos is still 0 here, so the first label reads 1/N.
                            tvQuestionProgress.text = "${currentPos + 1}/${totalSize}"
                            bindData(it)
                        } else {
                            dataLoading.showEmptyView()
                        }
                    },
                    onError =
                    { e->
                        Flog.e(e.message)
                        dataLoading.showErrorView { requestQuestions() }
                    },
                    onComplete = {

                    }))
    }

    /**
     * Keeps an item view cached for every question and prefetches all of them with a fresh layout
     * manager, so paging back and forth reuses bound pages.
     */
    private fun bindData(data: List<QuestionEntity>) {
        adapter?.setList(data)
        rvContent.setItemViewCacheSize(data.size)
        rvContent.layoutManager = object : LinearLayoutManager(rvContent.context) {}.apply {
            initialPrefetchItemCount = data.size

        }
    }

    /**
     * Sends the chosen answer for the current question. On success it stores the answer on the
     * bean, posts an AnswerQuestionEvent and moves on. The stored user profile is updated 1.5
     * seconds later, and the loading dialog is closed when the request completes.
     */
    private fun answerQuestion(answerId: String, questionId:String) {
        showLoading()
        ApiService.api.answerQuestion(questionId, answerId)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<AnswerQuestionResultEntity?>(this,
                    onSuccess =
                    { data->
                        mQuestionBean.answerId = answerId
                        AnalysisHelper.logEvent("Fun_Questions_Answer_Click")
                        EventBusHelper.post(AnswerQuestionEvent(mQuestionBean))
                        val answeredBean = mQuestionBean
                        LifecycleHandler(this).postDelayed({
                            // With no logged-in user the delayed update does nothing.
                            val user = UserManager.getInstance().getUser()
                            if (null != user) {
                                // With an empty list the stored question text is blank, but the id
                                // and answers still come from the answered question.
                                val question = if (adapter!!.data.isEmpty()) "" else answeredBean.question
                                // Each question answered the first time raises the profile's
                                // answered count by one.
                                val answeredCount = if (answeredQuestionIds.add(questionId)) user.question.answeredCount + 1 else user.question.answeredCount
                                // Both profile copies get the same count, question id, chosen
                                // answer and answer list.
                                user.question = ProfileQuestionEntity(answeredCount, question, answeredBean.questionId, "", answeredBean.answerId, null, answeredBean.answers)
                                user.funQuestionAnswer = QuestionEntity(question, answeredBean.questionId, 0, answeredCount, answeredBean.answerId, answeredBean.answers)
                            }
                        }, 1500)
                        skipToNext()
                    },
                    onError =
                    { e->
                        ToastUtils.textToast(e.message)
                    },
                    onComplete =
                    {
                        dismissLoading()
                    }))
    }

    /**
     * Skips the current question on the server, then reports its place and moves on. For example,
     * at currentPos 2 of 5 it posts FunQuestionCountEntity(3, 5) with the skipped question.
     */
    private fun skipQuestion(questionId: String) {
        showLoading()
        ApiService.api.skipQuestion(questionId)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<BooleanEntity?>(
                    onSuccess =
                    { data->
                        val entity = FunQuestionCountEntity(currentPos + 1, totalSize)
                        EventBusHelper.post(NeedNextAnswerQuestionEvent(true, mQuestionBean, entity))
                        skipToNext()
                    },
                    onError =
                    { e->
                        ToastUtils.textToast(e.message)
                    },
                    onComplete =
                    {
                        dismissLoading()
                    }))
    }

    /**
     * On the last page (currentPos == totalSize - 1) there is no next question, so the empty end
     * view is shown. Otherwise the scroll to the next page is posted, and that item is rebound so
     * it shows fresh content.
     */
    public fun skipToNext() {
        if (currentPos == totalSize - 1) {
            dataLoading.showEmptyView()
        } else {
            rvContent.post {
                rvContent.scrollToPosition(currentPos + 1)
                adapter?.notifyItemChanged(currentPos + 1)
            }
        }
    }

    /**
     * Binds each question into a FunQuestionView and forwards the tapped answer id to callBack.
     * The activity pairs that id with mQuestionBean's question id, not with the bound item, so it
     * depends on the tapped page being the current one.
     */
    class SlipViewAdapter :BaseQuickAdapter<QuestionEntity, BaseViewHolder>(R.layout.item_fun_question_slip_view){
        var callBack: ((answer:String) -> Unit)? = null

        override fun convert(holder: BaseViewHolder, item: QuestionEntity) {
            holder.getView<FunQuestionView>(R.id.questionView).let {
                it.refresh(item)
                it.setQuestionViewItemClickListener(object :FunQuestionView.QuestionViewItemClickListener{
                    override fun itemClick(answerId: String) {
                        callBack?.invoke(answerId)
                    }
                })
            }
        }
    }
}
