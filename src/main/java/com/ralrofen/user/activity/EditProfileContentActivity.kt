/*
 * Lets the user write a question text and saves it when they leave the screen, from the toolbar
 * back icon or the system back button. Leaving with blank text just closes the screen. Text of at
 * least ten characters after trimming is posted with addSpecificQuestion. Shorter text opens a
 * discard dialog that closes the screen when confirmed. After a successful post, the cached user's
 * question is updated, UpdateSpecificQuestionEvent is broadcast and the screen closes. On error,
 * the message is shown as a toast and the screen stays open.
 */
package com.ralrofen.user.activity

import android.view.View
import android.widget.EditText
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateSpecificQuestionEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.utils.EventBusHelper

class EditProfileContentActivity : BaseActivity() {

    /**
     * Smallest trimmed length that backCall will post; it is also passed as minCount to the
     * content wrapper.
     */
    private val minLimitLength = 10
    private val etContent by bind<EditText>(R.id.et_content)

    override fun getLayoutId(): Int = com.ralrofen.user.R.layout.activity_edit_profile_content

    override fun initView() {
        // A tap anywhere on the root content view hides the keyboard for the text field.
        findViewById<View>(android.R.id.content).click { hiddenInputMethod(etContent) }
        toolbar.left(R.drawable.icon_back)?.click { backCall() }
        // The wrapper gets counts from 10 to 2000 with alwaysShow set; its enable callback is left
        // empty.
        etContent.wrapperContent(this, { minCount = minLimitLength;maxCount = 2000; alwaysShow = true }, enable = {})
    }

    /**
     * System back takes the same save-or-discard path as the toolbar icon, so typed text is never
     * dropped without a check.
     */
    override fun onBackPressed() {
        backCall()
    }

    /**
     * The text is trimmed before each test. For example, "  hi  " trims to 2 characters, which is
     * below 10, so the discard dialog opens. A 12-character text is posted instead.
     */
    private fun backCall() {
        if (etContent.text.trim().isBlank()) {
            finish()
        } else {
            if (etContent.text.trim().length >= minLimitLength) {
                postSpecificQuestion(etContent.text.toString().trim())
            } else {
                CustomAlertDialog.getDiscardDialog(this) { finish() }.show()
            }
        }
    }

    private fun postSpecificQuestion(question: String) {
        ApiService.api.addSpecificQuestion(question).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                val questionEntity = QuestionEntity()
                questionEntity.question = question
                questionEntity.questionId = it.id
                UserManager.instance.getUser()?.run {
                    // The code expects the cached user to already have myQuestion. Each successful
                    // post raises its questionCount by one. The event is only sent when a cached
                    // user exists, but finish runs either way.
                    myQuestion!!.question = question
                    myQuestion!!.questionCount = myQuestion!!.questionCount + 1
                    EventBusHelper.post(UpdateSpecificQuestionEvent(questionEntity))
                }
                finish()
            }, onError = { ToastUtils.textToast(it.message) }))
    }
}
