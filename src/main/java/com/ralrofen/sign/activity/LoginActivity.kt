/*
 * Signs a member in with email and password, then sends them on according to the result. initView
 * wires the buttons, and the sign-in button checks the email format locally, so only a well-formed
 * address reaches login. login calls the sign-in API; on success it stores the user in UserManager
 * and opens the main tab. On failure it clears the user, and the error code picks the next step:
 * two-factor verification, reactivation through enableAccount, the suspended page, a password
 * reset, or a toast. enableAccount is reached only from the reactivation dialog.
 */
package com.ralrofen.sign.activity

import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.gson.internal.LinkedTreeMap
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.ReactiveDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.sign.R

/**
 * Email and password sign-in. A second factor hands over to VerifyIdentityActivity, which signs in
 * again with the code. A disabled account is offered its reactivation.
 */
class LoginActivity : BaseActivity() {
    private val back: ThemeImageView by bind(R.id.back)
    private val emailInput: EditText by bind(R.id.edit_email)
    private val passwordInput: EditText by bind(R.id.et_password)
    private val emailError: TextView by bind(R.id.tvEmailErrorTip)
    private val forget: TextView by bind(R.id.forget)
    private val signIn: Button by bind(R.id.sign_in)

    override fun getLayoutId(): Int = R.layout.activity_login

    override fun initView() {
        back.click { finish() }
        forget.click {
            go("/sign/ForgotPassword") {
                // The trimmed email is handed to the forgot-password page even if it is empty or
                // malformed, so that page can prefill its field.
                withString("key_email_input", emailInput.text.toString().trim())
            }
        }
        signIn.click {
            val email = emailInput.text.toString().trim()
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailError.text = getString(com.ralrofen.common.R.string.tips_email_format_invalid)
            } else {
                // Clearing the tip here removes an earlier format error once a valid address is
                // sent.
                emailError.text = ""
                login(email, passwordInput.text.toString())
            }
        }
    }

    private fun login(email: String, password: String) {
        // The push token saved under KEY_FIRE_BASE_TOKEN goes with the credentials and falls back
        // to an empty string when none was saved. The last three arguments are empty strings.
        ApiService.getApi()
            .signIn(email, password, SharedPreferenceUtil.get("KEY_FIRE_BASE_TOKEN", ""), "", "", "")
            .compose(RxUtil.ioMain()).compose(withLoading()).subscribe(
                HttpResultSubscriber(this, {
                    AnalysisHelper.logEvent("Login_Successful", mapOf("from" to "email"))
                    // The response is round-tripped through JSON to turn it into a UserEntity
                    // before UserManager holds it.
                    UserManager.getInstance().user = JsonUtil.convert(JsonUtil.toJson(it), UserEntity::class.java)
                    go("/main/mainTab", this, { finish() }) { withTransition(0, 0) }
                }, {
                    // Every failure clears the signed-in user first, so no earlier user lingers
                    // whichever branch follows.
                    UserManager.getInstance().user = null
                    when (it.code) {
                        ErrorCode.ERROR_NEED_VERIFY_TWO_FACTOR_CODE.code -> {
                            // The error payload is read as a Gson map. When it is not one, map is
                            // null and both phone extras are passed as null.
                            val map = it.data as? LinkedTreeMap<*, *>
                            go("/sign/verifyIdentity") {
                                withString("email", email)
                                // The password goes to the verify screen so that it can sign in
                                // again once the code is entered.
                                withString("password", password)
                                withString("phoneNumber", map?.get("phone") as String?)
                                withString("phoneCountryCode", map?.get("phoneCountry") as String?)
                            }
                        }
                        // The captured email and password let the dialog's confirm action call
                        // enableAccount without asking for them again.
                        ErrorCode.ERROR_USER_INACTIVE.code -> ReactiveDialog { enableAccount(email, password) }.show(supportFragmentManager)
                        ErrorCode.ERROR_ACCOUNT_SUSPENDED.code -> go("/account/suspended") {
                            withString("your email", email)
                        }
                        ErrorCode.ERROR_PASSWORD_EXPIRED.code -> go("/sign/ForgotPassword") {
                            withBoolean("is_password_expired", true)
                            withString("key_email_input", email)
                        }
                        else -> ToastUtils.textToast(it.message)
                    }
                })
            )
    }

    /** A disabled account brought back (the reactivate dialog's answer); the answer is the member, signed in. */
    private fun enableAccount(email: String, password: String) {
        ApiService.getApi().enableAccount(password, email)
            .compose(RxUtil.ioMain()).compose(withLoading()).subscribe(
                HttpResultSubscriber(this, {
                    // Unlike login, this response is stored as it comes, with no JSON conversion.
                    UserManager.getInstance().user = it
                    go("/main/mainTab", this, { finish() }) { withTransition(0, 0) }
                }, {
                    UserManager.getInstance().user = null
                    ToastUtils.textToast(it.message)
                })
            )
    }
}
