/*
 * Drives the profile editor section for the user's specific questions, based on
 * userInfo.myQuestion. attach wires the tap handling and fills the section, and update refills it
 * through initQuestionInfo. A tap opens the question list when question text exists; otherwise it
 * opens a dialog whose save calls postSpecificQuestion. That request shows loading on the host
 * BaseFragment, updates the user in UserManager and posts an UpdateSpecificQuestionEvent on
 * success. On completion it hides loading, dismisses the dialog and opens the list.
 */
package com.ralrofen.user.fragment.editor

import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.dialog.EditProfileContentDialog
import com.ralrofen.common.event.UpdateSpecificQuestionEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R

/**
 * 特定问题
 */
class SpecificQuestionsEditor(root: Fragment) : BaseEditor(root) {

    private val layoutSpecificQuestions by bind<View>(R.id.layout_specific_questions)
    private val tvSpecificQuestionsTitle by bind<TextView>(R.id.tvSpecificQuestionsTitle)
    private val tvSpecificQuestionsContent by bind<ExpandableTextView>(R.id.tvSpecificQuestionsContent)

    /**
     * Kept in a field so the save callback can dismiss this same dialog once posting completes.
     */
    private var editProfileContentDialog: EditProfileContentDialog? = null

    override fun attach() {
        // Taps do nothing while myQuestion is null.
        layoutSpecificQuestions.click {
            if (userInfo.myQuestion != null) {
                if (userInfo.myQuestion!!.question.isNotEmpty()) {
                    goQuestionList()
                } else {
                    editProfileContentDialog = EditProfileContentDialog(
                        context = requireContext(),
                        title = string(com.ralrofen.common.R.string.label_add_specific_questions_title),
                        contentHint = string(com.ralrofen.common.R.string.edit_profile_specific_questions_hint),
                        limitLength = 2000,
                        minLimitLength = int(com.ralrofen.common.R.integer.headline_min_limit),
                        onSaveCallback = { postSpecificQuestion(it) { editProfileContentDialog?.dismiss() } }
                    )
                    editProfileContentDialog?.show()
                }
            }
        }
        // Taps on the content view are passed to the layout's listener, so both follow the same
        // branch.
        layoutSpecificQuestions.findViewById<View>(R.id.tvSpecificQuestionsContent).click { layoutSpecificQuestions.performClick() }
        initQuestionInfo()
    }

    private fun goQuestionList() {
        // Opens the list for this user's id with the add button shown and comment adding hidden.
        go("/user/specificQuestions") {
            withString("profId", userInfo.userId)
            withBoolean("show_add_button", true)
            withBoolean("show_add_comment", false)
        }
    }

    override fun update() {
        super.update()
        initQuestionInfo()
    }

    private fun postSpecificQuestion(question: String, onFinishCallBack: () -> Unit) {
        // The host must be a BaseFragment, or this cast throws ClassCastException; the loading
        // shown here is hidden in onComplete.
        val root: BaseFragment = root as BaseFragment
        root.showLoading()
        ApiService.api.addSpecificQuestion(question)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    onSuccess = {
                        val questionEntity = QuestionEntity().apply {
                            this.question = question
                            this.questionId = it.id
                        }
                        UserManager.getInstance().user?.apply {
                            this.myQuestion!!.apply {
                                this.question = question
                                this.questionCount = this.questionCount + 1
                            }
                            EventBusHelper.post(UpdateSpecificQuestionEvent(questionEntity))
                        }
                    },
                    onError = {
                        ToastUtils.textToast(it.message)
                    },
                    onComplete = {
                        root.dismissLoading()
                        onFinishCallBack.invoke()
                        goQuestionList()
                    }
                )
            )
    }

    private fun initQuestionInfo() {
        if (userInfo.myQuestion != null) {
            if (userInfo.myQuestion!!.question.isNotEmpty()) {
                // questionCount 3 gives the title followed by " (3)"; 0 or less gives the bare
                // title.
                tvSpecificQuestionsTitle.text =
                    if (userInfo.myQuestion!!.questionCount > 0) string(com.ralrofen.common.R.string.label_specific_questions_title) +
                            " (${userInfo.myQuestion!!.questionCount})" else
                        string(com.ralrofen.common.R.string.label_specific_questions_title)
                tvSpecificQuestionsContent.originalText = userInfo.myQuestion!!.question
                tvSpecificQuestionsContent.isClickable = true
                tvSpecificQuestionsContent.hint = ""
            } else {
                tvSpecificQuestionsTitle.text =
                    string(com.ralrofen.common.R.string.label_specific_questions_title)
                tvSpecificQuestionsContent.originalText = ""
                // With no question text, the content view is made unclickable and shows the add
                // hint instead of text.
                tvSpecificQuestionsContent.isClickable = false
                tvSpecificQuestionsContent.hint = string(com.ralrofen.common.R.string.edit_profile_specific_questions_hint)
            }
        }
    }
}
