/*
 * Shows a profile's questions with their comments and lets the viewer comment on them, reply to
 * comments, and block, unblock or report authors; the owner can also add, edit and delete
 * questions. initView reads the intent extras, wires the adapter callbacks and starts the load
 * chain getSpecificQuestions → getSpecificQuestionsAnswers → genSpecificQuestionMapData, which
 * fills specificQuestionsMap and hands it to the adapter. A reply click stores the target
 * question, comment and index, and addReplyComment reads them back when the user posts. EventBus
 * is registered at the end of initView and unregistered in onDestroy, so block and unblock results
 * posted here also reach onEvent, which updates comment flags.
 */
package com.ralrofen.user.activity

import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.SoftKeyBoardListener
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.data.entity.SpecificQuestionCommentBaseEntity
import com.ralrofen.common.data.entity.SpecificQuestionCommentEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.EditProfileContentDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.UpdateSpecificQuestionEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.PrefixEditText
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.specificQuestion.SpecificQuestionsAdapter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.R as LibsR

/**
 * Builds on BaseActivity, which supplies the toolbar and withLoading used here; getLayoutId gives
 * the layout and initView does the setup.
 */
class SpecificQuestionsActivity : BaseActivity() {

    /**
     * Each view property is a getter, so every access calls findViewById again instead of keeping
     * a reference.
     */
    private val loadView
        get() = findViewById<DataLoadingView>(R.id.loading_view)

    private val csReplyBar
        get() = findViewById<ConstraintLayout>(R.id.cs_reply_bar)

    private val rvSpecificQuestions
        get() = findViewById<RecyclerView>(R.id.rv_specific_questions)

    private val ivCommentAvatar
        get() = findViewById<ImageView>(R.id.iv_comment_avatar)

    private val etSpecificComment
        get() = findViewById<PrefixEditText>(R.id.et_specific_comment)

    private val tvQcPost
        get() = findViewById<TextView>(R.id.tv_qc_post)

    private val nsvRoot
        get() = findViewById<NestedScrollView>(R.id.nest_view)

    private val tvTitle
        get() = findViewById<TextView>(R.id.tv_title)

    private val ivAddMenu
        get() = findViewById<ImageView>(R.id.iv_add_menu)

    private val tvMore
        get() = findViewById<TextView>(R.id.tv_more)

    private var replayPrefix: String = ""
    /**
     * replyQuestion and replyComment are set only by a reply click, and addReplyComment
     * force-unwraps both, so posting relies on a reply click having happened first.
     */
    private var replyQuestion: QuestionEntity? = null
    private var replyComment: SpecificQuestionCommentBaseEntity? = null
    /**
     * Loaded on first access and not refreshed after that; every read uses !!, so the screen needs
     * a logged-in user.
     */
    private val mySelf by lazy { UserManager.getInstance().getUser() }
    /**
     * Taken from the "profId" extra, or empty if the extra is missing; comparing it with
     * mySelf.userId decides whether the owner-only title and add menu apply.
     */
    private var externalUserId: String = ""
    /**
     * Adapter position of the question being replied to; it stays -1 until a reply click sets it,
     * and addReplyComment uses it to find the wrapper and refresh the row.
     */
    private var questionIndex: Int = -1

    /**
     * Both flags come from intent extras, defaulting to false and true, and are passed to the
     * adapter through setViewStatus; showAddButton also controls the add menu and the "more"
     * button.
     */
    private var showAddButton = false
    private var showAddComment = true
    /**
     * LinkedHashMap keeps questions in the order the server returned them; the adapter gets this
     * same map, and onEvent walks it to rewrite comment block flags.
     */
    private val specificQuestionsMap = LinkedHashMap<QuestionEntity, List<SpecificQuestionCommentEntity>>()

    private var softKeyBoardListener: SoftKeyBoardListener? = null
    private val specificQuestionsAdapter = SpecificQuestionsAdapter()
    override fun getLayoutId(): Int = R.layout.activity_specific_questions

