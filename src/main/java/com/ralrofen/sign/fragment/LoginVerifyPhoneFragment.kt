/*
 * Runs the phone sign-in step where the user enters a one-time code. It reads the country code,
 * number and verify key from the activity-scoped view model, then starts a 60-second countdown
 * that blocks resending until it ends. A code can be requested again by text or by phone call, and
 * each successful request replaces the verify key and restarts the countdown. Typing a complete
 * code enables the next button, which sends number, key and code to the sign-in endpoint. On
 * success the user is stored and the flow goes either to the main tab or to the lock-pattern
 * guide.
 */
package com.ralrofen.sign.fragment

import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.GetPhoneVerifyCodeEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.normalStyle
import com.ralrofen.common.extend.underline
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.LockPatternUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.view.VerificationView
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.sign.R
import com.ralrofen.sign.viewmodel.LoginWithPhoneViewModel

class LoginVerifyPhoneFragment : BaseRegisterFragment() {

  private val tvVerifyError by bind<TextView>(R.id.tvVerifyError)
  private val tvResend by bind<TextView>(R.id.tv_resend)
  private val btnNext by bind<Button>(R.id.next)
  private val tvTryPhoneCall by bind<TextView>(R.id.tvTryPhoneCall)
  private val etVerifyCode by bind<VerificationView>(R.id.et_verify_code)

  private val loginWithPhoneViewModel: LoginWithPhoneViewModel by activityViewModels()

  override val layoutResId: Int get() {
    return R.layout.frg_login_verify_phone_code
  }

  private var phoneCountryCode = ""
  private var verifyKey = ""
  private var phoneNumber = ""
  private var verifyCode = ""

  private lateinit var countDownTimer: CountDownTimer

  override fun initView(root: View) {
    addViewListener()
    // The earlier step must already have set the country code and number, because the !! throws if
    // either is null; a missing verify key becomes an empty string instead.
    phoneCountryCode = loginWithPhoneViewModel.countryCode.value!!
    phoneNumber = loginWithPhoneViewModel.phoneNumber.value!!
    verifyKey = loginWithPhoneViewModel.verifyKey.value ?: ""

    tvTryPhoneCall.buildSpannableString {
      addText(string(com.ralrofen.common.R.string.label_not_receiving_text_message), false)
      addText("\n", false)
      addText(string(com.ralrofen.common.R.string.label_marking_phone_call), false) {
        config(color(com.ralrofen.common.R.color.text_theme), true, false) {
          resendPhoneCodeByCall()
        }
      }
    }

    // The timer runs for 60000 ms and ticks every 1000 ms. The seconds shown are truncated, so
    // 42500 ms left displays as 42s.
    countDownTimer = object : CountDownTimer(60000, 1000) {
      override fun onTick(millisUntilFinished: Long) {
        // While the countdown runs, resend stays disabled and the phone-call option stays hidden;
        // onFinish reverses both.
        tvResend.isEnabled = false
        tvResend.text = "${string(com.ralrofen.common.R.string.dialog_phone_number_try)} ${millisUntilFinished / 1000}s"
        tvTryPhoneCall.invisible()
      }

      override fun onFinish() {
        tvResend.isEnabled = true
        tvResend.underline()
        tvResend.text = String.format(string(com.ralrofen.common.R.string.dialog_try_resend), "")
        tvTryPhoneCall.visible()
      }
    }
    countDownTimer.start()
  }

  private fun addViewListener() {
    etVerifyCode.requestEditeFocus()
    tvResend.click {
      // The typed code is cleared just below, so next stays disabled until the input listener
      // reports a complete code again.
      btnNext.isEnabled = false
      tvResend.normalStyle()
      clearVerifyCode()
      sendPhoneCode(countryCode = phoneCountryCode, mobile = phoneNumber)
      etVerifyCode.requestEditeFocus()
    }
    etVerifyCode.setInputListener { et, complete ->
      verifyCode = et
      btnNext.isEnabled = complete
    }
    btnNext.setOnClickListener {
      verifyPhoneCode(countryCode = phoneCountryCode, mobile = phoneNumber, code = verifyCode)
    }
  }


  private fun clearVerifyCode() {
    etVerifyCode.clear()
  }

  /**
   * The resend link uses the default type 1, and the phone-call link passes type 2.
   */
  private fun sendPhoneCode(countryCode: String, mobile: String, type: Int = 1) {
    showLoading()
    ApiService.api.getPhoneCodeNoLogin(countryCode, mobile, type)
      .compose(RxUtil.ioMain())
      .subscribe(HttpResultSubscriber<GetPhoneVerifyCodeEntity?>(onSuccess = success@{ entity ->
        if (view == null) return@success
        etVerifyCode.requestEditeFocus()
        // If the response has no key, the previous key is kept, so verifyPhoneCode still sends a
        // value.
        verifyKey = entity?.key ?: verifyKey
        // Starting the timer again restarts it from the full 60 seconds, and resend is locked
        // again.
        countDownTimer.start()
        btnNext.isEnabled = false
      }, onError = {
        tvVerifyError.text = it.message
        tvVerifyError.visible()
      }, onComplete = { dismissLoading() }))
  }

  private fun verifyPhoneCode(countryCode: String, mobile: String, code: String) {
    showLoading()
    ApiService.api.phoneVerifySignIn(countryCode, mobile, verifyKey, code)
      .compose(RxUtil.ioMain())
      .subscribe(HttpResultSubscriber<UserEntity>(onSuccess = { entity ->
        dismissLoading()
        AnalysisHelper.logEvent("Login_Successful", mapOf("from" to "phone"))
        UserManager.getInstance().user = entity
        if (boolean(com.ralrofen.common.R.bool.app_has_pattern_lock)) {
          if (LockPatternUtils(context).savedPatternExists()) {
            goToMainPage()
          } else {
            // The activity stack is cleared and this activity is finished, so the user leaves the
            // login screens behind before setting a pattern.
            ActivityStackManager.getInstance().clearTask(activity as BaseActivity)
            go("/setting/lock_pattern_guide")
            activity?.finish()
          }
        }else {
          goToMainPage()
        }
      }, onError = {
        tvVerifyError.text = it.message
        tvVerifyError.visible()
      }, onComplete = { dismissLoading() }))
  }

  override fun onDestroyView() {
    // Cancelling here stops ticks from writing to views that no longer exist once the layout is
    // gone.
    countDownTimer.cancel()
    super.onDestroyView()
  }

  private fun goToMainPage() {
    // The lambda finishes the login activity after navigation, so going back does not return to
    // this step.
    go("/main/mainTab", context, {
      activity?.finish()
    }) {
      withTransition(0, 0)
    }
  }

  private fun resendPhoneCodeByCall() {
    clearVerifyCode()
    sendPhoneCode(countryCode = phoneCountryCode, mobile = phoneNumber, type = 2)
    etVerifyCode.requestEditeFocus()
  }

  override fun onDetach() {
    // The code and any error message are reset, so the step starts empty if the fragment is
    // attached again.
    clearVerifyCode()
    tvVerifyError.visible(false)
    super.onDetach()
  }
}
