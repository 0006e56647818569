/*
 * Runs the third sign-up step, which collects a username, an email, a password and, when enabled,
 * a referral code. Text watchers copy each field into the name, email and password properties and
 * call nextEnable, so the next button is enabled only while all three values and the agreement
 * checkbox pass the local checks. Tapping next runs a chain of checks: checkName, then the
 * username API, then checkEmail, then checkEmailNet with the email API. Only after both server
 * checks pass are the values written with putRegisterParameter and register?.onNextStep called.
 * resetData reads registerMap to refill the username and email fields.
 */
package com.ralrofen.sign.design

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.sign.R
import com.ralrofen.sign.dialog.CountryLimitTipDialog

/**
 * Third page of the register flow; layoutResId supplies its layout, and initView wires every
 * field, button and link.
 */
class RegisterThreeFragment : RegisterDesignFragment() {

    private val nameText by bind<EditText>(R.id.edit_name)
    private val emailText by bind<EditText>(R.id.edit_email)
    private val passwordText by bind<EditText>(R.id.edit_password)
    private val clearEmail by bind<ImageView>(R.id.iv_clear)
    private val clearUsername by bind<ImageView>(R.id.username_clear)
    private val clearPassword by bind<ImageView>(R.id.iv_clear_password)
    private val ivSee by bind<ImageView>(R.id.iv_see)
    private val next by bind<Button>(R.id.next)
    private val scInfo by bind<ScrollView>(R.id.sc_info)
    private val tvPwdStrength by bind<TextView>(R.id.tvPwdStrength)
    private val agreement by bind<TextView>(R.id.tv_protocol)
    private val check by bind<ImageView>(R.id.cbAgreement)
    private val tvTipInvalid by bind<TextView>(R.id.tv_tip_invalid)
    /**
     * Latest field contents kept by the text watchers; name and email are trimmed and password is
     * stored as typed.
     */
    private var name = ""
    private var password = ""
    private var email = ""
    private val etReferral by bind<EditText>(R.id.etReferral)
    private val tvReferralTitle by bind<TextView>(R.id.tvReferralTitle)
    private var openFrom: String? = null
    /**
     * Set to true once the page view event has been logged in onResume.
     */
    private var isFirst = false

    /**
     * Email passed in the arguments under "email"; it is used only when the email field is still
     * empty after resetData.
     */
    private var defaultEmail: String? = null
    override val layoutResId get() = R.layout.frg_register_design_three