    /**
     * The extras are read first because setUserId, setViewStatus and the add-menu visibility all
     * depend on them, and the adapter is fully configured before it is attached to the
     * RecyclerView.
     */
    override fun initView() {
        externalUserId = intent.getStringExtra("profId").orEmpty()
        showAddButton = intent.getBooleanExtra("show_add_button", false)
        showAddComment = intent.getBooleanExtra("show_add_comment", true)

        // The toolbar back arrow goes through the same leave check as the system back button.
        toolbar.left(CommonR.drawable.icon_back).click { showBackDialog() }
        ivAddMenu.click {
            addSpecificQuestion()
        }
        rvSpecificQuestions.layoutManager = LinearLayoutManager(this@SpecificQuestionsActivity)
        specificQuestionsAdapter.setUserId(externalUserId)
        specificQuestionsAdapter.setOnMenuClick(::menuSpecificQuestion)
        specificQuestionsAdapter.setOnCommentClick(::addComment)
        // A delete request asks for confirmation before deleteComment runs; any other click turns
        // the clicked comment into the reply target and opens the reply bar.
        specificQuestionsAdapter.setOnReplyClick { index, isDelete, comment ->
            if (isDelete) {
                CustomAlertDialog(
                        rvSpecificQuestions.context,
                        content = string(CommonR.string.delete_blog_moment_comments_tips),
                        leftText = getString(LibsR.string.label_CANCEL),
                        rightText = getString(CommonR.string.label_YES),
                        canceledOutSide = false,
                        rightAction = {
                            deleteComment(index, comment)
                        }
                ).show()
            } else {
                // Stored so addReplyComment can read them later, after the user has typed the
                // reply.
                replyQuestion = specificQuestionsAdapter.getQuestion(index)
                replyComment = comment
                questionIndex = index
                csReplyBar.visible()
                // For example, a comment by "u1" gives the prefix "@u1: ".
                replayPrefix = "@" + comment.username + ": "
                etSpecificComment.setPrefix(replayPrefix)
                // The padding is recomputed after the reply bar becomes visible, so the post
                // button's width can be measured.
                initPaddingBySendView()
                showSoftInput(etSpecificComment)
            }

        }
        specificQuestionsAdapter.setOnViewProfileListener {
            // Blocked authors' profiles are not opened.
            if (!it.isBlocked()) {
                goProfile(
                        userId = it.authorId,
                        from = "/user/specificQuestions"
                )
            }
        }

        // A true flag starts the block flow, which first asks for a reason; false sends the
        // unblock request right away.
        specificQuestionsAdapter.setOnBlockClickListener { isBlocked, userId ->
            if (isBlocked) {
                blockUser(userId)
            } else {
                unblockUser(userId)
            }
        }

        specificQuestionsAdapter.setOnReportClickListener(::reportUser)

        specificQuestionsAdapter.setViewStatus(showAddComment, showAddButton)
        rvSpecificQuestions.adapter = specificQuestionsAdapter
        loadView.setErrorClickListener {
            getSpecificQuestions()
        }

        // Avatar of the signed-in user, loaded with the "option_circle" option, shown next to the
        // reply field.
        ivCommentAvatar.load(mySelf!!.avatar, "option_circle")
        // Only the profile owner sees the add menu, and only when the screen was opened with
        // show_add_button; getSpecificQuestions hides it while loading and shows it again
        // afterwards.
        ivAddMenu.visible(externalUserId == mySelf!!.userId && showAddButton)

        // Posting a reply runs only through needVerify's callback.
        tvQcPost.click {
            needVerify(this@SpecificQuestionsActivity) {
                addReplyComment()
            }
        }

        // Called with the default empty text, so the post button starts disabled.
        checkCommentInput()
        initReplyCommentListener()
        initPaddingBySendView()
        getSpecificQuestions()
        registerKeyBoard()
        EventBusHelper.register(this)
    }

    /**
     * Opens the report screen with the reported user's id as the "user_id" extra.
     */
    private fun reportUser(userId: String) {
        go("/setting/report_feedback", this) {
            withString("user_id", userId)
        }
    }

    /**
     * If the server answers with result true, a toast is shown and UpdateUserStateEvent(isBlocked
     * = 0) is posted; this activity receives that event too and clears the flag on that author's
     * comments. If result is false, nothing happens.
     */
    private fun unblockUser(userId: String) {
        ApiService.api.unblockUser(userId)
                .compose(RxUtil.ioMain())
                .compose(this.withLoading())
                .subscribe(HttpResultSubscriber(
                        owner = this,
                        onSuccess = {
                            if (it.result) {
                                ToastUtils.textToast(
                                        string(CommonR.string.label_unblocked_tips),
                                        toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS
                                )
                                EventBusHelper.post(UpdateUserStateEvent(userId, isBlocked = 0))
                            }
                        },
                        onError = {
                            ToastUtils.textToast(it.message)
                        }
                ))
    }

