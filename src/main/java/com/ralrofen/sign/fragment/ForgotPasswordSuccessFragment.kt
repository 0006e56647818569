/*
 * Shows the confirmation screen after a password reset request. It fills three text views with
 * message strings and turns the return button into a tappable underlined span. It shares
 * ForgotPasswordViewModel with the host activity: currentEmail is handed to the feedback page, and
 * finishPageEvent is set to true when a logged-out user taps return. If a user is logged in at tap
 * time, the same tap instead calls the sign-out API and clears the local session on success.
 */
package com.ralrofen.sign.fragment

import android.view.View
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.sign.R
import com.ralrofen.sign.viewmodel.ForgotPasswordViewModel

class ForgotPasswordSuccessFragment : BaseFragment() {

    override val layoutResId get() = R.layout.fragment_forgotpassword_success

    private val tvForgotSuccessContent: TextView by bind(R.id.tv_forgot_success_content)
    private val tvForgotSuccessContent1: TextView by bind(R.id.tv_forgot_success_content_1)
    private val tvForgotSuccessContent2: TextView by bind(R.id.tv_forgot_success_content_2)
    private val btnReturn: TextView by bind(R.id.btn_return)
    /**
     * Scoped to the host activity, so currentEmail and finishPageEvent are the same instance seen
     * by the activity and any fragment that also uses activityViewModels.
     */
    private val viewModel: ForgotPasswordViewModel by activityViewModels()

    override fun initView(root: View) {
        // Hidden while logged in; the click handler reads the login state again when tapped rather
        // than relying on this visibility.
        btnReturn.visible(!UserManager.getInstance().isLogin)
        tvForgotSuccessContent.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.label_reset_password_msg), false)
        }
        tvForgotSuccessContent1.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.tips_email_reset_24_time), false)
        }
        tvForgotSuccessContent2.buildSpannableString {
            // This literal is searched for in the resource text, so it must appear there unchanged
            // for the styled, clickable range to cover the right characters.
            val airFeedback = "feedback page to email support"
            string(com.ralrofen.common.R.string.tips_email_reset_message).let { text ->
                val index = text.indexOf(airFeedback)
                // The feedback phrase becomes a link to the feedback page
                addTextByIndex(text, index, index + airFeedback.length, false) {
                    config(
                        color = requireContext().color(com.ralrofen.common.R.color.text_theme),
                        isBold = true,
                        fontRes = com.ralrofen.libs.R.font.mm_hind_semi_bold
                    ){
                        // The feedback page receives the view model's email as read at click time,
                        // plus this screen's route as the origin.
                        go("/setting/feedback") {
                            withString("key_feedback_email", viewModel.currentEmail)
                            withString("key_open_from", "/sign/ForgotPassword")
                        }
                    }
                }
            }
        }
        val returnTextColor = color(com.ralrofen.common.R.color.text_theme)
        btnReturn.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.label_return_to_login), false) {
                config(color = returnTextColor, useUnderLine = true, isBold = false){
                    if (UserManager.getInstance().isLogin) {
                        signOut()
                    } else {
                        // This screen does not close itself; it only sets the shared event to
                        // true.
                        viewModel.finishPageEvent.value = true
                    }
                }
            }
        }
    }


    /**
     * Sign out.
     */
    private fun signOut() {
        // The request runs on an IO thread and delivers to the main thread behind a loading
        // indicator. On success the UserManager session is cleared and three preference keys are
        // reset; on failure the error message is shown as a toast.
        ApiService.api.signOut()
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<BooleanEntity>(this, onSuccess = {
                boolean(com.ralrofen.common.R.bool.new_live_support)
                UserManager.getInstance().signOut()
                SharedPreferenceUtil.put("key_is_first_time", false)
                SharedPreferenceUtil.put("key_current_guide_view", 0)
                SharedPreferenceUtil.put("key_spark_timer", 0)
            }, onError = {
                ToastUtils.textToast(it.message)
            }))
    }


}
