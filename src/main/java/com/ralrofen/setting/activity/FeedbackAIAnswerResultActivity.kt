/*
 * Shows an automatic answer to a user's feedback and asks whether it solved the problem. The
 * launching intent supplies the answer text, the feedback fields as a serialized map, and whether
 * the flow began at the rate-us prompt. "Resolved" just closes the screen. "Not resolved" posts
 * the stored fields and, on success, shows a dialog whose Continue button closes the screen.
 */
package com.ralrofen.setting.activity

import android.view.View
import android.widget.TextView

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.FeedbackEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.setting.R

class FeedbackAIAnswerResultActivity : BaseActivity() {

    /**
     * Read from FROM_RATE_US. When true, a successful post also logs an analytics event and stops
     * the rate-us dialog from appearing again.
     */
    private var isFromRateUs = false
    private val tvContent by bind<TextView>(R.id.tvContent)

    override fun getLayoutId(): Int {
        return R.layout.activity_feeabck_ai_answer_result
    }

    override fun initView() {
        // Callers must put FEEDBACK_CONTENT as a HashMap<String, String>, because the cast expects
        // exactly that type.
        val feedbackContent: HashMap<String, String> = intent.getSerializableExtra(FEEDBACK_CONTENT) as java.util.HashMap<String, String>
        isFromRateUs = intent.getBooleanExtra(FROM_RATE_US, false)
        toolbar.left(com.ralrofen.common.R.drawable.icon_back)?.click { finish() }
        toolbar.center(string(R.string.label_ai_answer_title))

        findViewById<View>(R.id.btn_resolved).click { finish() }
        findViewById<View>(R.id.btn_not_resolved).click { postFeedback(feedbackContent) }
        // A missing answer is shown as empty text.
        val aiAnswerContent = intent.getStringExtra(AI_ANSWER_CONTENT) ?: ""
        tvContent.text = aiAnswerContent
    }

    private fun postFeedback(feedbackMap: Map<String, String>) {
        ApiService.api.feedback(feedbackMap)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, { _: FeedbackEntity ->
                if (isFromRateUs) {
                    AnalysisHelper.logEvent("RateUs_PopUp_Android_Feedback_Success")
                    RateUsDialog.neverShow()
                }
                // The dialog's only action closes this screen. On an error the toast is shown
                // instead and the screen stays open, so the user can tap "not resolved" again.
                CustomAlertDialog(
                    this@FeedbackAIAnswerResultActivity,
                    string(com.ralrofen.common.R.string.feedback_success_new_title),
                    string(com.ralrofen.common.R.string.feedback_success_new_content),
                    rightText = string(com.ralrofen.common.R.string.Continue),
                    rightBtnColor = com.ralrofen.common.R.color.text_theme,
                    rightAction = { finish() }
                ).show()
            }, { error: ApiException ->
                ToastUtils.textToast(error.message)
            }))
    }

    /**
     * Intent extra keys that any caller starting this activity must use.
     */
    companion object {
        const val FEEDBACK_CONTENT = "FEEDBACK_CONTENT"
        const val AI_ANSWER_CONTENT = "AI_ANSWER_CONTENT"
        const val FROM_RATE_US = "FROM_RATE_US"
    }
}
