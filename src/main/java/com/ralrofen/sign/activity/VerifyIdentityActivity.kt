/*
 * Runs the second step of an email-and-password sign-in. The user picks phone or email
 * verification, the server returns a two-factor key, and a dialog collects the code that is sent
 * with the stored credentials to sign in. The credentials come from intent extras read in
 * initView. twoFactorKey is the shared state: each code request writes it and every login attempt
 * reads it, so a code request must succeed before login can send a meaningful key. login makes
 * sure a Firebase messaging token is cached, calls signIn, and routes the outcome. Success leads
 * to the pattern-lock guide or the main tab, while specific error codes open the reactivation
 * dialog, the password-reset screen, or the suspended-account screen after a country check.
 */
package com.ralrofen.sign.activity

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.internal.LinkedTreeMap
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.PhoneNumberDialog
import com.ralrofen.common.dialog.ReactiveDialog
import com.ralrofen.common.dialog.VerifyEmailDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.HttpParam
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.LockPatternUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.sign.R

class VerifyIdentityActivity : BaseActivity() {

    /**
     * Kept as fields so that later async callbacks, such as a resend result, can reach the dialog
     * that is already open instead of building a new one.
     */
    private var phoneNumberDialog: PhoneNumberDialog? = null
    private var verifyEmailDialog: VerifyEmailDialog? = null

    private val tvTip: TextView by bind(R.id.tvTip)

    private var phoneNumber: String = ""
    private var phoneCountryCode: String = ""
    private var email: String = ""
    private var password: String = ""
    /**
     * Empty until a code request succeeds. It is overwritten by getTwoFactorCode and
     * getVerifyEmailCode and sent as verifyKey on each login.
     */
    private var twoFactorKey: String = ""

    /**
     * Stays false unless checkFromDeveloped succeeds, and is forwarded to the suspended-account
     * screen.
     */
    private var isNotRightCountry = false

    override fun getLayoutId(): Int {
        return R.layout.activity_verify_identity
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(string(R.string.label_verify_your_identity), com.ralrofen.common.R.color.text_theme)
        // The tip label is a format string that takes the app's short name as its single argument.
        tvTip.text = String.format(
            string(R.string.label_verify_identity_tip),
            string(com.ralrofen.common.R.string.app_short_name)
        )
        // Missing extras become empty strings, so later requests never receive null for these
        // fields.
        phoneNumber = intent.getStringExtra("phoneNumber") ?: ""
        phoneCountryCode = intent.getStringExtra("phoneCountryCode") ?: ""
        email = intent.getStringExtra("email") ?: ""
        password = intent.getStringExtra("password") ?: ""
        initListener()
    }

    private fun initListener() {
        findViewById<View>(R.id.tvVerifyPhoneNumber).click {
            getTwoFactorCode(TYPE_VERIFY_PHONE)
        }
        findViewById<View>(R.id.tvVerifyEmail).click {
            getTwoFactorCode(TYPE_VERIFY_EMAIL)
        }
    }

    /**
     * isShowVerifyDialog only matters for the phone path. The dialog's resend callback passes
     * false, so the open dialog switches to code entry rather than a second dialog being created.
     */
    private fun getTwoFactorCode( type:String,isShowVerifyDialog: Boolean = true) {
        // Any type other than TYPE_VERIFY_EMAIL, even an unknown string, gets the phone parameters
        // with type "2". Email gets type "1".
        val param = if (type==TYPE_VERIFY_EMAIL){
            HttpParam.valueOf("type" to "1", "email" to email)
        }else{
            HttpParam.valueOf(
                "type" to "2",
                "phone" to phoneNumber,
                "phoneCountry" to phoneCountryCode
            )
        }
        // Paired with dismissLoading in the subscriber's completion callback.
        showLoading()
        ApiService.getApi().getTwoFactorCode(param).compose(RxUtil.ioMain()).subscribe(
            HttpResultSubscriber(this, {
                twoFactorKey = it.twoFactorKey
                // The email path always opens a fresh VerifyEmailDialog.
                if (type==TYPE_VERIFY_EMAIL){
                   showVerifyEmailDialog()
                }else{
                    if (isShowVerifyDialog) {
                        showVerifyPhoneNumberDialog()
                    } else {
                        phoneNumberDialog?.showEnterVerifyCodeView()
                    }
                }
            }, {
                ToastUtils.textToast(it.message)
            }, {
                dismissLoading()
            })
        )
    }

    private fun showVerifyPhoneNumberDialog() {
        // The first callback receives the entered code and signs in with the current twoFactorKey,
        // closing the dialog only on success. The trailing lambda handles a resend request.
        phoneNumberDialog = PhoneNumberDialog(this,
            true,
            true,
            phoneNumber,
            phoneCountryCode,
            email,
           { verifyCode->
                login(verifyCode = verifyCode, verifyKey = twoFactorKey, loginSuccess = {
                    phoneNumberDialog?.dismiss()
                })

            }
        ){
            // Requests a new key without reopening. On success the existing dialog shows its code
            // entry view.
            getTwoFactorCode(TYPE_VERIFY_PHONE,false)
        }
        phoneNumberDialog?.show()
    }