    /**
     * The dialog's leftAction receives the chosen reason and sends the block request; reportAction
     * opens the report screen instead. A successful block posts isBlocked = 1 without a toast.
     */
    private fun blockUser(userId: String) {
        BlockUserDialog(this,
                leftAction = { reason ->
                    ApiService.api.blockUser(userId, reason)
                            .compose(RxUtil.ioMain())
                            .compose(this.withLoading())
                            .subscribe(HttpResultSubscriber(
                                    owner = this,
                                    onSuccess = {
                                        if (it.result) {
                                            EventBusHelper.post(UpdateUserStateEvent(userId, isBlocked = 1))
                                        }
                                    },
                                    onError = {
                                        ToastUtils.textToast(it.message)
                                    }))

                },
                reportAction = {
                    reportUser(userId)
                }
        ).show()
    }

    /**
     * 处理 Android 返回键逻辑
     * - 没有内容：直接 finish()
     * - 有内容：弹出提示框 询问是否离开页面
     */
    private fun showBackDialog() {
        // "Content" here means at least one loaded question has comments, not text typed in the
        // reply field; if the adapter's questions are null, the result is false and the screen
        // just closes.
        val hasData = specificQuestionsAdapter.questions?.any {
            it.questionComments.isNotEmpty()
        } ?: false
        // Only the right button ("LEAVE") finishes; the left action does nothing, so the user
        // stays on the screen.
        if (hasData) {
            CustomAlertDialog(
                    this,
                    string(R.string.leave_page_title),
                    string(R.string.leave_question_page_content),
                    "KEEP EDITING",
                    "LEAVE",
                    leftAction = {},
                    rightAction = { finish() }
            ).show()
        } else {
            finish()
        }
    }

    /**
     * post() defers the work until after layout, when tvQcPost.width holds a measured value; the
     * right padding equals that width, so the text area leaves that much room on its right side.
     */
    private fun initPaddingBySendView() {
        etSpecificComment.post {
            etSpecificComment.setPadding(
                    16.dp2Px(),
                    16.dp2Px(),
                    tvQcPost.width,
                    16.dp2Px()
            )
        }
    }

    /**
     * The second callback clears focus and hides the reply bar; the first does nothing.
     */
    private fun registerKeyBoard() {
        softKeyBoardListener = SoftKeyBoardListener(this, {
        }, {
            etSpecificComment.clearFocus()
            csReplyBar.gone()
        })
    }

    /**
     * Sends a top-level answer to a question with no commentId, using the adapter's own input
     * field. On success the answer is appended to that question's wrapper with the server's
     * answerId, then the keyboard is hidden and the field is cleared.
     */
    private fun addComment(index: Int, questionId: String, editText: EditText) {
        val comment = editText.text.toString().trim()
        ApiService.api.addSpecificQuestionAnswer(mapOf(
                "answer[questionId]" to questionId,
                "answer[text]" to comment
        ))
                .compose(RxUtil.ioMain())
                .compose(this.withLoading())
                .subscribe(HttpResultSubscriber(
                        onSuccess = {
                            specificQuestionsAdapter.getController().getWrapper(index).addComment(it.answerId, comment)
                            hiddenInputMethod()
                            editText.text.clear()
                            editText.clearFocus()
                        },
                        onError = {
                            ToastUtils.textToast(it.message)
                        }
                ))
    }

    /**
     * Deletes the comment by id on the server, then removes it from the wrapper at the same index
     * and redraws that row.
     */
    private fun deleteComment(index: Int, comment: SpecificQuestionCommentBaseEntity) {
        ApiService.api.delSpecificQuestionAnswers(comment.id)
                .compose(RxUtil.ioMain())
                .compose(this.withLoading())
                .subscribe(HttpResultSubscriber(
                        onSuccess = {
                            specificQuestionsAdapter.getController().getWrapper(index).removeComment(comment.id)
                            specificQuestionsAdapter.notifyItemChanged(index)
                        },
                        onError = {
                            ToastUtils.textToast(it.message)
                        }
                ))
    }

