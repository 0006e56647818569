/*
 * Walks the signed-in user through email verification in two phases on one button. The first press
 * requests a code, and the server's key is stored in verifyKey. Later presses send that key with
 * the six-digit code. onResume re-reads the user from UserManager and rebinds the click listeners.
 * A success marks the stored user as verified and then either advances the forced-verification
 * step, offers an upgrade dialog on the registration path, or closes the screen. EventBus
 * registration starts in initView, ends in onDestroy and delivers ChangeEmailEvent to onEvent.
 */
package com.ralrofen.user.activity

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.CountDownTimer
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import com.google.firebase.analytics.FirebaseAnalytics
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.data.entity.VerifyEmailCodeResult
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.ChangeEmailEvent
import com.ralrofen.common.event.VerifyEmailSuccessEvent
import com.ralrofen.common.manager.ForceVerifyManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.common.view.VerificationView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Holds the bound views plus the phase state (verifyKey, verifyCode) that decides whether the
 * verify button requests or submits a code.
 */
class VerifyEmailActivity : BaseActivity() {
    private val tvCurrentVerifyEmail: TextView by bind(R.id.tvCurrentVerifyEmail)
    private val tvCurrentVerifyEmailTips: TextView by bind(R.id.tvCurrentVerifyEmailTips)
    private val tvTip: TextView by bind(R.id.tvTip)
    private val verifyCodeGroup: Group by bind(R.id.verifyCodeGroup)
    private val tvResendCode: TextView by bind(R.id.tvResendCode)
    private val changEmail: CustomUnderlineTextView by bind(R.id.btnChangeEmail)
    private val tvOr: TextView by bind(R.id.tv_or)
    private val contactUs: TextView by bind(R.id.contact_us)
    private val etVerifyCode: VerificationView by bind(R.id.et_verify_code)
    private val rootLayout: ConstraintLayout by bind(R.id.verify_email_root)

    /**
     * Read from the "is_from_register" extra; on success it chooses the upgrade dialog over
     * finishing, and it is forwarded to the change-email page.
     */
    private var isFromRegister = false
    /**
     * Empty until a code request succeeds; initListener uses emptiness to pick requesting versus
     * submitting.
     */
    private var verifyKey = ""
    /**
     * Latest text from the code input; only a length of exactly 6 counts as complete.
     */
    private var verifyCode = ""
    private var userInfo: UserEntity? = null
    /**
     * Assigned by initCountTimer from initView; onDestroy calls cancel on it, which throws if it
     * was never assigned.
     */
    private lateinit var countDownTimer: CountDownTimer
    private var isGetCoding = false
    /**
     * When true, initListener auto-clicks the verify button; getVeryEmailCode resets it so later
     * resumes do not request again.
     */
    private var needSendCode = false

    override fun getLayoutId(): Int = R.layout.activity_verify_email

