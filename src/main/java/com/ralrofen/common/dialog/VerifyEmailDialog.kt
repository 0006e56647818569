/*
 * Shows a code-entry dialog for the given email address and passes the entered code to the caller
 * through verifyEmail. Construction sets the layout, wires the listeners and starts a two-minute
 * resend countdown at once, so the resend link stays disabled until the timer finishes. A complete
 * code from VerificationView triggers verification automatically, and the Continue button does the
 * same when pressed. dismiss cancels the shared timer, so no later tick updates the views.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.CountDownTimer
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.R
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.common.view.VerificationView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.LifecycleHandler

class VerifyEmailDialog(
    context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val email: String,
    private val verifyEmail: ((request: String) -> Unit)? = null,
    private val resendCode: (() -> Unit)? = null,
    private val contactUs: (() -> Unit)? = null,
) : Dialog(context, R.style.MasonAppTheme_Dialog) {
    private val tvTips by bind<TextView>(R.id.tvTip)
    private val btnContinue by bind<Button>(R.id.btnContinue)
    private val tvResendCode by bind<TextView>(R.id.tvResendCode)
    private val tvTroubleAccessEmail by bind<CustomUnderlineTextView>(R.id.tvTroubleAccessEmail)
    private val tvErrorTip by bind<TextView>(R.id.tvErrorTip)
    private val close by bind<ImageView>(R.id.iv_close)
    private val etVerifyCode by bind<VerificationView>(R.id.et_email_verify_code)
    /**
     * Assigned in initCountTimer during init; start, the resend click and dismiss all depend on
     * that having already happened.
     */
    private lateinit var countDownTimer: CountDownTimer
    /**
     * Holds the latest text from the input listener, and doVerify reads it.
     */
    private var verifyCode = ""

    init {
        setContentView(R.layout.dialog_verify_email)
        initView()
    }

    private fun initView() {
        initListener()
        window?.let {
            val dm = it.context.resources.displayMetrics
            val lp = it.attributes
            // The dialog takes 90% of the screen width, so 1080 px gives 972 px.
            lp.width = (dm.widthPixels * 0.9).toInt()
            it.attributes = lp
            // Continue starts disabled and is enabled only by a complete code; this line runs only
            // when a window exists.
            btnContinue.isEnabled = false
        }
        tvTips.text = String.format(R.string.send_code_tip.string(email))
        btnContinue.click {
            doVerify()
        }
        tvResendCode.click {
            resendCode?.invoke()
            // Restarts the two-minute countdown, which disables the link again on the first tick.
            countDownTimer.start()
        }
        tvTroubleAccessEmail.click {
            contactUs?.invoke()
        }
        close.click { dismiss() }
        this.setCanceledOnTouchOutside(false)
        initCountTimer()
        countDownTimer.start()
        // Focus is requested 400 ms later through a handler built from lifecycleOwner.
        LifecycleHandler(lifecycleOwner).postDelayed({
            etVerifyCode.requestEditeFocus()
        }, 400)
    }

    private fun initListener() {
        etVerifyCode.setInputListener { code, complete ->
            verifyCode = code
            btnContinue.isEnabled = complete
            if (complete) {
                tvErrorTip.visible(false)
                doVerify()
            }
        }
    }

    private fun initCountTimer() {
        // Runs for 120000 ms with a tick every 1000 ms.
        countDownTimer = object : CountDownTimer(2 * 60 * 1000L, 1000) {
            override fun onTick(time: Long) {
                tvResendCode.isEnabled = false
                tvResendCode.setTextColor(context.color(R.color.text_sub_theme))
                // Shows whole seconds left, so 59500 ms becomes 59.
                tvResendCode.text = String.format(
                    R.string.dialog_phone_number_try_format.string(),
                    (time / 1000).toString()
                )
            }

            override fun onFinish() {
                tvResendCode.isEnabled = true
                tvResendCode.setTextColor(context.color(R.color.text_theme))
                tvResendCode.text = String.format(R.string.dialog_try_resend.string(), "")
            }
        }
    }

    fun clearVerifyCode() {
    }

    private fun doVerify() {
        // An empty code shows the error tip instead of calling back.
        if (verifyCode.isNotEmpty()) {
            verifyEmail?.invoke(verifyCode)
        } else {
            tvErrorTip.visible()
            tvErrorTip.text = R.string.tips_verify_code_request.string()
        }
    }


    override fun dismiss() {
        countDownTimer.cancel()
        super.dismiss()
    }
}