    private fun showVerifyEmailDialog() {
        // The submit callback signs in and clears the typed code on any failure. Resend uses
        // getVerifyEmailCode, a separate endpoint. The last lambda opens feedback with the email
        // prefilled.
        verifyEmailDialog =
            VerifyEmailDialog(this,this, email, {
                login(verifyCode = it, verifyKey = twoFactorKey, loginSuccess = {
                    verifyEmailDialog?.dismiss()
                }, loginFailed = {
                    verifyEmailDialog?.clearVerifyCode()
                })
            }, {
                getVerifyEmailCode()
            })
            {
                go("/setting/feedback"){
                    withString("key_feedback_email",email)
                    withBoolean("key_need_input_email",true)
                }
            }
        verifyEmailDialog?.show()
    }


    /**
     * Null arguments are turned into empty strings before signIn. No caller in this class passes
     * reCaptchaKey, so it is always sent empty from here.
     */
    private fun login(
        reCaptchaKey: String? = null,
        verifyCode: String? = null,
        verifyKey: String? = null,
        loginSuccess: (() -> Unit)? = null,
        loginFailed: ((message: String?) -> Unit?)? = null
    ) {
        showLoading()
        // signIn only runs after the token step finishes, so it reads a freshly cached token when
        // Firebase delivered one, or the empty default otherwise.
        getFireBaseToken {
            ApiService.getApi()
                .signIn(
                    email, password, SharedPreferenceUtil.get("KEY_FIRE_BASE_TOKEN", ""), reCaptchaKey.orEmpty(),
                    verifyCode.orEmpty(), verifyKey.orEmpty()
                )
                .compose(RxUtil.ioMain()).subscribe(
                    HttpResultSubscriber(this, {
                        // Loading is dismissed before any navigation. loginSuccess runs before the
                        // user is stored, so the dialog closes first.
                        dismissLoading()
                        loginSuccess?.invoke()
                        val map = mapOf("from" to "email")
                        AnalysisHelper.logEvent("Login_Successful", map)
                        // The response is serialised to JSON and parsed back, converting it into a
                        // UserEntity.
                        val s = JsonUtil.toJson(it)
                        UserManager.getInstance().user = JsonUtil.convert(s, UserEntity::class.java)
                        // When the resource flag enables pattern lock and no pattern is saved, the
                        // task stack is cleared before opening the guide, so going back cannot
                        // return to sign-in.
                        if (boolean_(com.ralrofen.common.R.bool.app_has_pattern_lock)) {
                            if (!LockPatternUtils(this).savedPatternExists()) {
                                ActivityStackManager.getInstance().clearTask(this)
                                go("/setting/lock_pattern_guide")
                                finish()
                            }else{
                                goToMainPage()
                            }
                        }else{
                            goToMainPage()
                        }
                    }, {
                        // loginFailed runs before the error branching on every failure, so the
                        // email dialog clears its code even when another screen opens next.
                        loginFailed?.invoke(it.message)
                        UserManager.getInstance().user = null
                        val map = mutableMapOf("from" to "email")
                        // Only the inactive and fallback branches add an "Error" entry. The
                        // reCAPTCHA, suspended and expired cases log the event with just "from".
                        if (it.code == ErrorCode.ERROR_USER_INACTIVE.code) {
                            map["Error"] = "disable"
                            showReactiveDialog()
                        } else if (it.code == ErrorCode.ERROR_NEED_VERIFY_RECAPTCHA.code) {
                            ToastUtils.textToast(it.message)
                            dismissLoading()
                        } else if (it.code == ErrorCode.ERROR_ACCOUNT_SUSPENDED.code) {
                            // The error's raw data payload is handed over untouched for parsing.
                            dealSuspend(it.data)
                        } else if (it.code == ErrorCode.ERROR_PASSWORD_EXPIRED.code) {
                            go("/sign/ForgotPassword"){
                                withBoolean("is_password_expired",true)
                                withString("key_email_input",email)
                            }
                        } else {
                            map["Error"] = "other"
                            ToastUtils.textToast(it.message)
                        }
                        AnalysisHelper.logEvent("Failed", map)
                        dismissLoading()
                    })
                )
        }
    }

