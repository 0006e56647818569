package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.view.VerificationView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible

/**
 * Two-step phone check: names the phone the code went to (or the email when there is no phone),
 * takes the six-digit code and hands it to onVerify; resend asks for a new code. codeSent opens it
 * at the code entry; cancelable lets it close from outside.
 */
class PhoneNumberDialog(
    context: Context,
    codeSent: Boolean,
    cancelable: Boolean,
    phoneNumber: String,
    phoneCountryCode: String,
    email: String,
    private val onVerify: (String) -> Unit,
    private val onResend: () -> Unit
) : Dialog(context, R.style.MasonAppTheme_Dialog) {
    private val tvPhone by bind<TextView>(R.id.tvPhone)
    private val etVerifyCode by bind<VerificationView>(R.id.et_verify_code)
    private val tvResend by bind<TextView>(R.id.tvResend)
    private val btnVerify by bind<Button>(R.id.btnVerify)
    private var code = ""

    init {
        setContentView(R.layout.dialog_phone_number)
        setCancelable(cancelable)
        tvPhone.text = if (phoneNumber.isNotEmpty()) "+$phoneCountryCode $phoneNumber" else email
        etVerifyCode.setInputListener { value, complete ->
            code = value
            btnVerify.isEnabled = complete
        }
        btnVerify.isEnabled = false
        btnVerify.click { onVerify(code) }
        tvResend.click {
            etVerifyCode.clear()
            onResend()
        }
        if (codeSent) showEnterVerifyCodeView() else etVerifyCode.visible(false)
    }

    /** Shows the code entry, emptied, with the keyboard. */
    fun showEnterVerifyCodeView() {
        etVerifyCode.visible(true)
        etVerifyCode.clear()
        etVerifyCode.requestEditeFocus()
    }
}
