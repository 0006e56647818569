/*
 * Lets the user cancel their subscription after confirming their password. initView styles the
 * toolbar and makes the contact-us words of the tip a link to the feedback screen. It also sets up
 * password filtering and a watcher that drives the error, clear and reveal controls and the cancel
 * button. initListener then wires the buttons, and a tap on cancel sends the typed password to the
 * server.
 */
package com.ralrofen.setting.activity

import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.event.CancelSubscriptionEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.int__4
import com.ralrofen.libs.extend.removeSpace
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.setting.R

class CancelSubscriptionActivity : BaseActivity() {

    private val password by bind<EditText>(R.id.et_password)
    private val forget by bind<TextView>(R.id.forget)
    private val tvTipOne by bind<TextView>(R.id.tvTipOne)
    private val ivSee by bind<ImageView>(R.id.iv_see_password)
    private val tvInvalidPassword by bind<TextView>(R.id.tv_invalid_password)
    private val ivClearPwd by bind<ImageView>(R.id.iv_clear_pwd)
    private val btnCancel by bind<Button>(R.id.btnCancel)

    override fun getLayoutId(): Int = R.layout.activity_cancel_subcription

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center("", com.ralrofen.common.R.color.text_theme).run {
            isAllCaps = true
            setText(R.string.label_subscriptions)
        }

        // Make the "contact us" part of the tip clickable
        val svTipOne = SpannableString(tvTipOne.text.toString())
        // The span covers exactly the 10 characters of "contact us". The LinkMovementMethod set
        // below is what lets a tap reach the span's onClick.
        val contactUsIndex = svTipOne.indexOf("contact us")
        svTipOne.setSpan(
            linkSupportEmailClickableSpan, contactUsIndex, contactUsIndex + 10,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        tvTipOne.movementMethod = LinkMovementMethod.getInstance()
        tvTipOne.text = svTipOne

        // Returning "" drops inserted text when it is blank, so typing a space adds nothing; null
        // keeps the input as typed. A deletion also has an empty source, but replacing it with ""
        // changes nothing, so deleting still works.
        val emptyFilter = InputFilter { source, _, _, _, _, _ ->
            if (source.isBlank()) {
                return@InputFilter ""
            }
            null
        }
        password.transformationMethod = PasswordTransformationMethod.getInstance()
        // The length cap comes from the shared register password limit resource.
        password.filters =
            arrayOf(
                emptyFilter,
                InputFilter.LengthFilter(password.int__4(com.ralrofen.common.R.integer.register_password_limit))
            )
        password.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }

            override fun onTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }

            // Spaces are removed before the empty check. With no text left, the invalid-password
            // tip shows, the clear and reveal icons hide and the button is disabled; any other
            // text reverses each of these.
            override fun afterTextChanged(s: Editable?) {
                val inputPwd = s?.toString()?.removeSpace()
                tvInvalidPassword.visible(inputPwd.isNullOrEmpty())
                ivClearPwd.visible(!inputPwd.isNullOrEmpty())
                ivSee.visible(!inputPwd.isNullOrEmpty())
                btnCancel.isEnabled = !inputPwd.isNullOrEmpty()
            }
        })
        // The watcher fires only on changes, so the button starts disabled to match the empty
        // field.
        btnCancel.isEnabled = false
        initListener()

    }

    private fun initListener() {
        forget.click {
            go("/sign/ForgotPassword")
        }

        ivClearPwd.click {
            password.text.clear()
        }

        ivSee.click {
            // The selected state records the mode: when selected, the password is shown as plain
            // text.
            it.isSelected = !it.isSelected
            if (it.isSelected) {
                password.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                password.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            val pwd = password.text.toString()
            // Puts the cursor back at the end after the display mode switch; this is skipped when
            // the text is empty.
            if (!TextUtils.isEmpty(pwd)) {
                password.setSelection(pwd.length)
            }
        }

        btnCancel.click {
            // Sends the full field text with spaces included, not the space-stripped value the
            // watcher checks.
            cancelSubscription(password.text.toString())
        }

    }

    private fun cancelSubscription(input: String) {
        // Runs the request on the io scheduler with results on the main thread, under withLoading.
        // Success posts a CancelSubscriptionEvent on the event bus and closes the screen, and
        // failure toasts the error message.
        ApiService.api.cancelSubscription(password = input).compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this,
                onSuccess = {
                    EventBusHelper.post(CancelSubscriptionEvent())
                    finish()
                },
                onError = {
                    ToastUtils.textToast(it.message)
                })
            )
    }

    /**
     * Initialised when the activity is constructed, before initView runs, so it exists when the
     * span is set. A tap opens the feedback screen tagged with the payment history route as its
     * origin.
     */
    private var linkSupportEmailClickableSpan: ClickableSpan = object : ClickableSpan() {
        override fun onClick(widget: View) {
            go("/setting/feedback") {
                withString("key_open_from", "/setting/payment_history_list")
            }
        }

        // Draws the link underlined in the theme text colour.
        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = true
            ds.color = color(this@CancelSubscriptionActivity, com.ralrofen.common.R.color.text_theme)
        }
    }
}