    /**
     * Defaults describe a suspension without extra verification: needVerify false and every image
     * and key null.
     */
    private fun dealSuspend(data: Any?) {
        var needVerify = false
        var gesturePic: String? = null
        var verifyKey: String? = null
        var gestureVerticalPic: String? = null
        var gestureHorizontalPic: String? = null
        if (data != null) {
            // Gson parses JSON objects into LinkedTreeMap and numbers into Double, so errCode is
            // cast through Double. For example, 42 arrives as 42.0 and becomes 42. A payload of
            // another shape makes these casts throw.
            val map = data as LinkedTreeMap<*, *>
            val errCode = (map["errCode"] as Double).toInt()
            // Only the verify variant of the suspension fills the gesture images and key.
            if (Integer.valueOf(errCode) == ErrorCode.ERROR_ACCOUNT_SUSPENDED_VERIFY.code) {
                needVerify = true
                gesturePic = map["gesturePic"] as String?
                gestureVerticalPic = map["gestureVerticalPic"] as String?
                gestureHorizontalPic = map["gestureHorizontalPic"] as String?
                verifyKey = map["key"] as String?
            }
        }
        // The values are snapshotted into vals for the navigation lambda, which runs later.
        val gesturePicCopy = gesturePic
        val gestureVerticalPicCopy = gestureVerticalPic
        val gestureHorizontalPicCopy = gestureHorizontalPic
        val verifyKeyCopy = verifyKey
        val needVerifyCopy = needVerify
        // The suspended screen opens once the country check has answered, so it gets its result.
        fromDevelopedCountry { go("/account/suspended") {
            withString(
                "your email",
                email
            )
            withBoolean("need_verify", needVerifyCopy)
            // The fallback to gesturePic applies only to an empty string. For example, "" yields
            // gesturePic, while null stays null.
            withString(
                "gesture_pic",
                if (gestureHorizontalPicCopy?.isEmpty() == true) gesturePicCopy else gestureHorizontalPicCopy
            )
            withString(
                "gesture_vertical_pic",
                if (gestureVerticalPicCopy?.isEmpty() == true) gesturePicCopy else gestureVerticalPicCopy
            )
            withString("verify_key", verifyKeyCopy)
            // Read when the lambda runs, after the country check's success callback may have set
            // it.
            withBoolean("is_not_right_country", isNotRightCountry)
        } }
    }

    /**
     * Failure is only logged, leaving isNotRightCountry unchanged. onDone is passed as the
     * subscriber's completion callback, in the same slot that dismissLoading uses elsewhere.
     */
    private fun fromDevelopedCountry(onDone: () -> Unit) {
        ApiService.getApi().checkFromDeveloped().compose(RxUtil.ioMain()).subscribe(
            HttpResultSubscriber(null, {
                isNotRightCountry = it.result
            }, {
                Flog.e(it.message)
            }, onDone)
        )
    }

    //显示账户恢复
    private fun showReactiveDialog() {
        // Confirming in the dialog calls enableAccount.
        val dialog = ReactiveDialog {
            enableAccount()
        }
        dialog.show(supportFragmentManager)
    }

    //账户恢复
    private fun enableAccount() {
        // Loading is handled by the withLoading transformer rather than explicit show and dismiss
        // calls. On success the returned user is stored directly, with no JSON round-trip.
        ApiService.getApi().enableAccount(password, email)
            .compose(RxUtil.ioMain()).compose(withLoading()).subscribe(
                HttpResultSubscriber(this, {
                    UserManager.getInstance().user = it
                    go("/main/mainTab", this, {
                        finish()
                    }) { withTransition(0, 0) }
                }, {
                    UserManager.getInstance().user = null
                    ToastUtils.textToast(it.message)
                })
            )
    }

    //跳转主页
    private fun goToMainPage(){
        // This activity finishes in the navigation callback, and both transition animations are
        // set to 0.
        go("/main/mainTab", this, {
            finish()
        }) { withTransition(0, 0) }
    }

    private fun getFireBaseToken(onSuccess: () -> Unit) {
        // The token is fetched only when none is cached. Both task outcomes call onSuccess, so
        // sign-in proceeds even if Firebase fails.
        if (TextUtils.isEmpty(SharedPreferenceUtil.get("KEY_FIRE_BASE_TOKEN", ""))) {
            val fireBaseInstance = FirebaseMessaging.getInstance().token
            fireBaseInstance.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    SharedPreferenceUtil.put("KEY_FIRE_BASE_TOKEN", task.result, false)
                    onSuccess()
                } else {
                    onSuccess()
                }
            }
        } else {
            onSuccess()
        }

    }

    /**
     * The resend stores result.key as twoFactorKey, so the next login sends this newer key.
     */
    private fun getVerifyEmailCode() {
        ApiService.getApi().getEmailVerifyCode(email).compose(RxUtil.ioMain())
            .compose(
                withLoading()
            )
            .subscribe(
                HttpResultSubscriber(this, { result ->
                    twoFactorKey = result.key
                }, {
                    ToastUtils.textToast(it.message)
                }, {
                    dismissLoading()
                })
            )
    }

    /**
     * These values only choose a branch in getTwoFactorCode. The server receives "1" or "2"
     * instead.
     */
    companion object{
        const val TYPE_VERIFY_EMAIL = "TYPE_VERIFY_EMAIL"
        const val TYPE_VERIFY_PHONE = "TYPE_VERIFY_PHONE"
    }
}