    /**
     * Each edit re-checks the post button using etSpecificComment.getRealText() rather than the
     * raw Editable.
     */
    private fun initReplyCommentListener() {
        etSpecificComment.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = checkCommentInput(etSpecificComment.getRealText())
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    private fun checkCommentInput(comment: String = "") {
        val enable = comment.trim().isNotEmpty() && comment != replayPrefix
        tvQcPost.isEnabled = enable
        if (enable) {
            tvQcPost.setTextColor(color(CommonR.color.text_theme))
        } else {
            tvQcPost.setTextColor(color(CommonR.color.text_sub_theme))
        }
    }

    /**
     * Unlike addComment, this request includes commentId, so the answer is stored as a reply to
     * replyComment. On success the reply is inserted into the wrapper at questionIndex, the field
     * is cleared, the row is redrawn and the keyboard is hidden.
     */
    private fun addReplyComment() {
        val comment = etSpecificComment.getRealText().trim()
        val questionId = replyQuestion!!.questionId
        val commentId = replyComment!!.id
        ApiService.api.addSpecificQuestionAnswer(mapOf(
                "answer[questionId]" to questionId,
                "answer[commentId]" to commentId,
                "answer[text]" to comment
        ))
                .compose(RxUtil.ioMain())
                .compose(this.withLoading())
                .subscribe(HttpResultSubscriber(
                        onSuccess = {
                            // 插入 comment
                            specificQuestionsAdapter.getController().getWrapper(questionIndex)
                                    .replyComment(answerId = it.answerId, text = comment, replyId = replyComment!!.id)
                            etSpecificComment.clearText()
                            specificQuestionsAdapter.notifyItemChanged(questionIndex)
                            hiddenInputMethod()
                        },
                        onError = {
                            ToastUtils.textToast(it.message)
                        }
                ))
    }

    /**
     * The loading view is shown and the add menu is hidden before the request. A non-empty list
     * goes on to fetch its answers; an empty list shows the current map at once. In both cases the
     * title shows the list size, for example "title (5)". The "more" button appears only when not
     * in add mode and there are more than 3 questions; tapping it expands the adapter, redraws all
     * rows and hides itself.
     */
    private fun getSpecificQuestions() {
        loadView.showLoading()
        ivAddMenu.gone()
        ApiService.api.getSpecificQuestion(externalUserId)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(
                        onSuccess = {
                            if (it.isNotEmpty()) {
                                getSpecificQuestionsAnswers(it)
                            } else {
                                specificQuestionsAdapter.setData(specificQuestionsMap)
                                loadView.showContentView()
                                ivAddMenu.visible(externalUserId == mySelf!!.userId && showAddButton)
                            }

                            val title = string(
                                    if (externalUserId == mySelf!!.userId) {
                                        // The owner sees the add-questions title and other viewers
                                        // see the plain title.
                                        CommonR.string.label_add_specific_questions_title
                                    } else {
                                        CommonR.string.label_specific_questions_title
                                    }
                            )

                            tvTitle.text = "$title (${it.size})"
                            if (!showAddButton && it.size > 3) {
                                tvMore.visible()
                                tvMore.click {
                                    specificQuestionsAdapter.isClick()
                                    specificQuestionsAdapter.notifyDataSetChanged()
                                    tvMore.gone()
                                }
                            } else {
                                tvMore.gone()
                            }
                        },
                        onError = {
                            loadView.showErrorView()
                        }
                ))
    }

