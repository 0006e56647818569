/*
 * Draws one of two profile question rows, either the user's fun-question answers or the user's
 * specific questions, choosing by which marker the bound item equals. Both read the adapter's
 * shared user, hide the row with a height of 0 when there is nothing to show, and send clicks on a
 * blocked user's profile through the unblock continuation. notifyFunQuestion marks the
 * fun-questions row changed with the payload "11", and the payload overload of convert answers by
 * rebuilding only that row.
 */
package com.ralrofen.profile.adapter

import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.TextView

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R

class UserProfileFunQuestionsProvider : BaseItemProvider<Any>() {

    override val itemViewType: Int = UserProfileBaseAdapter.TYPE_FUN_QUESTIONS.toInt()

    override val layoutId: Int = R.layout.item_profile_fun_questions
    /**
     * The owner supplies this, receiving a continuation that performs the navigation; while it is
     * null, clicks on a blocked user's row do nothing.
     */
    private var unblock: ((onStrangerCallback:() -> Unit) -> Unit)? = null

    fun setUnblockCallback(unblock: ((onStrangerCallback:() -> Unit) -> Unit)?) {
        this.unblock = unblock
    }

    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user
        // An item equal to neither marker leaves the view as it was.
        if (item == UserProfileBaseAdapter.TYPE_FUN_QUESTIONS) {
            funQuestion(user, helper)
        } else if (item == UserProfileBaseAdapter.TYPE_SPECIFIC_QUESTIONS) {
            specificQuestion(user, helper)
        }
    }

    override fun convert(helper: BaseViewHolder, item: Any, payloads: List<Any>) {
        super.convert(helper, item, payloads)
        // Only the payload sent by notifyFunQuestion triggers a rebuild; any other payload leaves
        // the fun-questions content unchanged.
        if (payloads.isNotEmpty() && payloads[0] == "11") {
            val user = (getAdapter() as UserProfileBaseAdapter).user
            funQuestion(user, helper)
        }
    }

    private fun specificQuestion(user: UserEntity, helper: BaseViewHolder) {
        // The elvis binds tighter than the comparison, so a null myQuestion counts as 0 and the
        // row is hidden.
        if (user.myQuestion?.questionCount ?: 0 > 0) {
            helper.itemView.layoutParams.height = WRAP_CONTENT
            val tvSpecificQuestionLabel =
                helper.getView<TextView>(R.id.tv_label_questions)
            val tvSpecificQuestionContent =
                helper.getView<ExpandableTextView>(R.id.tv_questions_info)
            val tvQuestionCount = helper.getView<TextView>(R.id.tv_questions_count)
            if (user.myQuestion?.questionCount ?: 0 > 0) tvQuestionCount.gone()

            if (user.myQuestion?.questionCount ?: 0 > 0) {
                tvSpecificQuestionLabel.text =
                    string(com.ralrofen.common.R.string.label_specific_questions_title) + " (${user.myQuestion?.questionCount})"
            } else {
                tvSpecificQuestionLabel.text =
                    string(com.ralrofen.common.R.string.label_specific_questions_title)
            }
            // The !! holds because this branch is reached only when myQuestion is non-null. The
            // question is shown wrapped in double quotes.
            tvSpecificQuestionContent.setOriginalText("\"${user.myQuestion!!.question}\"")
            tvSpecificQuestionContent.visible()
            helper.itemView.click {
                // A blocked user (other than oneself) has to be unblocked before the questions open
                if (user.isBlocked() && user.userId != UserManager.getInstance().getUser()?.userId) {
                    unblock?.invoke {
                        go("/user/specificQuestions") {
                            withString("profId", user.userId)
                            withBoolean("show_add_button", false)
                        }
                    }
                } else {
                    go("/user/specificQuestions") {
                        withString("profId", user.userId)
                        withBoolean("show_add_button", false)
                    }
                }
            }
        } else {
            helper.itemView.layoutParams.height = 0
        }
    }

    private fun funQuestion(
        user: UserEntity,
        helper: BaseViewHolder,
    ) {
        if (user.funQuestionAnswer != null) {
            val tvFunQuestionLabel = helper.getView<TextView>(R.id.tv_label_questions)
            val tvAnswerCount = helper.getView<TextView>(R.id.tv_questions_count)
            tvFunQuestionLabel.text = string(com.ralrofen.common.R.string.question_title_user_profile)
            helper.itemView.layoutParams.height = WRAP_CONTENT
            // A null funQuestionAnswer cannot reach here, but a null answeredCount falls back to
            // 0, which leaves the count text untouched.
            val answerCount = user.funQuestionAnswer?.answeredCount ?: 0
            if (answerCount > 0) {
                tvAnswerCount.visible()
                // With 5 answered and 2 shared questions, the text is the answered string for 5, a
                // space, then the plural same-questions string for 2; a shared count of 1 uses the
                // singular string.
                val builder = StringBuilder().append(string(com.ralrofen.common.R.string.s_answered, answerCount))
                // The !! requires a signed-in user whenever someone has answered. The
                // shared-question count is skipped on one's own profile.
                if (user.userId != UserManager.getInstance().getUser()!!.userId) {
                    val sameCount: Int = user.sameQuestionCount
                    if (sameCount > 0) {
                        builder.append(" ")
                        if (sameCount > 1) {
                            builder.append(
                                string(com.ralrofen.common.R.string.same_questions, sameCount.toString()),
                            )
                        } else {
                            builder.append(
                                string(com.ralrofen.common.R.string.same_question, sameCount.toString()),
                            )
                        }
                    }
                }
                tvAnswerCount.text = builder.toString()
            }
            // The row layout includes the question-text view used by the specific-questions row,
            // and the fun-questions row hides it.
            val tvQuestionLabel = helper.getView<View>(R.id.tv_questions_info)
            tvQuestionLabel.gone()
            helper.itemView.click {
                // A blocked user (other than oneself) has to be unblocked before the answers open
                if (user.isBlocked() && user.userId != UserManager.getInstance().getUser()?.userId) {
                    unblock?.invoke {
                        go("/user/answeredPreview") {
                            withString("answered_avatar", user.avatar)
                            withString("user_id", user.userId)
                        }
                    }
                } else {
                    go("/user/answeredPreview") {
                        withString("answered_avatar", user.avatar)
                        withString("user_id", user.userId)
                    }
                }
            }
        } else {
            helper.itemView.layoutParams.height = 0
        }
    }

    fun notifyFunQuestion() {
        getAdapter()?.let {
            val index =
                it.data.indexOfFirst { bean -> bean == UserProfileBaseAdapter.TYPE_FUN_QUESTIONS }
            // The payload lets the payload overload of convert rebuild only the fun-question
            // content instead of doing a full rebind.
            it.notifyItemChanged(index, "11")
        }
    }
}
