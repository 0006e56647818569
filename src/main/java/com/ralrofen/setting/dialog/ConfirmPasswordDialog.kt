/*
 * A password-confirmation dialog, 90% of the screen width, that masks input, blocks single-space
 * insertions and caps length from a resource. It checks the typed password before passing it to
 * the confirm callback. A text watcher keeps the reveal and clear icons and the submit button
 * colour in step with the input. The isConfirmClick flag ties the button handlers to the dismiss
 * listener: any dismissal not started by one of the two buttons, such as the forgot-password link
 * or a back press, runs the cancel callback.
 */
package com.ralrofen.setting.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Paint
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.int__4
import com.ralrofen.libs.extend.removeSpace
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.widget.ThemeImageView
import java.util.Locale

/**
 * confirm receives the password only after it passes the checks. cancelBtnContent and
 * cancelTextColor style noButton, which is the button that submits. confirmBtnContent and
 * confirmTextColor style yesButton, which cancels.
 */
class ConfirmPasswordDialog(
    val activity: Activity,
    private val confirm: ((password: String) -> Unit)? = null,
    private val title: String = string(R.string.label_enter_password),
    private val cancelBtnContent: String = string(R.string.label_confirm),
    private val confirmBtnContent: String = string(R.string.label_not_now),
    private val cancel: (() -> Unit)? = null,
    private val cancelTextColor: Int = R.color.color_999999,
    private val confirmTextColor: Int = R.color.text_theme
) : Dialog(activity, R.style.MasonAppTheme_Dialog) {
    private val noButton by bind<Button>(com.ralrofen.setting.R.id.btn_no)
    private val yesButton by bind<Button>(com.ralrofen.setting.R.id.btn_yes)
    private val password by bind<EditText>(com.ralrofen.setting.R.id.password)
    private val see by bind<ThemeImageView>(com.ralrofen.setting.R.id.iv_see)
    private val ivDelete by bind<ThemeImageView>(com.ralrofen.setting.R.id.iv_delete)
    private val forget by bind<TextView>(com.ralrofen.setting.R.id.forget)
    private val tvTip by bind<TextView>(com.ralrofen.setting.R.id.tvTip)
    private val tvTitle by bind<TextView>(com.ralrofen.setting.R.id.tv_title)
    /**
     * Either button sets this before calling dismiss(), so the dismiss listener skips cancel.
     * Nothing in the shown code resets it.
     */
    private var isConfirmClick = false

    init {
        setContentView(com.ralrofen.setting.R.layout.dialog_disable_account)
        initView()
    }

    private fun initView() {
        val window = window
        if (window != null) {
            val outMetrics = window.context.resources.displayMetrics
            val attributes = window.attributes
            // For example, a 1080-pixel-wide display gives a 972-pixel-wide dialog. The attributes
            // must be assigned back to the window for the width to apply.
            attributes.width = (outMetrics.widthPixels * 0.9).toInt()

            window.attributes = attributes
        }
        //密码输入框
        password.transformationMethod = PasswordTransformationMethod.getInstance()

        // Returning an empty string drops the inserted text and null keeps it. So only an
        // insertion that is exactly one space is rejected, while pasted text that contains spaces
        // passes.
        val filter = InputFilter { source, start, end, dest, dstart, dend ->
            val speChat: String = " "
            if (speChat == source) "" else null
        }
        val limit = password.int__4(R.integer.register_password_limit)
        password.filters = arrayOf(filter, InputFilter.LengthFilter(limit))
        password.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s != null && s.toString().isNotEmpty()) {
                    see.visible(true)
                    ivDelete.visible(true)
                } else {
                    see.visible(false)
                    ivDelete.visible(false)
                }

                tvTip.gone()

                // Six characters is the minimum the submit check accepts, so the submit button
                // switches to confirmTextColor from six characters on; five characters keep
                // cancelTextColor.
                if ((s?.length ?: 0) >= 6) {
                    noButton.setTextColor(password.context.color(confirmTextColor))
                } else {
                    noButton.setTextColor(password.context.color(cancelTextColor))
                }
            }
        })

        // Dismisses and then calls cancel directly. The flag is set first so the dismiss listener
        // does not call cancel a second time.
        yesButton.click {
            isConfirmClick = true
            dismiss()
            cancel?.invoke()
        }

        // Checks run in order on the text after removeSpace: empty, then shorter than 6, then
        // longer than 30. For example, a 5-character entry shows the too-short tip and keeps the
        // dialog open, and the next edit hides the tip again through the watcher.
        noButton.click {
            var psd = password.text.toString().removeSpace()
            when {
                psd.isEmpty() -> {
                    tvTip.text = string(R.string.label_Required)
                    tvTip.visible()
                }
                psd.length < 6 -> {
                    tvTip.text = string(R.string.tips_password_less)
                    tvTip.visible()
                }
                psd.length > 30 -> {
                    tvTip.text = string(R.string.tips_password_too_long)
                    tvTip.visible()
                }
                else -> {
                    confirm?.invoke(psd)
                    isConfirmClick = true
                    dismiss()
                }
            }
        }

        see.click { view ->
            view.isSelected = !view.isSelected
            if (view.isSelected) {
                password.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                password.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            val pswd = password.text.toString()
            if (!TextUtils.isEmpty(pswd)) {
                val spanText = pswd
                // Swapping the transformation method can move the cursor, so it is put back at the
                // end of the text.
                password.setSelection(spanText.length)
            }
        }

        ivDelete.click { password.setText("") }

        initForgot()
        // Locale.ROOT gives the same upper-casing whatever the device locale is.
        val str = title.uppercase(Locale.ROOT)
        tvTitle.text = str

        noButton.text = cancelBtnContent
        noButton.setTextColor(context.color(cancelTextColor))

        yesButton.text = confirmBtnContent
        yesButton.setTextColor(context.color(confirmTextColor))

        // Covers the forgot-password link, a back press and any other dismissal that did not go
        // through a button handler.
        setOnDismissListener {
            if (!isConfirmClick) {
                cancel?.invoke()
            }
        }

        // Replaces all paint flags with anti-aliasing only, which also clears any underline or
        // strike-through flag on this view.
        forget.setPaintFlags(Paint.ANTI_ALIAS_FLAG)
    }

    private fun initForgot() {
        val themeColor = context.color(R.color.text_theme)
        forget.buildSpannableString {
            addText(string(R.string.forget_password_tip), false) {
                config(themeColor, useUnderLine = false) {
                    // Calling dismiss() here leaves isConfirmClick false, so the dismiss listener
                    // also runs cancel.
                    go("/sign/ForgotPassword")
                    dismiss()
                }
            }
        }
    }

    override fun show() {
        super.show()
        // Logs each show at error level under the lifeCycle dialog tag.
        Flog.e("lifeCycle dialog", "show==" + this.javaClass.name)
    }

    override fun dismiss() {
        // Hides the soft keyboard before the window closes, on every dismissal path.
        hiddenInputMethod(activity, password)
        super.dismiss()
    }

}
