/*
 * Shows a list of questions, each card holding a nested answer list, a comment box and an owner
 * menu. setData flattens each question's comments into (type, entity) pairs keyed by questionId.
 * onBindViewHolder builds a fresh SpecificQuestionCommentsAdapter for each card from those pairs
 * and registers it with the shared commentsController under the card's position. Draft comment
 * text is stored on the QuestionEntity through a TextWatcher, so it survives view recycling. The
 * reply, profile, report and block callbacks are copied into each nested adapter at bind time, so
 * they must be set before binding.
 */
package com.ralrofen.user.adapter.specificQuestion

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.data.entity.SpecificQuestionCommentBaseEntity
import com.ralrofen.common.data.entity.SpecificQuestionCommentEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.view.NestEditView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.specificQuestion.controller.SpecificQuestionCommentsController
import com.ralrofen.user.adapter.specificQuestion.controller.SpecificQuestionCommentsControllerWrapper

class SpecificQuestionsAdapter :
    RecyclerView.Adapter<SpecificQuestionsAdapter.SpecificQuestionsViewHolder>() {

    /**
     * One controller for the whole list; each bind registers that card's nested adapter here, and
     * callers reach it through getController.
     */
    private val commentsController = SpecificQuestionCommentsController()

    /**
     * Lazy, so the current user is read once on first access and later changes in UserManager are
     * not seen.
     */
    private val mySelf by lazy { UserManager.getInstance().user }

    var questions: MutableList<QuestionEntity>? = null

    /**
     * The first value of each pair is SPECIFIC_COMMENT_PARENT or SPECIFIC_COMMENT_CHILD. setData
     * overwrites entries but never clears the map, so ids from an earlier call remain.
     */
    private val comments: MutableMap<String, ArrayList<Pair<Int, SpecificQuestionCommentBaseEntity>>> =
        hashMapOf()

    private var onCommentClick: ((Int, String, EditText) -> Unit)? = null

    private var onMenuClick: ((Int, QuestionEntity) -> Unit)? = null

    private var onReplyOrDelClick: ((Int, Boolean, SpecificQuestionCommentBaseEntity) -> Unit)? =
        null

    private var viewProfile: ((SpecificQuestionCommentBaseEntity) -> Unit)? = null

    private var reportClick: ((String) -> Unit)? = null

    private var blockClick: ((Boolean, String) -> Unit)? = null

    /**
     * Owner of the shown questions; compared with the current user to decide whether this is the
     * owner's own view.
     */
    private var userId = ""

    private var isShowComment = true

    private var isShowMenu = true

    /**
     * Set by isClick(); lifts the three-card cap in getItemCount.
     */
    private var isClickMore = false

    private var isBlock = false

    fun setUserId(userId: String) {
        this.userId = userId
    }

    /**
     * Question order follows the LinkedHashMap's key order. No notify call is made here, so the
     * caller must refresh the list.
     */
    fun setData(refMap: LinkedHashMap<QuestionEntity, List<SpecificQuestionCommentEntity>>) {
        refMap.keys.forEach {
            this.comments[it.questionId] = genSpecificQuestionComment(refMap[it])
        }
        this.questions = refMap.keys.toMutableList()
    }

    fun setViewStatus(isShowComment: Boolean, isShowMenu: Boolean) {
        this.isShowComment = isShowComment
        this.isShowMenu = isShowMenu
    }

    /**
     * Does nothing until setData has created the list. The new question gets no comments entry, so
     * its card shows no answers. A full refresh rebinds every card because all positions shift.
     */
    fun addQuestion(questionEntity: QuestionEntity) {
        this.questions?.let {
            it.add(0, questionEntity)
            notifyDataSetChanged()
        }
    }

    fun getQuestion(index: Int): QuestionEntity? {
        return this.questions?.getOrNull(index)
    }

    /**
     * Renamed on the JVM because the public questions property already generates a getQuestions()
     * getter with the same signature.
     */
    @JvmName("questionList")
    fun getQuestions():List<QuestionEntity>?{
        return questions
    }

    /**
     * removeAt throws for an index outside the list.
     */
    fun removeQuestion(index: Int) {
        this.questions?.let {
            it.removeAt(index)
            notifyDataSetChanged()
        }
    }

    fun setOnMenuClick(onMenuClick: (Int, QuestionEntity) -> Unit) {
        this.onMenuClick = onMenuClick
    }

    fun setOnReplyClick(onReplyOrDelClick: (Int, Boolean, SpecificQuestionCommentBaseEntity) -> Unit) {
        this.onReplyOrDelClick = onReplyOrDelClick
    }

    fun setOnCommentClick(onCommentClick: (Int, String, EditText) -> Unit) {
        this.onCommentClick = onCommentClick
    }

    fun setOnViewProfileListener(viewProfile: (SpecificQuestionCommentBaseEntity) -> Unit) {
        this.viewProfile = viewProfile
    }

    fun setOnReportClickListener(reportClick: (String) -> Unit) {
        this.reportClick = reportClick
    }

    fun setOnBlockClickListener(blockClick: (Boolean, String) -> Unit) {
        this.blockClick = blockClick
    }

    fun getController(): SpecificQuestionCommentsController {
        return commentsController
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SpecificQuestionsViewHolder {
        val view =
            UIHelper.inflate(parent.context, R.layout.item_specific_questions, parent, false)

        return SpecificQuestionsViewHolder(view!!)
    }

    fun setIsBlock(isBlock: Boolean) {
        this.isBlock = isBlock
    }

    override fun onBindViewHolder(
        holder: SpecificQuestionsViewHolder,
        position: Int
    ) {
        // Captured by the click and text listeners below; it stays valid because add and remove
        // call notifyDataSetChanged, which rebinds every card.
        val mPosition = holder.bindingAdapterPosition

        val questionEntity = this.questions?.get(mPosition)

        // A new nested adapter on every bind, given the card position so reply and delete
        // callbacks can report which question they belong to.
        val nestAdapter = SpecificQuestionCommentsAdapter(
            mPosition,
            this.onReplyOrDelClick,
            this.viewProfile,
            this.reportClick,
            this.blockClick
        )
        questionEntity?.let {
            comments[it.questionId]?.let { question ->
                nestAdapter.originalData = question
            }
        }

        // True when any parent comment or reply on this question was written by the current user;
        // this hides the comment box.
        var isAnswered = false
        questionEntity?.let { comments[it.questionId] }?.forEach {
            if (it.second.authorId == this.mySelf?.userId) {
                isAnswered = true
            }
        }

        holder.rvQuestions.apply {
            layoutManager = LinearLayoutManager(this.context)
            adapter = nestAdapter
        }

        holder.answerCount.apply {
            // Example: 7 nested entries show a count of 6, 1 entry shows "1 Answer" and 3 entries
            // show 3. The label is hidden right after being set.
            text = if (nestAdapter.data.size > 5) {
                string(com.ralrofen.common.R.string.label_answer_count, nestAdapter.data.size - 1)
            } else {
                if (nestAdapter.data.size == 1) {
                    "1 Answer"
                } else {
                    string(com.ralrofen.common.R.string.label_answer_count, nestAdapter.data.size)
                }
            }
            gone()
        }

        // Replaces any wrapper stored earlier for this position, so the controller always reaches
        // the adapter from the latest bind.
        commentsController.putWrapper(
            mPosition,
            SpecificQuestionCommentsControllerWrapper(nestAdapter)
        )

        questionEntity?.let {
            holder.tvTitle.originalText = "\"${it.question}\""
        }

        val isMySelf = this.userId == this.mySelf?.userId

        holder.ivSpecificMenu.apply {
            visible(isMySelf && isShowMenu)
            // onMenuClick is read when clicked, so setting it after binding still takes effect.
            click {
                if (questionEntity != null) {
                    onMenuClick?.invoke(mPosition, questionEntity)
                }
            }
        }

        // The post action runs inside needVerify's block. It passes the EditText itself to the
        // callback, then clears the stored draft and hides the comment box. questionEntity!!
        // throws if no questions are set.
        holder.tvCommentPost.click {
            holder.itemView.context.needVerify {
                onCommentClick?.invoke(mPosition, questionEntity!!.questionId, holder.etComment)
                this.questions?.get(mPosition)?.questionComments = ""
                holder.gpComment.gone()
            }
        }

        holder.ivCommentAvatar.click {
            // Opens the current user's own profile; the !! throws when no user is present.
            goProfile(UserManager.getInstance().user!!.userId, from = "")
        }

        holder.gpComment.apply {
            // isShowComment 当前页面是否显示评论框
            // isAnswered 当前用户是否回答过问题，回答过则不显示评论框
            // isMySelf 查看自己的问题时不显示评论框
            visible(!isAnswered && isShowComment && !isBlock && !isMySelf)
        }

        // mySelf!! means binding requires a current user.
        holder.ivCommentAvatar.load(this.mySelf!!.avatar, "option_circle")

        // The previous bind's watcher must be removed before setText; otherwise the restored text
        // would be written into the old position's question, and stacked watchers would write to
        // several questions.
        holder.commentWatcher?.let { (holder.etComment as TextView).removeTextChangedListener(it) }
        (holder.etComment as TextView).setText(questionEntity?.questionComments)
        val commentWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Writes every edit back to this position's question, so the draft returns when
                // the card is rebound.
                this@SpecificQuestionsAdapter.questions?.get(mPosition)?.questionComments =
                    s.toString()
            }

        }
        holder.commentWatcher = commentWatcher
        (holder.etComment as TextView).addTextChangedListener(commentWatcher)
    }

    /**
     * Each parent is followed by its replies. A parent's refId is set to its own id and its
     * replies inherit it, so every entry points to its thread root. Example: comment A with
     * replies B and C gives [(0,A),(1,B),(1,C)], all with refId A.id. A null list gives an empty
     * result.
     */
    private fun genSpecificQuestionComment(commentsList: List<SpecificQuestionCommentEntity>?): ArrayList<Pair<Int, SpecificQuestionCommentBaseEntity>> {
        val list = arrayListOf<Pair<Int, SpecificQuestionCommentBaseEntity>>()
        commentsList?.forEach { comment ->
            run {
                comment.refId = comment.id
                val pair = Pair(SPECIFIC_COMMENT_PARENT, comment)
                list.add(pair)

                comment.comments.forEach {
                    it.refId = comment.refId
                    val subItem = Pair(SPECIFIC_COMMENT_CHILD, it)
                    list.add(subItem)
                }
            }
        }
        return list
    }

    /**
     * Does not notify the adapter, so the caller must refresh the list for the extra cards to
     * appear.
     */
    fun isClick() {
        this.isClickMore = true
    }

    override fun getItemCount(): Int {
        // The owner with the menu enabled sees every question. Everyone else sees at most three
        // until isClick() is called. Example: 5 questions not yet expanded → 3; 2 questions → 2.
        return if (this.userId == this.mySelf?.userId && isShowMenu) {
            this.questions?.size ?: 0
        } else {
            if (this.questions?.size ?: 0 > 3 && !this.isClickMore) {
                3
            } else {
                this.questions?.size ?: 0
            }
        }
    }

    inner class SpecificQuestionsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val gpComment: Group = itemView.findViewById(R.id.gp_b_comment)
        val tvTitle: ExpandableTextView = itemView.findViewById(R.id.tv_specific_question_title)
        val tvCommentPost: TextView = itemView.findViewById(R.id.tv_comment_post)
        val etComment: NestEditView = itemView.findViewById(R.id.et_comment)
        val ivSpecificMenu: ImageView = itemView.findViewById(R.id.iv_specific_menu)
        val ivCommentAvatar: ImageView = itemView.findViewById(R.id.iv_comment_avatar)
        val rvQuestions: RecyclerView = itemView.findViewById(R.id.rv_specific_question_detail)
        val answerCount: TextView = itemView.findViewById(R.id.tv_answer_count)
        /**
         * Watcher currently attached to etComment, kept so the next bind can detach it.
         */
        var commentWatcher: TextWatcher? = null

        init {
            // Starts with an empty string, so Post begins disabled in the muted colour.
            checkCommentInput(itemView.context)
            initReplyCommentListener(itemView.context)
            initPaddingBySendView()
        }

        private fun initReplyCommentListener(context: Context) {
            // Added once per holder and never removed, separate from commentWatcher; the setText
            // during bind also fires it, so the button state follows the restored draft.
            etComment.doAfterTextChanged {
                checkCommentInput(context, it.toString())
            }
        }

        private fun checkCommentInput(context: Context, content: String = "") {
            // Whitespace-only input counts as empty.
            tvCommentPost.isEnabled = content.trim().isNotEmpty()
            if (content.trim().isNotEmpty()) {
                tvCommentPost.setTextColor(context.color(com.ralrofen.common.R.color.text_theme))
            } else {
                tvCommentPost.setTextColor(context.color(com.ralrofen.common.R.color.text_sub_theme))
            }
        }

        private fun initPaddingBySendView() {
            // Deferred with post so tvCommentPost has been measured; the right padding equals the
            // button's width, so typed text does not run under it.
            etComment.post {
                etComment.setPadding(
                    16.dp2Px(),
                    16.dp2Px(),
                    tvCommentPost.width,
                    16.dp2Px()
                )
            }
        }
    }

    companion object {
        /**
         * PARENT and CHILD are the first values of the comment pairs; SPECIFIC_SHOW_MORE is the
         * view type of the show-more provider.
         */
        const val SPECIFIC_COMMENT_PARENT = 0
        const val SPECIFIC_COMMENT_CHILD = 1
        const val SPECIFIC_SHOW_MORE = 3
    }
}