    /**
     * resetData runs before the watchers and filters are attached, so restored text sets the
     * cached values directly and is not passed through the input filters.
     */
    override fun initView(root: View) {
        arguments?.let {
            defaultEmail = it.getString("email")
            openFrom = it.getString("Key_Page_Open_From")
        }
        resetData()

        // Drops any inserted chunk that is blank by returning "", and keeps other input by
        // returning null. For example, typing a single space is removed, but pasting "a b" is kept
        // because the chunk as a whole is not blank.
        val filter = InputFilter { source, start, end, dest, dstart, dend ->
            if (source!!.isBlank()) "" else null
        }

        // Starts the server checks; nextEnable only decides whether this button can be tapped.
        next.click {
            checkName()
        }
        clearEmail.click {
            emailText.text.clear()
        }
        clearUsername.click {
            nameText.text.clear()
        }
        // The selected state means the password is shown as plain text; the cursor is then moved
        // to the end of the current text.
        ivSee.click {
            it.isSelected = !it.isSelected
            if (it.isSelected) {
                passwordText.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                passwordText.transformationMethod =
                    PasswordTransformationMethod.getInstance()
            }
            val pwd = passwordText.text.toString()
            if (!TextUtils.isEmpty(pwd)) {
                passwordText.setSelection(pwd.length)
            }
        }
        clearPassword.click {
            passwordText.text.clear()
        }

        // Logs the open event only on a touch-down while the field does not yet have focus, so
        // later taps are not counted. Returning false lets the EditText still handle the touch.
        nameText.setOnTouchListener { view, motionEvent ->
            if (motionEvent != null && motionEvent.action == MotionEvent.ACTION_DOWN && !view.hasFocus()) {
                AnalysisHelper.logEvent("Register_3_Username_Page_Open")
            }
            false
        }
        nameText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // A whitespace-only name counts as empty, so the clear button is hidden.
                if (TextUtils.isEmpty(p0?.trim().toString())) {
                    clearUsername.gone()
                } else {
                    clearUsername.visible()
                }
                name = p0?.trim().toString()
                nextEnable()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })
        // On losing focus, the raw length decides the tip. "ab" shows it, while "" or "abc" hides
        // it. Gaining focus always hides it.
        nameText.setOnFocusChangeListener { _, b ->
            val isInvalid = if (!b) {
                val length = nameText.text.length
                length in 1..2
            } else {
                false
            }
            tvTipInvalid.visible(isInvalid)
        }
        // Uses the same integer resource as the upper bound in nextEnable, so the filter and the
        // enable rule agree.
        val nameLengthLimit = nameText.int(com.ralrofen.common.R.integer.register_user_name_limit)
        nameText.filters =
            arrayOf(filter, EmojiInputFilter(), InputFilter.LengthFilter(nameLengthLimit))

        emailText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        emailText.setOnTouchListener { view, motionEvent ->
            if (motionEvent != null && motionEvent.action == MotionEvent.ACTION_DOWN && !view.hasFocus()) {
                AnalysisHelper.logEvent("SignUp_3_Email_Page_Open")
            }
            false
        }
        emailText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                // Empty check uses the untrimmed text, while the cached email is trimmed.
                val emptyEmail = TextUtils.isEmpty(p0.toString())
                if (emptyEmail) {
                    clearEmail.gone()
                } else {
                    clearEmail.visible()
                }
                email = p0?.trim().toString()
                nextEnable()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

        })
        // The text is appended after the watcher is attached, so the cached email and the button
        // state update at once.
        defaultEmail?.let {
            if (emailText.text.isEmpty()) emailText.editableText.append(it)
        }
        // The email field gets the blank and emoji filters but no length limit.
        emailText.filters =
            arrayOf(filter, EmojiInputFilter())
        passwordText.transformationMethod = PasswordTransformationMethod.getInstance()
        passwordText.setOnTouchListener { view, motionEvent ->
            if (motionEvent != null && motionEvent.action == MotionEvent.ACTION_DOWN && !view.hasFocus()) {
                AnalysisHelper.logEvent("SignUp_3_Password_Page_Open")
            }
            false
        }
        // The password length cap comes from the same resource used as pwdMax in nextEnable.
        val pwdLengthLimit = passwordText.int(com.ralrofen.common.R.integer.register_password_limit)
        passwordText.filters = arrayOf(
            filter,
            EmojiInputFilter(),
            InputFilter.LengthFilter(pwdLengthLimit)
        )

        passwordText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                p0: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(p0: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // The password is stored without trimming, unlike the name and email.
            override fun afterTextChanged(p0: Editable?) {
                //有输入时显示清除和查看按钮
                if (TextUtils.isEmpty(p0.toString())) {
                    clearPassword.gone()
                    ivSee.gone()
                } else {
                    ivSee.visible(true)
                    clearPassword.visible(true)
                }
                password = p0.toString();
                nextEnable()
            }

        })
        // Hides the keyboard when a touch lands outside the three main fields; the referral field
        // is not in the list. Returning false lets the touch continue.
        root.setOnTouchListener { _, motionEvent ->
            hideInputWhenTouchOtherView(
                requireActivity(), motionEvent,
                mutableListOf<View>()
                    .apply {
                        add(nameText)
                        add(emailText)
                        add(passwordText)
                    }
            )
            false
        }
        // Same keyboard hiding on the scroll view; returning false keeps scrolling working.
        scInfo.setOnTouchListener { view, motionEvent ->
            hideInputWhenTouchOtherView(
                requireActivity(), motionEvent,
                mutableListOf<View>()
                    .apply {
                        add(nameText)
                        add(emailText)
                        add(passwordText)
                    }
            )
            false
        }
        // The referral title and field are made visible only when this bool resource is true;
        // otherwise they keep their layout state.
        if (boolean(com.ralrofen.common.R.bool.app_has_referral_code)) {
            tvReferralTitle.visible()
            etReferral.visible()
        }
        initAgreement()
    }

    /**
     * Restores the username and email that checkName and checkEmailNet stored earlier; the stored
     * password is not restored.
     */
    private fun resetData() {
        registerMap["user[username]"]?.let {
            name = it
            nameText.setText(name)
        }
        registerMap["user[email]"]?.let {
            email = it
            emailText.setText(email)
        }
    }

    //下一步按钮是否可用
    private fun nextEnable() {

        //昵称限制
        val nameMax = int(com.ralrofen.common.R.integer.register_user_name_limit)
        // Range is inclusive. If the limit resource were 20, then "abc" passes, "ab" fails and a
        // 21-character name fails.
        val nameEnable = name.length in 3..nameMax
        // 邮箱地址
        val emailEnable = isValidEmail(email)

        //密码限制
        val pwdMin = int(com.ralrofen.common.R.integer.min_password_length)
        val pwdMax = int(com.ralrofen.common.R.integer.register_password_limit)
        // Inclusive on both ends, read from the min and max resources.
        val passwordEnable = password.length in pwdMin..pwdMax

        val enableAgreement = check.isSelected
        // All four conditions must hold; the agreement checkbox counts through its selected state.
        next.isEnabled = nameEnable && emailEnable
                && passwordEnable && enableAgreement
        // The strength label is recomputed and shown only while the button is enabled, and hidden
        // otherwise.
        if (next.isEnabled) {
            checkPwdStrong()
            tvPwdStrength.visible(true)
        } else {
            tvPwdStrength.gone()
        }
    }

    //初始化协议
    private fun initAgreement() {
        // The checkbox toggles its own selected state and re-runs nextEnable, because agreement is
        // one of the enable conditions.
        check.click {
            it.isSelected = !it.isSelected
            nextEnable()
        }
        val color = color(com.ralrofen.common.R.color.text_theme_protocol)
        // Builds the sentence as a tip, a service agreement link, a connector, a privacy link and
        // a final period. Each link opens the browser at the base URL joined with a path from
        // resources.
        agreement.buildSpannableString {
            addText(
                string(com.ralrofen.common.R.string.tips_privacy_and_agreement), true
            )
            addText(string(com.ralrofen.common.R.string.label_service_agreement), true) {
                config(color, true, false, color) {
                    jumpPhoneBrowser(
                        requireContext(),
                        "https://www.app-site.example/" + string(com.ralrofen.common.R.string.serviceAgreement_url),
                        string(com.ralrofen.common.R.string.label_service_agreement)
                    )
                }
            }
            addText(
                string(com.ralrofen.common.R.string.tips_privacy_and_agreement_and), true
            )
            addText(string(com.ralrofen.common.R.string.label_privacy_policy), true) {
                config(color, true, false, color) {
                    jumpPhoneBrowser(
                        requireContext(),
                        "https://www.app-site.example/" + string(com.ralrofen.common.R.string.privacyPolicy_url),
                        string(com.ralrofen.common.R.string.label_privacy_policy)
                    )
                }
            }
            addText(".", true)
        }
    }

    //用户名检查协议
    private fun checkName() {
        val emailNoSuffix = email.split("@")[0]
        if (emailNoSuffix == name) {
            ToastUtils.textToast(string(com.ralrofen.common.R.string.username_diff_name))
            next.isEnabled = false
        } else {
            showLoading()
            // The username is checked first; if the result is true it is stored before the email
            // check, so it stays saved even if the email check later fails.
            ApiService.api.checkUsername(name)
                .compose(RxUtil.ioMain())
                .subscribe(
                    HttpResultSubscriber(this,
                        {
                            dismissLoading()
                            if (it.result) {
                                //优先存储用户名
                                putRegisterParameter("user[username]" to name)
                                checkEmail(email)
                            } else {
                                // A false result only shows the generic message, and the button
                                // stays enabled.
                                ToastUtils.textToast(ErrorCode.UNKNOWN.message)
                            }
                        }, {
                            // On a request error, shows the error's message, logs the failure and
                            // hides the loading view.
                            ToastUtils.textToast(it.message)
                            AnalysisHelper.logEvent(
                                "Register_Third_Nickname_Continue_Touch",
                                mapOf("Result" to "Error", "Type" to "UserName")
                            )
                            dismissLoading()
                        })
                )
        }
    }

    //邮箱协议
    private fun checkEmail(target: CharSequence?) {
        // Empty input disables next and stops. isValidEmail also treats null as invalid.
        if (target.toString().isEmpty()) {
            next.isEnabled = false
            return
        }
        when {
            // A bad format disables next and logs the event, with no toast.
            !isValidEmail(target) -> {
                next.isEnabled = false
                AnalysisHelper.logEvent(
                    "Register_Email_Continue_Touch",
                    mapOf("Result" to "Error")
                )
            }
            else -> {
                checkEmailNet(target.toString())
            }
        }
    }

    //邮箱校验
    private fun checkEmailNet(target: String) {
        // The loading view is shown again because checkName dismisses it before calling
        // checkEmail.
        showLoading()
        ApiService.api.checkEmail(target)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(this,
                    {
                        if (it.result) {
                            // The email, password and optional trimmed referral code are stored
                            // only after the server accepts the email. The referral code is
                            // skipped when blank.
                            putRegisterParameter("user[email]" to target)
                            putRegisterParameter("user[password]" to password)
                            if (etReferral.text.trim().toString().isNotEmpty())
                                putRegisterParameter(
                                    "user[afInvitationCode]" to etReferral.text.trim().toString()
                                )
                            AnalysisHelper.logEvent("RegisterStep_Third_Complete")
                            // register is nullable; when it is null the values are stored but the
                            // page does not advance.
                            register?.onNextStep()
                        } else {
                            showError(ErrorCode.UNKNOWN.message)
                            AnalysisHelper.logEvent(
                                "Register_Email_Continue_Touch",
                                mapOf("Result" to "Error")
                            )
                        }
                        dismissLoading()
                    }, {
                        // The country-restriction error code opens a dialog instead of a toast.
                        if (it.code == ErrorCode.ERROR_USER_IS_NOT_RIGHT_COUNTRY.code) {
                            showCountryLimitTip()
                        } else {
                            showError(it.message)
                        }

                        AnalysisHelper.logEvent(
                            "Register_Email_Continue_Touch",
                            mapOf("Result" to "Error")
                        )
                        dismissLoading()
                    })
            )
    }

    /**
     * Confirming the dialog navigates to the login route and finishes the host activity.
     */
    private fun showCountryLimitTip() {
        CountryLimitTipDialog(requireContext()) {
            go("/sign/login")
            requireActivity().finish()
        }.show()
    }

    /**
     * A null or empty message is replaced by ErrorCode.UNKNOWN.message through one recursive call.
     * Any toast shown here also disables next until nextEnable runs again.
     */
    private fun showError(error: String?) {
        if (error.isNullOrEmpty()) {
            showError(ErrorCode.UNKNOWN.message)
        } else {
            ToastUtils.textToast(error)
            next.isEnabled = false
        }
    }

    //判断是否是邮箱
    private fun isValidEmail(target: CharSequence?): Boolean {
        // Uses Android's Patterns.EMAIL_ADDRESS and requires the whole string to match, not just a
        // part of it.
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }

    /**
     * Reads the field text directly instead of the cached password. The strong check runs first
     * and the medium check second, so the first match decides the label and color, and anything
     * else is shown as weak.
     */
    private fun checkPwdStrong() {
        val password = passwordText.text.toString()
        when {
            StringUtils.isStrongPwd(password) -> {
                tvPwdStrength.text = string(com.ralrofen.common.R.string.label_strong)
                tvPwdStrength.setTextColor(
                    color(com.ralrofen.common.R.color.color_008000)
                )
            }
            StringUtils.isMediumPwd(password) -> {
                tvPwdStrength.text = string(com.ralrofen.common.R.string.label_medium)
                tvPwdStrength.setTextColor(
                    color(com.ralrofen.common.R.color.color_1B1B1B)
                )
            }
            else -> {
                tvPwdStrength.text = string(com.ralrofen.common.R.string.label_weak)
                tvPwdStrength.setTextColor(
                    color(com.ralrofen.common.R.color.color_EA5043)
                )
            }
        }
    }

    /**
     * The page view event is logged only on the first resume of this fragment instance.
     */
    override fun onResume() {
        super.onResume()
        if (!isFirst) {
            isFirst = true
            AnalysisHelper.logEvent("Register_Third_Page_View")
        }
    }
}