    override fun onBackPressed() {
        val user = UserManager.getInstance().user
        // Leaving is blocked only when the user has mandatoryVerificationFlag 1 and
        // ForceVerifyManager still reports remaining steps; the toolbar back icon applies the same
        // test.
        if (user != null && user.mandatoryVerificationFlag == 1 && ForceVerifyManager.getInstance().needForceVerifyStepCount > 0) {
            ForceVerifyManager.getInstance().showForceVerifyTipDialog(this)
        } else {
            super.onBackPressed()
        }
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            val user = UserManager.getInstance().user
            if (user != null && user.mandatoryVerificationFlag == 1 && ForceVerifyManager.getInstance().needForceVerifyStepCount > 0) {
                ForceVerifyManager.getInstance().showForceVerifyTipDialog(this)
            } else {
                finish()
            }
        }
        toolbar.center(getString(R.string.label_verify_get_email_verified))
        // Must be read before onResume runs initListener, which consumes it.
        needSendCode = intent.getBooleanExtra("need_send_code", false)
        initContactUsView()
        initEditText()
        initCountTimer() //初始化倒计时控件
        isFromRegister = intent.getBooleanExtra("is_from_register", false)
        // Paired with the unregister in onDestroy; enables onEvent to receive ChangeEmailEvent.
        EventBusHelper.register(this)
    }

    private fun initEditText() {
        // Each change stores the text and refreshes the button state, and a complete code triggers
        // the button's listener so the user need not tap it.
        etVerifyCode.setInputListener { s, _ ->
            verifyCode = s
            verifyBtnEnable()
            if (checkVerifyCodeFull()) {
                findViewById<Button>(R.id.btnVerifyEmail).performClick()
            }
        }
    }

    /**
     * 初始化倒计时控件
     */
    private fun initCountTimer() {
        // Counts 60000 ms in 1000 ms ticks; with 42500 ms left, integer division shows "42s".
        // Resend stays disabled on each tick and is re-enabled at finish.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tvResendCode.isEnabled = false
                tvResendCode.text = String.format(
                    string(com.ralrofen.common.R.string.dialog_phone_number_try_format),
                    "${millisUntilFinished / 1000}s"
                )
            }

            override fun onFinish() {
                tvResendCode.isEnabled = true
                tvResendCode.text = string(R.string.resend_code_enable_normal)
            }
        }
    }

    private fun initContactUsView() {
        val text = string(com.ralrofen.common.R.string.contact_us)
        val spanStr =
            SpannableString(
                string(com.ralrofen.common.R.string.dialog_no_receive_email_code_tips) + "\n" + text
            )
        // The span covers only the appended contact text: with a 30-char tip, the newline and a
        // 10-char text, it runs from 41-10=31 to 41.
        spanStr.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = this@VerifyEmailActivity.color(com.ralrofen.common.R.color.text_theme)
                ds.isUnderlineText = true
            }

            override fun onClick(widget: View) {
                // Opens feedback with this screen marked as the origin and the email-verify flag
                // passed as false.
                go("/setting/feedback") {
                    withString("key_open_from", "/user/verifyEmail")
                    withBoolean("key_is_show_email_verify", false)
                }
            }
        }, spanStr.length - text.length, spanStr.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        contactUs.text = spanStr
        // LinkMovementMethod lets the ClickableSpan receive taps; the transparent highlight hides
        // the press colour.
        contactUs.movementMethod = LinkMovementMethod.getInstance()
        contactUs.highlightColor = Color.TRANSPARENT
    }

    override fun onResume() {
        super.onResume()
        val user = UserManager.getInstance().user
        // An already verified user is sent away on return, for example after verifying elsewhere.
        if (user != null && user.emailVerified == 1) {
            finish()
        }
        updateInfo()
        // Runs on every resume, so click listeners are set again each time.
        initListener()
    }

    private fun updateInfo() {
        userInfo = UserManager.getInstance().user
        // Kotlin's toString on a null email yields the text "null".
        tvCurrentVerifyEmail.text = userInfo?.email.toString()
    }

    private fun initListener() {
        findViewById<View>(R.id.btnVerifyEmail).click {
            // No key yet means no code was issued, so the press requests one; otherwise it submits
            // the entered code.
            if (TextUtils.isEmpty(verifyKey)) {
                getVeryEmailCode()
            } else {
                verifyEmail()
            }
        }
        if (needSendCode) {
            findViewById<Button>(R.id.btnVerifyEmail).performClick()
        }
        findViewById<View>(R.id.tvResendCode).click {
            getVeryEmailCode(true)
        }
        changEmail.click {
            go("/setting/setting", this) {
                withString("key_start_page", "/setting/setting_change_email")
            }
        }
    }

    /**
     * Drops the button's bottom anchor and places its top 40 px below the resend text, so it sits
     * under the code-entry area.
     */
    private fun setVerifyEmailConstraint() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(rootLayout)
        constraintSet.clear(R.id.btnVerifyEmail, ConstraintSet.BOTTOM)
        constraintSet.connect(
            R.id.btnVerifyEmail,
            ConstraintSet.TOP,
            R.id.tvResendCode,
            ConstraintSet.BOTTOM,
            40
        )
        constraintSet.applyTo(rootLayout)
        verifyBtnEnable()
    }

    private fun verifyBtnEnable() {
        // Enabled only for a complete six-character code, which also gates the auto-click in
        // initEditText.
        findViewById<Button>(R.id.btnVerifyEmail).isEnabled = checkVerifyCodeFull()
    }

    /**
     * 获取验证码
     */
    private fun getVeryEmailCode(isResend: Boolean = false) {
        // Cleared before the request, so a pending or repeated resume cannot trigger a second
        // automatic send.
        needSendCode = false
        showLoading()
        ApiService.api.getEmailVerifyCode(userInfo?.email.toString())
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<VerifyEmailCodeResult>(this, {
                if (isResend) {
                    ToastUtils.textToast(
                        String.format(getString(R.string.tips_resend_code), userInfo?.email.toString()),
                        toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS
                    )
                }
                verifyKey = it.key
                verifyCodeGroup.visible()
                tvCurrentVerifyEmail.gone()
                tvCurrentVerifyEmailTips.gone()
                changEmail.gone()
                tvOr.gone()
                etVerifyCode.isEnabled = true
                initTip()
                setVerifyEmailConstraint()
                countDownTimer.start()
                isGetCoding = true
                findViewById<Button>(R.id.btnVerifyEmail)
                    .text = string(com.ralrofen.common.R.string.label_continue).uppercase()
            }, {
                ToastUtils.textToast(it.message)
            }, {
                dismissLoading()
            }))
    }

    /**
     * 显示验证码提示文字，其中修改邮箱的文字可点击
     */
    private fun initTip() {
        val themeColor = color(com.ralrofen.common.R.color.text_theme)
        tvTip.buildSpannableString {
            addText(String.format(getString(R.string.verify_email_by_code), userInfo?.email.toString()), true)
            addText(string(R.string.label_verify_update_email), true) {
                config(themeColor, true, false) {
                    go("/setting/setting", this@VerifyEmailActivity) {
                        withString("key_start_page", "/setting/setting_change_email")
                        withBoolean("key_is_form_registry", isFromRegister)
                    }
                }
            }
            addText(".", false)
        }

    }

    /**
     * The length test alone decides: "12345" and "1234567" both return false.
     */
    private fun checkVerifyCodeFull(): Boolean = verifyCode.isNotEmpty() && verifyCode.length == 6

    private fun verifyEmail() {
        // Guards manual presses that happen before six characters are entered.
        if (!checkVerifyCodeFull()) {
            ToastUtils.textToast(getString(R.string.tips_verify_code_request))
            return
        }
        showLoading()
        // The key from the earlier code request must accompany the email and code.
        ApiService.api.verifyEmail(
            userInfo?.email.toString(),
            verifyKey,
            verifyCode
        ).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<BooleanEntity>(this, {
                ToastUtils.textToast(getString(R.string.label_verify_email_success), toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
                EventBusHelper.post(VerifyEmailSuccessEvent())
                AnalysisHelper.logEvent("Verifications_Email_Verify", map = mapOf("State" to "Verified"))
                FirebaseAnalytics.getInstance(this).logEvent("Verifications_Email_Verify", null)
                val user = UserManager.getInstance().user
                // The stored user is marked verified and saved, so onResume will close this screen
                // if it is shown again.
                user?.emailVerified = 1
                UserManager.getInstance().saveUser()
                // Mandatory-verification users advance the shared step counter and leave at once,
                // skipping the upgrade dialog; a null counter stays null because of the safe call.
                if (UserManager.getInstance().user != null && UserManager.getInstance().user!!
                        .mandatoryVerificationFlag == 1
                ) {
                    ForceVerifyManager.getInstance().forceVerifyCompleteStep.value =
                        ForceVerifyManager.getInstance().forceVerifyCompleteStep.value?.plus(1)
                    finish()
                    return@HttpResultSubscriber
                }
                // Only the registration path offers the upgrade prompt; other callers just close.
                if (isFromRegister) {
                    verifiedSuccessTipDialog()
                } else {
                    finish()
                }
            }, { e: ApiException ->
                ToastUtils.textToast(e.message?.uppercase())
                // Records the failed attempt with the same event name as a success, told apart by
                // the State value.
                AnalysisHelper.logEvent("Verifications_Email_Verify", map = mapOf(
                    "State" to "Failed"))
            }, {
                dismissLoading()
            }))
    }

    /**
     * Outside taps cannot dismiss it. The left button closes this screen and opens the upgrade
     * page tagged "Upgrade_After_Verified", and cancelling only closes.
     */
    fun verifiedSuccessTipDialog() {
        CustomAlertDialog(
            this, content = string(
                R.string.content_verify_email_success_dialog, userInfo?.email.toString()
            ), leftText = string(R.string.button_upgrade), rightText = string(R.string.button_skip),
            canceledOutSide = false, leftAction = {
                this.finish()
                goUpgrade(from = "Upgrade_After_Verified")
            }, cancelAction = {
                this.finish()
            }).show()
    }

    /**
     * Delivered on the main thread, so it can touch views directly; it redraws the tip and the
     * email text from the userInfo field.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ChangeEmailEvent) {
        initTip()
        tvCurrentVerifyEmail.text = userInfo?.email.toString()
    }

    override fun onDestroy() {
        // Stopping the timer keeps ticks from updating views after the activity is destroyed.
        countDownTimer.cancel()
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    override fun getResources(): Resources {
        //禁止APP字体大小跟随系统字体大小调节
        val resources = super.getResources()
        val configuration = resources.configuration
        // Forced back to 1.0 on every call, so the system text size setting never scales this
        // screen's text.
        configuration.fontScale = 1.0f
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return resources
    }
}
