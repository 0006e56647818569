/*
 * Shows a password-reset request screen. It either shows the signed-in user's stored email as
 * read-only text or offers an editable email field. The submit button is kept enabled only while
 * the typed text is a well-formed address, and a forgot-password request is sent for the chosen
 * address. Outcomes leave through the activity-scoped ForgotPasswordViewModel: success stores the
 * email and sets nextPageEvent, and the return link sets finishPageEvent. initView wires every
 * listener, including the click handlers through onclick.
 */
package com.ralrofen.sign.fragment

import android.graphics.Paint
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.otherwise
import com.ralrofen.libs.extend.removeSpace
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.extend.withData
import com.ralrofen.libs.widget.EmailAutoCompleteTextView
import com.ralrofen.sign.R
import com.ralrofen.sign.viewmodel.ForgotPasswordViewModel

class ForgotPasswordFragment : BaseFragment() {
    private val btnSave by bind<Button>(R.id.btnSave)
    private val etEmail by bind<EmailAutoCompleteTextView>(R.id.etEmail)
    private val ivClear by bind<ImageView>(R.id.ivClear)
    private val tips by bind<TextView>(R.id.textView)
    private val tvEmail by bind<TextView>(R.id.tvEmail)
    private val tvForgotEmail by bind<TextView>(R.id.tvForgotEmail)
    private val tvReturn by bind<TextView>(R.id.tvReturn)
    private val split by bind<View>(R.id.split)
    private val selectEmail by bind<ImageView>(R.id.select_email)
    /**
     * activityViewModels returns the instance owned by the host activity, so the events set here
     * are visible to whatever else in that activity observes them.
     */
    private val viewModel: ForgotPasswordViewModel by activityViewModels()

    override val layoutResId get() = R.layout.fragment_forgotpassword

    override fun initView(root: View) {
        // Missing arguments fall back to false and null. An expired password forces the editable
        // field even for a signed-in user, because of the check below.
        val isPasswordExpired = arguments?.getBoolean("is_password_expired", false) ?: false
        val emailInput = arguments?.getString("key_email_input")
        etEmail.hint = com.ralrofen.common.R.string.hint_reset_password_account.string().uppercase()
        if (isPasswordExpired) {
            tips.text = com.ralrofen.common.R.string.reset_password_account_summary3.string()
        }
        etEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Shows the clear icon only while there is text, then re-evaluates the submit button
            // on every edit.
            override fun afterTextChanged(s: Editable?) {
                s.isNullOrEmpty().withData {
                    ivClear.gone()
                    return@withData
                }.otherwise {
                    ivClear.visible()
                }
                nextEnable()
            }
        })
        //焦点变化
        etEmail.onFocusChangeListener = View.OnFocusChangeListener { _, _ ->
            if (etEmail.isCursorVisible) {
                etEmail.text.isNullOrEmpty().withData {
                    ivClear.gone()
                    return@withData
                }.otherwise {
                    ivClear.visible()
                }
            } else {
                ivClear.gone()
            }
        }

        // Drop input that consists only of whitespace
        val filter = InputFilter { source, _, _, _, _, _ ->
            if (source.isBlank()) {
                return@InputFilter ""
            }
            return@InputFilter null
        }
        // Assigning the array replaces any filters already on the field, so only these two apply.
        etEmail.filters = arrayOf(filter, EmojiInputFilter())

        val str = UserManager.getInstance().user?.email
        // The stored email enables the button without isValidEmail. The address is checked later
        // in httpGetPassword.
        if (!TextUtils.isEmpty(str) && !isPasswordExpired) {
            tvEmail.text = str
            tvEmail.visible(true)
            selectEmail.visible(UserManager.getInstance().user?.emailVerified() == true)
            etEmail.invisible()
            btnSave.isEnabled = true
            tips.text = com.ralrofen.common.R.string.reset_password_account_summary2.string()
        } else {
            tvEmail.invisible()
            selectEmail.invisible()
            etEmail.visible(true)
            // This can fire the text watcher, which may show the clear icon before it is hidden
            // again below.
            etEmail.setText(emailInput)
            nextEnable()
        }

        // Only signed-out users get the feedback link and the return link.
        if (!UserManager.getInstance().isLogin) {
            split.visible(false)
            tvForgotEmail.visible(true)
            tvForgotEmail.click {
                go("/setting/feedback") {
                    withString("key_open_from", "/sign/ForgotPassword")
                    withBoolean("key_need_input_email", true)
                }
            }
            tvReturn.visible(false)
            // Assigning flags overwrites the existing paint flags, so anti-aliasing has to be set
            // again on the next line.
            tvReturn.paint.flags = Paint.UNDERLINE_TEXT_FLAG
            tvReturn.paint.isAntiAlias = true
            tvReturn.click {
                viewModel.finishPageEvent.value = true
            }
        }

        // Hides any clear icon shown by the setText above, so the field starts without it.
        ivClear.gone()
        onclick()
    }

    private fun onclick() {
        btnSave.click {
            hiddenInputMethod()
            httpGetPassword()
        }
        ivClear.click {
            etEmail.setText("")
            ivClear.visibility = View.INVISIBLE
        }
    }

    private fun nextEnable() {
        // Enabled only for a non-empty, valid email address
        btnSave.isEnabled = !etEmail.text.isNullOrEmpty() && isValidEmail(etEmail.text.toString().trim())
    }

    /**
     * Uses the typed text first. When the field is empty, as it is in the read-only case, it falls
     * back to the displayed stored email. Empty and malformed addresses stop with a toast before
     * any request is made.
     */
    private fun httpGetPassword() {
        var email = etEmail.text.toString().removeSpace()
        if (TextUtils.isEmpty(email)) {
            email = tvEmail.text.toString().removeSpace()
        }
        if (email.isEmpty()) {
            ToastUtils.textToast(com.ralrofen.common.R.string.tips_email_request.string())
            return
        }
        if (!isValidEmail(email)) {
            ToastUtils.textToast(com.ralrofen.common.R.string.tips_email_format_invalid.string())
            return
        }
        // A boolean resource decides whether the extra "1" argument is sent.
        val flowable = if (boolean(com.ralrofen.common.R.bool.app_need_pass_sugar_wording)) {
            ApiService.api.forgetPassword(email, "1")
        } else {
            ApiService.api.forgetPassword(email)
        }
        // Work is moved off the main thread, results come back on the main thread, and a loading
        // indicator wraps the call. A false result and an ApiException each end with a failure
        // toast.
        flowable.compose(RxUtil.ioMain()).compose(withLoading()).subscribe(HttpResultSubscriber<BooleanEntity>(this, { data ->
            if (data.result) {
                // currentEmail is set before the event fires, so observers of nextPageEvent can
                // read it.
                viewModel.currentEmail = email
                viewModel.nextPageEvent.value = true
            } else {
                ToastUtils.textToast(com.ralrofen.common.R.string.network_failed_title.string(),
                    toastLevel = ToastUtils.TOAST_LEVEL_FAIL)
            }
        }, { e: ApiException ->
            ToastUtils.textToast(e.message, toastLevel = ToastUtils.TOAST_LEVEL_FAIL)
        }))
    }

    /**
     * A null input returns false without running the pattern.
     */
    private fun isValidEmail(target: CharSequence?): Boolean {
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }
}