    /**
     * joinToString uses the default ", " separator, so ids "a" and "b" are sent as "a, b". The
     * response is read as an object keyed by question id, each value an array of comments; if it
     * is not an object, the map stays empty and every question gets no comments.
     */
    private fun getSpecificQuestionsAnswers(question: List<QuestionEntity>) {
        val questionIds = question.joinToString { it.questionId }
        ApiService.api.getSpecificQuestionAnswers(questionIds)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(
                        onSuccess = { json ->
                            val comment = mutableMapOf<String, List<SpecificQuestionCommentEntity>>()
                            if (json.isJsonObject) {
                                val jsonObject = json.asJsonObject
                                jsonObject.keySet().forEach { key ->
                                    val commentList = mutableListOf<SpecificQuestionCommentEntity>()
                                    // Each array element is turned back into a JSON string and
                                    // parsed with !!, so an element that fails to parse throws.
                                    jsonObject.get(key).asJsonArray.forEach {
                                        commentList.add(
                                                JsonUtil.fromJson(it.toString(), SpecificQuestionCommentEntity::class.java)!!
                                        )
                                    }
                                    comment[key] = commentList
                                }
                            }
                            // 生成 map 数据
                            genSpecificQuestionMapData(question, comment)
                            loadView.showContentView()
                            ivAddMenu.visible(externalUserId == mySelf!!.userId && showAddButton)
                        },
                        onError = {
                            loadView.showErrorView()
                        }
                ))
    }

    /**
     * A question missing from the response map gets an empty list. updateTitleCount runs last, and
     * when the adapter ends up empty it opens the add-question dialog.
     */
    private fun genSpecificQuestionMapData(question: List<QuestionEntity>, comment: MutableMap<String, List<SpecificQuestionCommentEntity>>) {
        question.forEach {
            val commentList = comment[it.questionId] ?: emptyList()
            specificQuestionsMap[it] = commentList
        }
        specificQuestionsAdapter.setData(specificQuestionsMap)
        specificQuestionsAdapter.notifyDataSetChanged()
        updateTitleCount()
    }

    /**
     * The dialog allows up to 2000 characters, with the minimum taken from a resource, and it
     * cannot be cancelled. Whenever it is dismissed while the adapter holds no questions, the
     * activity finishes.
     */
    private fun addSpecificQuestion() {
        val title = string(CommonR.string.label_add_specific_questions_title)
        val subTitle = string(CommonR.string.edit_profile_specific_questions_hint)
        EditProfileContentDialog(
                context = this,
                title = title,
                limitLength = 2_000,
                minLimitLength = int(CommonR.integer.headline_min_limit),
                contentHint = subTitle,
                onSaveCallback = ::postSpecificQuestion
        ).apply {
            setCancelable(false)
            setOnDismissListener {
                if (specificQuestionsAdapter.itemCount == 0) {
                    finish()
                }
            }
        }.show()
    }

    /**
     * On success a QuestionEntity is built from the typed text and the server's id, then added to
     * the adapter. The cached user's myQuestion takes the new text, its count goes up by one, and
     * UpdateSpecificQuestionEvent is posted before the title is refreshed.
     */
    private fun postSpecificQuestion(question: String) {
        ApiService.api.addSpecificQuestion(question)
                .compose(RxUtil.ioMain())
                .compose(this.withLoading())
                .subscribe(HttpResultSubscriber(
                        onSuccess = {
                            val questionEntity = QuestionEntity()
                            questionEntity.question = question
                            questionEntity.questionId = it.id
                            specificQuestionsAdapter.addQuestion(questionEntity)
                            UserManager.getInstance().getUser()?.let { user ->
                                user.myQuestion!!.question = question
                                user.myQuestion!!.questionCount++
                                EventBusHelper.post(UpdateSpecificQuestionEvent(questionEntity))
                            }
                            updateTitleCount()
                        },
                        onError = {
                            ToastUtils.textToast(it.message)
                        }
                ))
    }

    /**
     * Offers edit and delete for the question at pos, plus a cancel button.
     */
    private fun menuSpecificQuestion(pos: Int, question: QuestionEntity) {
        MoreDialog.Builder(this)
                .addEditItem {
                    updateSpecificQuestion(pos, question)
                }
                .addDeleteItem {
                    deleteSpecificQuestion(pos, question)
                }
                .cancelButton()
                .build()
                .show()
    }

    /**
     * The dialog opens with the current text; if the saved text is the same, nothing is sent.
     * Otherwise the passed entity is changed in place before the request is made.
     */
    private fun updateSpecificQuestion(pos: Int, question: QuestionEntity) {
        EditProfileContentDialog(
                context = this,
                title = string(CommonR.string.label_add_specific_questions_title),
                limitLength = 2_000,
                minLimitLength = int(CommonR.integer.headline_min_limit),
                content = question.question,
                contentHint = string(CommonR.string.edit_profile_specific_questions_hint),
                onSaveCallback = {
                    if (question.question != it) {
                        question.question = it
                        updateSpecificQuestionRequest(pos, question)
                    }
                }
        ).show()
    }

    /**
     * After confirmation and a successful delete, the question is removed from both the adapter
     * and its controller at the same pos. The cached user's myQuestion then takes the text of the
     * first remaining question, or "" if none are left, and its count becomes the adapter's item
     * count.
     */
    private fun deleteSpecificQuestion(pos: Int, question: QuestionEntity) {
        CustomAlertDialog(
                this,
                content = string(CommonR.string.delete_specific_question),
                leftText = string(CommonR.string.label_cancel),
                rightText = string(LibsR.string.label_delete),
                canceledOutSide = false,
                leftAction = {},
                rightAction = {
                    ApiService.api.delSpecificQuestion(question.questionId)
                            .compose(RxUtil.ioMain())
                            .compose(this.withLoading())
                            .subscribe(HttpResultSubscriber(
                                    onSuccess = {
                                        specificQuestionsAdapter.removeQuestion(pos)
                                        specificQuestionsAdapter.getController().removeWrapper(pos)

                                        UserManager.getInstance().getUser()?.let { user ->
                                            user.myQuestion!!.question = specificQuestionsAdapter.getQuestion(0)?.question.orEmpty()
                                            user.myQuestion!!.questionCount = specificQuestionsAdapter.itemCount
                                            EventBusHelper.post(UpdateSpecificQuestionEvent(question))
                                        }

                                        updateTitleCount()
                                    },
                                    onError = {
                                        ToastUtils.textToast(it.message)
                                    }
                            ))
                }
        ).show()
    }

    /**
     * Uses the same addSpecificQuestion call, this time with the questionId. On success the
     * adapter's question at pos takes the new text, the row is redrawn, and the cached user and
     * listeners are updated.
     */
    private fun updateSpecificQuestionRequest(pos: Int, questionEntity: QuestionEntity) {
        ApiService.api.addSpecificQuestion(questionEntity.question, questionEntity.questionId)
                .compose(RxUtil.ioMain())
                .compose(this.withLoading())
                .subscribe(HttpResultSubscriber(
                        onSuccess = {
                            specificQuestionsAdapter.getQuestion(pos)?.question = questionEntity.question
                            specificQuestionsAdapter.notifyItemChanged(pos)

                            UserManager.getInstance().getUser()?.let { user ->
                                user.myQuestion!!.question = questionEntity.question
                                EventBusHelper.post(UpdateSpecificQuestionEvent(questionEntity))
                            }
                        },
                        onError = {
                            ToastUtils.textToast(it.message)
                        }
                ))
    }

    /**
     * Both branches pick the same string. Only the owner's title text is rewritten, using the
     * adapter count, so deleting down to one question shows "title (1)". Tapping the title scrolls
     * to the top. When no questions remain, the add dialog opens.
     */
    private fun updateTitleCount() {
        val title = string(
                if (externalUserId == mySelf!!.userId) {
                    CommonR.string.label_add_specific_questions_title
                } else {
                    CommonR.string.label_add_specific_questions_title
                }
        )

        if (externalUserId == mySelf!!.userId) {
            tvTitle.text = "$title (${specificQuestionsAdapter.itemCount})"
        }

        tvTitle.click {
            nsvRoot.scrollTo(0, 0)
        }

        if (specificQuestionsAdapter.itemCount == 0) {
            addSpecificQuestion()
        }
    }

    /**
     * Before normal dispatch, a touch outside the reply field and the post button hides the
     * keyboard.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        hideInputWhenTouchOtherView(ev, arrayListOf(etSpecificComment, tvQcPost))
        return super.dispatchTouchEvent(ev)
    }

    /**
     * This runs on the main thread for events from any screen, including this activity's own block
     * and unblock results.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateUserStateEvent) {
        val userId = event.userId
        // When the profile owner's block state changes, the adapter is switched to the new block
        // state, and every comment by that user gets the new flag.
        if (userId == externalUserId && event.isBlocked != -1) {
            specificQuestionsAdapter.setIsBlock(event.isBlocked == 1)
        }
        // Unlike the adapter-level check above, this loop also copies an isBlocked of -1 into
        // matching comments; every row is then redrawn.
        specificQuestionsMap.forEach {
            it.value.forEach {
                if (it.authorId == userId) {
                    it.blocked = event.isBlocked
                }
            }
        }
        specificQuestionsAdapter.notifyDataSetChanged()
    }

    /**
     * The EventBus registration and the keyboard listener are released before the activity is torn
     * down.
     */
    override fun onDestroy() {
        EventBusHelper.unregister(this)
        softKeyBoardListener?.destroy()
        super.onDestroy()
    }

    /**
     * The system back button goes through the same leave check as the toolbar arrow.
     */
    override fun onBackPressed() = showBackDialog()
}
