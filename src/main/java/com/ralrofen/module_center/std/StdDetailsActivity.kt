/*
 * Shows one question and its answers for the question id passed in the intent, and lets the user
 * like the question or an answer, post an answer, delete an answer and report the question's
 * author. initView reads the id, sets up the list and the controls, starts the first fetch and
 * registers with the event bus; onDestroy unregisters. Every fetch, whether first load,
 * pull-to-refresh or after posting, replaces questionModel and the adapter's list and rebinds the
 * header views. A like changes the entity and the views at once and is undone in the failure
 * callback. Deleting an answer or blocking its author recounts the comments from the adapter and
 * posts a StdAddCommentEvent.
 */
package com.ralrofen.module_center.std

import android.content.res.Configuration
import android.content.res.Resources
import android.text.SpannableString
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.StdAddCommentEvent
import com.ralrofen.common.data.entity.StdAddQuestionLike
import com.ralrofen.common.data.entity.StdAnswerEntity
import com.ralrofen.common.data.entity.StdQuestionItemEntity
import com.ralrofen.common.data.entity.StdQuestionType
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.bindBaseHeaderAndFooter
import com.ralrofen.common.extend.underline
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.defaultStr
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.toIntExt
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.module_center.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.util.Locale
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class StdDetailsActivity : BaseActivity() {
    private lateinit var adapter: StdAnswerAdapter
    private val commentRv: RecyclerView by bind(R.id.commentRv)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val smartFresh: SmartRefreshLayout by bind(R.id.smartFresh)
    private val stdType: TextView by bind(R.id.stdType)
    private val questionDate: TextView by bind(R.id.questionTime)
    private val questionContent: ExpandableTextView by bind(R.id.questionContent)
    private val questionTitle: TextView by bind(R.id.questionTitle)

    /**
     * Null until the first successful fetch, so goReport does nothing until then and the like
     * handler's safe calls skip the entity.
     */
    private var questionModel: StdQuestionItemEntity? = null

    private val ivLike: LikeAnimView by bind(R.id.iv_like)
    private val tvLikeCount: TextView by bind(R.id.tv_like_count)
    private val ivComment: ImageView by bind(R.id.iv_comment)
    private val tvCommentCount: TextView by bind(R.id.tv_comment_count)
    private val commentNum: TextView by bind(R.id.commentNum)
    private val ivFinish: ImageView by bind(R.id.ivFinish)
    private val scrollView: NestedScrollView by bind(R.id.scrollView)
    private val ibMore: ImageButton by bind(R.id.ibMore)
    private val ibAddMore: ImageView by bind(R.id.iv_add_more)

    private val tvPost: TextView by bind(R.id.tv_post)
    private val etComment: EditText by bind(R.id.et_comment)
    private val ivSubmitAnonymously: ImageView by bind(R.id.iv_submit_anonymously)
    private val llSubmitAnonymously: LinearLayout by bind(R.id.ll_submit_anonymously)


    /**
     * Stays empty when the intent has no "question_id", and getDetailsData then sends no request,
     * so the loading view stays on screen.
     */
    private var questionId = ""

    override fun getLayoutId() = R.layout.activity_std_details

    override fun initView() {
        questionId = intent.getStringExtra("question_id") ?: ""
        // The adapter must exist before any fetch callback calls setList on it, so the list is set
        // up before the request starts.
        dataLoading.showLoading()
        initCommentRV()
        getDetailsData()
        bindAction()
        // Paired with the unregister in onDestroy.
        EventBusHelper.register(this)
    }

    private fun bindAction() {
        ivLike.click {
            // The like is applied to the entity and the views before the request. For example,
            // liked "1" with voteCnt "3" becomes "0" and "2" with label "2"; from voteCnt "1" the
            // count becomes "0" and the label is blank. The like branch always shows the count
            // because it is at least 1.
            needVerify(this) {
                if (questionModel?.liked == "1") {
                    ivLike.isSelected = false
                    questionModel?.liked = "0"
                    questionModel?.voteCnt = (questionModel?.voteCnt.toIntExt() - 1).toString()
                    tvLikeCount.text = if (questionModel?.voteCnt.toIntExt() > 0) questionModel?.voteCnt else ""
                } else {
                    ivLike.isSelected = true
                    questionModel?.liked = "1"
                    questionModel?.voteCnt = (questionModel?.voteCnt.toIntExt() + 1).toString()
                    tvLikeCount.text = questionModel?.voteCnt
                }
                // The new state is passed so the failure callback knows which way to undo.
                likeQuestion(questionModel?.questionId.defaultStr(), questionModel?.liked == "1")
            }
        }
        // Post stays disabled until the text watcher sees non-blank input, and answers are
        // anonymous unless the user clears the toggle.
        tvPost.isEnabled = false
        ivSubmitAnonymously.isSelected = true
        llSubmitAnonymously.click {
            ivSubmitAnonymously.isSelected = !ivSubmitAnonymously.isSelected
        }
        tvPost.click {
            needVerify(this) {
                addAnswer(etComment.text.trim().toString(), ivSubmitAnonymously.isSelected)
            }
        }
        ibMore.click {
            showBottomDialog()
        }
        // Both buttons open the same dialog; only the add-more one is shown.
        ibMore.visible(false)
        ibAddMore.click {
            showBottomDialog()
        }
        ibAddMore.visible(true)
        etComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only input keeps Post disabled, the same trim used when the answer is
                // sent.
                tvPost.isEnabled = etComment.text.trim().isNotEmpty()
            }

        })
    }

    /**
     * Shared by the close button and onBackPressed. A non-blank draft asks for confirmation and
     * finishes only from the dialog's callback; otherwise the screen closes at once.
     */
    private fun showBackDialog() {
        if (etComment.text.trim().isNotEmpty()) {
            CustomAlertDialog.getCommentTipsDialog(this) {
                finish()
            }.show()
        } else {
            finish()
        }
    }

    private fun initCommentRV() {
        ivFinish.click {
            showBackDialog()
        }
        adapter = StdAnswerAdapter()
        val emptyView = UIHelper.inflate(this, R.layout.layout_comment_empty_view)
        val tvContent = emptyView.findViewById<TextView>(R.id.tvEmptyContent)
        tvContent.text = string(R.string.label_help_center_no_comments)
        adapter.setEmptyView(emptyView)
        commentRv.adapter = adapter
        commentRv.vertical()
        // Paging is off; a pull-to-refresh reloads the whole question and answer list.
        smartFresh.setEnableLoadMore(false)
        smartFresh.setOnRefreshListener {
            getDetailsData()
        }
        smartFresh.bindBaseHeaderAndFooter()
        // Child views get clicks only after their ids are registered here, so a new clickable row
        // view needs its id added.
        adapter.addChildClickViewIds(R.id.iv_like, R.id.deleteComment)
        adapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.iv_like -> {
                    needVerify(this) {
                        // An answer with liked "0" and voteCnt "0" becomes "1" and "1"; the row is
                        // redrawn later by likeAnswer.
                        val answer = adapter.data[position] as StdAnswerEntity
                        if (answer.liked == "1") {
                            (adapter.data[position] as StdAnswerEntity).liked = "0"
                            (adapter.data[position] as StdAnswerEntity).voteCnt =
                                (answer.voteCnt.toIntExt() - 1).toString()
                        } else {
                            (adapter.data[position] as StdAnswerEntity).liked = "1"
                            (adapter.data[position] as StdAnswerEntity).voteCnt =
                                (answer.voteCnt.toIntExt() + 1).toString()
                        }
                        // The entity's liked flag and count are changed before the request. The
                        // row is redrawn when the request succeeds, and the change is reversed if
                        // it fails.
                        likeAnswer((adapter.data[position] as StdAnswerEntity).answerId, position)
                    }
                }
                // No request is sent here; deleteAnswer asks for confirmation first.
                R.id.deleteComment -> {
                    val comment = adapter.data[position] as StdAnswerEntity
                    deleteAnswer(comment.answerId, position)
                }
            }
        }
        adapter.setOnItemClickListener { adapter, view, position ->
            val item = adapter.data[position] as StdAnswerEntity
            // A profile opens only when none of the counselor, anonymous or AI-reply flags is "1".
            if (item.isCounselor != "1" && item.anonymously != "1" && item.aiReply != "1") {
                goProfile(userId = item.authorId, from = "")
            }
        }
    }

    /**
     * On success it stores the question, replaces the list, binds the header, shows the content
     * and scrolls to the top; onComplete ends the refresh animation whether or not the request
     * succeeded.
     */
    private fun getDetailsData() {
        if (questionId.isNotEmpty()) {
            ApiService.getApi()
                .getStdDetails(questionId)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this, {
                    questionModel = it.question
                    adapter.setList(it.answers)
                    bindDetailsInfo(it.question, it.count)
                    dataLoading.showContentView()
                    // Runs after each reload, including the one that follows posting an answer.
                    scrollView.fullScroll(NestedScrollView.FOCUS_UP)
                }, onComplete = {
                    smartFresh.finishRefresh()
                }))
        }
    }

    private fun bindDetailsInfo(questionInfo: StdQuestionItemEntity, commentNumStr: String) {
        stdType.underline()
        // Matched without regard to case, so "other std" is also shown as "Other STD(s)".
        if (questionInfo.stdType.equals("Other STD", true)) {
            stdType.text = "Other STD(s)"
        } else {
            stdType.text = questionInfo.stdType
        }
        // The listener is set again on each bind, so it always uses the latest question. It posts
        // the raw stdType, not the shown text, lowercased with Locale.ROOT so the result does not
        // depend on the device language, and then closes the screen.
        stdType.click {
            EventBusHelper.post(StdQuestionType(questionInfo.stdType.lowercase(Locale.ROOT)))
            finish()
        }
        questionDate.text = questionInfo.postedDate
        questionTitle.text = questionInfo.questionTitle
        questionContent.setOriginalText(questionInfo.questionDesc)
        ivLike.isSelected = questionInfo.liked == "1"
        // A count of zero leaves the label blank instead of showing "0".
        tvLikeCount.text = if (questionInfo.voteCnt.toIntExt() > 0) questionInfo.voteCnt else ""
        tvCommentCount.text = if (commentNumStr.toIntExt() > 0) commentNumStr else ""
        // Count "0" hides the header line, "1" uses the singular string, and "5" uses the plural
        // one.
        commentNum.visible(commentNumStr.toIntExt() > 0)
        commentNum.text = if (commentNumStr.toIntExt() > 1) {
            string(R.string.label_std_details_comments_num, commentNumStr)
        } else {
            string(R.string.label_std_details_comment_num, commentNumStr)
        }
    }

    /**
     * A loading dialog covers the request and onComplete removes it. Only a true result clears the
     * input, which also disables Post through the text watcher, notifies others and refetches; on
     * false the draft stays.
     */
    private fun addAnswer(content: String, isAnonymously: Boolean) {
        showLoading()
        ApiService.getApi()
            .stdAddAnswer(questionId.defaultStr(), content, if (isAnonymously) "1" else "0")
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                if (it.result) {
                    etComment.text.clear()
                    EventBusHelper.post(StdAddCommentEvent(questionId))
                    getDetailsData()
                }
            }, onComplete = {
                dismissLoading()
            }))
    }

    /**
     * The same call serves both like and unlike. On success the event carries the activity's field
     * questionId, reached with this@ because the parameter shadows it, and whether ret equals 1.
     */
    private fun likeQuestion(questionId: String, isLike: Boolean) {
        ApiService.getApi()
            .stdLikeQuestion(questionId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                EventBusHelper.post(StdAddQuestionLike(this@StdDetailsActivity.questionId, it?.ret == 1))
            }, {
                // roll the local like state and vote count back when the request fails
                if (isLike) {
                    questionModel?.liked = "0"
                    questionModel?.voteCnt = (questionModel?.voteCnt.toIntExt() - 1).toString()
                } else {
                    questionModel?.liked = "1"
                    questionModel?.voteCnt = (questionModel?.voteCnt.toIntExt() + 1).toString()
                }
                // The icon is set to the reverse of the state that was attempted.
                ivLike.isSelected = !isLike
                tvLikeCount.text = if (questionModel?.voteCnt.toIntExt() > 0) questionModel?.voteCnt else ""
            }, {
            }))
    }

    /**
     * The same call serves both like and unlike; success only redraws the list, since the entity
     * was already changed.
     */
    private fun likeAnswer(answerId: String, pos: Int) {
        ApiService.getApi()
            .stdLikeAnswer(answerId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                adapter.notifyDataSetChanged()
            }, {
                // The answer is found by id, not by position, because the list may have changed
                // during the request. The flag is flipped from whatever state it now has, which
                // undoes the earlier change; if the answer is gone, nothing happens.
                adapter.data.firstOrNull { it.answerId == answerId }?.let { answer ->
                    if (answer.liked == "1") {
                        answer.liked = "0"
                        answer.voteCnt = (answer.voteCnt.toIntExt() - 1).toString()
                    } else {
                        answer.liked = "1"
                        answer.voteCnt = (answer.voteCnt.toIntExt() + 1).toString()
                    }
                    adapter.notifyDataSetChanged()
                }
            }, onComplete = {
                smartFresh.finishRefresh()
            }))
    }

    /**
     * The deletion runs in the dialog's second callback; the first one is empty.
     */
    private fun deleteAnswer(answerId: String, pos: Int) {
        CustomAlertDialog(
            this,
            "",
            getString(com.ralrofen.common.R.string.delete_blog_moment_comments_tips),
            string(com.ralrofen.common.R.string.label_NO),
            string(com.ralrofen.common.R.string.label_YES),
            SpannableString(""),
            false,
            false,
            false,
            false,
            com.ralrofen.common.R.color.color_888888,
            com.ralrofen.common.R.color.text_theme,
            null,
            null,
            0,
            false,
            false,
            0,
            null,
            null, 0, 0, 0, 0, {
            }, {
                showLoading()
                ApiService.getApi().stdDeleteAnswer(answerId)
                    .compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(this, {
                        if (it.result) {
                            // The answer is looked up by id after the dialog and the network round
                            // trip, since the list may have changed. The count is rebuilt from the
                            // adapter, not the server: with 2 answers, deleting one gives size 1,
                            // the singular label and "1".
                            val index = adapter.data.indexOfFirst { it.answerId == answerId }
                            // Guards against the answer having been removed already, for example
                            // by a blocked-user event.
                            if (index >= 0) {
                                adapter.removeAt(index)
                            }
                            val size = adapter.data.size
                            commentNum.visible(size > 0)
                            commentNum.text = if (size > 1) {
                                string(R.string.label_std_details_comments_num, size)
                            } else {
                                string(R.string.label_std_details_comment_num, size)
                            }
                            tvCommentCount.text = if (size > 0) size.toString() else ""
                            EventBusHelper.post(StdAddCommentEvent(questionId, true))
                        }
                    }, onComplete = {
                        dismissLoading()
                    }))
            }, null, false)
            .show()
    }

    /**
     * Hides the keyboard when a touch lands outside the input and the Post button, and then lets
     * normal dispatch go on.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        hideInputWhenTouchOtherView(ev, mutableListOf(tvPost, etComment))
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Runs on the main thread and acts only when isBlocked is 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (event.isBlocked == 1) {
            if (adapter.data.isNotEmpty()) {
                // Matches are collected first and removed afterwards, because removing from the
                // list inside forEach would throw a ConcurrentModificationException.
                val tempList = ArrayList<StdAnswerEntity>()
                adapter.data.forEach {
                    if (it.authorId == event.userId) {
                        tempList.add(it)
                    }
                }
                // With 4 answers, 2 of them by the blocked user, size becomes 2 and the plural
                // label shows "2". If that user wrote nothing, no views change and no event is
                // posted.
                if (tempList.isNotEmpty()) {
                    adapter.data.removeAll(tempList)
                    val size = adapter.data.size
                    commentNum.visible(size > 0)
                    commentNum.text = if (size > 1) {
                        string(R.string.label_std_details_comments_num, size)
                    } else {
                        string(R.string.label_std_details_comment_num, size)
                    }
                    tvCommentCount.text = if (size > 0) size.toString() else ""
                    adapter.notifyDataSetChanged()
                    EventBusHelper.post(StdAddCommentEvent(questionId, true))
                }
            }
        }
    }

    /**
     * Offers only a report item and a cancel button.
     */
    private fun showBottomDialog() {
        val builder = MoreDialog.Builder(this)
        builder.addReportItem {
            goReport()
        }
        builder.cancelButton().build().show()
    }

    /**
     * Reports the question's author, passing hide_block as true; nothing opens before the details
     * have loaded.
     */
    private fun goReport() {
        if (questionModel != null) {
            go("/setting/report_feedback", this) {
                withString("user_id", questionModel!!.authorId)
                withBoolean("hide_block", true)
            }
        }
    }

    override fun onBackPressed() {
        showBackDialog()
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy so no event reaches the activity after it is
        // destroyed.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Runs on every resource lookup and resets fontScale each time, so the screen's text ignores
     * the system font size setting. It changes the configuration held by the returned Resources
     * object.
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        val configuration = res.configuration
        configuration.fontScale = 1f // 1 设置正常字体大小的倍数
        res.updateConfiguration(configuration, res.displayMetrics)
        return res
    }
}
