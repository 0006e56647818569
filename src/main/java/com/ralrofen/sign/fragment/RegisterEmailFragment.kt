/*
 * Runs the email step of registration: the continue button is enabled only while the field's text
 * matches Android's email pattern, and the server must accept the email before the step ends.
 * Pressing continue trims the text and checks it again locally. It then calls the check endpoint,
 * moving work between IO and main threads and showing a loading indicator. On success the email
 * and its local part go into the shared registration view model and the event bus, and
 * registerNext is set last. A country-restriction error opens a dialog that leads to login; other
 * failures show a toast and disable the button. Analytics events record each page open and each
 * continue result.
 */
package com.ralrofen.sign.fragment

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.widget.EmailAutoCompleteTextView
import com.ralrofen.sign.R
import com.ralrofen.sign.activity.TempParamEvent
import com.ralrofen.sign.dialog.CountryLimitTipDialog

/**
 * defaultEmail, when given, fills the field once during initView.
 */
class RegisterEmailFragment(private val defaultEmail: String? = null) : BaseRegisterFragment() {

    private val emailInput by bind<EmailAutoCompleteTextView>(R.id.et_email)
    private val clear by bind<ImageView>(R.id.iv_clear)
    private val next by bind<Button>(R.id.next)
    private val slogan by bind<ImageView>(R.id.slogon)

    private var openFrom:String?=null



    override val layoutResId: Int get() {
        return R.layout.frg_register_email
    }

    override fun initView(root: View) {
        arguments?.let {
            openFrom=it.getString("Key_Page_Open_From")
        }
        // Drops input that consists only of whitespace
        val inputFilter = InputFilter { source, _, _, _, _, _ ->
            if (source.isBlank()) "" else null
        }
        emailInput.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

        emailInput.setHint(com.ralrofen.common.R.string.label_email_address)
        emailInput.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                if (TextUtils.isEmpty(s.toString())) {
                    clear.gone()
                } else {
                    clear.visible()
                }
                // This check runs after every edit, so the button follows validity; a successful
                // later edit also turns the button back on after showError disabled it.
                next.isEnabled = isValidEmail(s)
            }
        })
        // The text watcher is already attached, so this prefill sets the clear icon and the button
        // state. The prefill is added before the filter is set, so the filter never sees it.
        if (defaultEmail!=null){
            emailInput.editableText.append(defaultEmail)
        }
        // Assigning filters replaces the view's whole filter array with this single filter.
        emailInput.filters = arrayOf(inputFilter)
        next.click {
            hiddenInputMethod()
            val s = emailInput.text.toString().trim()
            checkEmail(s)
        }

        clear.click {
            emailInput.setText("")
        }
        if (boolean(com.ralrofen.common.R.bool.register_email_show_slogan)){
            slogan.visible()
        }

        root.setOnTouchListener { _, motionEvent ->
            hideInputWhenTouchOtherView(
                requireActivity(), motionEvent, mutableListOf(emailInput)
            )
            // Returning false leaves the touch unconsumed, so it is still handled as usual after
            // the keyboard check.
            false
        }
    }

    override fun onResume() {
        super.onResume()
        // When no open-from argument was passed, openFrom.toString() sends the text "null".
        AnalysisHelper.logEvent("Register_Email_Page_Open", mapOf("Key_Page_From" to openFrom.toString()))
        // The keyboard is requested on every resume, including when returning to this page.
        showSoftInput(emailInput)
    }

    /**
     * Empty input only disables the button and logs nothing; invalid input also logs an Error
     * result. Only valid input reaches the network.
     */
    private fun checkEmail(input: String) {

        if (input.isEmpty()) {
            next.isEnabled = false
        } else if (!isValidEmail(input)) {
            next.isEnabled = false
            AnalysisHelper.logEvent("Register_Email_Continue_Touch", mapOf("Result" to "Error"))
        } else {
            checkEmailNet(input)
        }
    }

    private fun checkEmailNet(email: String) {
        // Ask the server whether the email can be used, then store it and move to the next page
        ApiService.api.checkEmail(email)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, { response ->

                if (!response.result) {
                    showError(ErrorCode.UNKNOWN.message)
                    AnalysisHelper.logEvent("Register_Email_Continue_Touch", mapOf("Result" to "Error"))

                } else {
                    // The same key and value go to the view model and, on the next line, to the
                    // event bus.
                    registerParamViewMode.registerParam.value = Pair("user[email]", email)
                    EventBusHelper.post(TempParamEvent("user[email]", email))
                    registerParamViewMode.registerEmailParam.value = email.split("@")[0]

                    // Publishes this class's name only after all parameters above are stored, so
                    // observers already see complete data.
                    registerParamViewMode.registerNext.value = javaClass.name
                    AnalysisHelper.logEvent("Register_Email_Continue_Touch", mapOf("Result" to "Successful"))
                }
            }, { throwable ->
                if (throwable.code==ErrorCode.ERROR_USER_IS_NOT_RIGHT_COUNTRY.code){
                    showCountryLimitTip()
                }else{
                    // Network errors get the short toast, and all other errors get the long one.
                    showError(throwable.message, !throwable.isNetError)
                }
                AnalysisHelper.logEvent("Register_Email_Continue_Touch", mapOf("Result" to "Error"))

            }))
    }

    private fun showCountryLimitTip(){
        CountryLimitTipDialog(requireContext()
            ) {
            // The dialog's callback opens the login route and then finishes the current activity.
            go("/sign/login")
            requireActivity().finish()

        }.show()
    }

    /**
     * A null or empty message falls back to the unknown-error message with the short duration (2
     * rather than 4).
     */
    private fun showError(error: String?, needLongTime: Boolean = false) {
        if (error.isNullOrEmpty()) {
            showError(ErrorCode.UNKNOWN.message, false)
        } else {
            ToastUtils.textToast(error, duration = if (needLongTime) 4 else 2)
            next.isEnabled = false
        }
    }

    /**
     * Null input counts as invalid; otherwise the whole text must match the pattern.
     */
    private fun isValidEmail(target: CharSequence?): Boolean {
        return if (target == null) {
            false
        } else {
            Patterns.EMAIL_ADDRESS.matcher(target).matches()
        }
    }


}
