/*
 * Lets a signed-in user add or change their phone number in two stages. First they pick a country
 * code and type a number, then they type a verification code sent by SMS or by phone call. In the
 * number stage (clPhoneNumber), checkPhone asks the server to accept the number and on success
 * calls sendPhoneCode. A successful send switches to the code stage (clVerifyCode) and starts a
 * 60-second resend countdown. A complete code triggers verifyPhoneCode, which needs the key kept
 * in verifyEntity from the last send; it then updates and saves the user and returns to the number
 * stage.
 */
package com.ralrofen.setting.fragment

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.GetPhoneVerifyCodeEntity
import com.ralrofen.common.data.entity.PhoneCodeEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.ForceVerifyManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PhoneCodeUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.common.view.VerificationView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.closeInputMethod
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.setting.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChangePhoneNumberFragment : BaseSettingFragment() {

    private val vCode by bind<View>(R.id.vCode)
    private val tvCode by bind<TextView>(R.id.tvCode)
    /**
     * Numeric dialing code passed, as a string, to every API call. It is kept in step with
     * selectPhoneCodeBean by the locale default, by the inline list and by onPhoneCodeChoice.
     */
    private var phoneCountryCode = 0

    private val rvCodeData by bind<RecyclerView>(R.id.rvCodeData)
    private val etPhoneNumber by bind<EditText>(R.id.etPhoneNumber)
    private val btnNext by bind<TextView>(R.id.btnNext)
    private val currentPhone by bind<TextView>(R.id.current_phone)
    private val selectPhone by bind<ImageView>(R.id.select_phone)
    private val ivPhoneClear by bind<ImageView>(R.id.ivPhoneClear)
    private val clVerifyCode by bind<ConstraintLayout>(R.id.clVerifyCode)
    private val clPhoneNumber by bind<ConstraintLayout>(R.id.clPhoneNumber)
    private val tvError by bind<TextView>(R.id.tvError)
    private val tvTry by bind<TextView>(R.id.tvTry)
    private val tvSentVerify by bind<TextView>(R.id.tvSentVerify)
    private val contactUs by bind<TextView>(R.id.contact_us)
    private val tvTitleDe by bind<TextView>(R.id.tvTitleDe)
    private val tvVerifyError by bind<TextView>(R.id.tvVerifyError)
    private val btnVerify by bind<Button>(R.id.btnVerify)
    private val tvEditPhone by bind<CustomUnderlineTextView>(R.id.tvEditPhone)
    private val tvPhoneTitle by bind<TextView>(R.id.phone_title)
    private val etVerifyCode by bind<VerificationView>(R.id.et_verify_code)
    private val alreadyCertified by bind<Group>(R.id.already_certified)
    private val noVerifiedTitle by bind<TextView>(R.id.no_verified_phone_number)
    private val tvTryPhoneCall by bind<CustomUnderlineTextView>(R.id.tvTryPhoneCall)
    private val tvNotGetMessage by bind<TextView>(R.id.tvNotGetMessage)

    /**
     * Backing list for PhoneCodeAdapter; the positions the adapter reports index into this list.
     */
    private val phoneCodeBeans = mutableListOf<PhoneCodeEntity>()
    /**
     * Assigned in showPhoneNumber before initCodeList builds the adapter, so convert can read it
     * to highlight the selected row.
     */
    private lateinit var selectPhoneCodeBean: PhoneCodeEntity
    private var countDownTimer: CountDownTimer? = null
    /**
     * Result of the last successful send; its key goes with the typed code. While it is null,
     * verifyPhoneCode fails locally without calling the server.
     */
    private var verifyEntity: GetPhoneVerifyCodeEntity? = null
    /**
     * Latest content reported by the verification view, whether or not it is complete.
     */
    private var verifyCode = ""
    /**
     * Holds "+" plus the stored country and two spaces, such as "+44  " for country "44", or
     * empty. It is built to match the format of the right-hand side of the same-number check in
     * btnNext's click.
     */
    private var currentPhoneCountry = ""


    override fun getTitle(): String {
        return string(com.ralrofen.common.R.string.setting_title_change_phone_number)
    }

    override fun getDone(): String {
        // An empty label goes with clickBarDone doing nothing on this screen.
        return ""
    }

    override fun clickBarDone() {

    }

    override val layoutResId: Int get() {
        return R.layout.frg_setting_change_phone_number
    }


    @SuppressLint("SetTextI18n")
    private fun initCodeList() {
        // Resets the selection to the locale default even though showPhoneNumber has just set it,
        // and writes the label as "+ 44" with a space.
        selectPhoneCodeBean = PhoneCodeUtils.getInstance().getLocalePhoneCodeBean()
        phoneCountryCode = selectPhoneCodeBean.code
        tvCode.text = "+ ${selectPhoneCodeBean.code}"
        phoneCodeBeans.clear()
        phoneCodeBeans.addAll(PhoneCodeUtils.getInstance().phoneCodeBeans)
        val mAdapter = PhoneCodeAdapter()
        // The position indexes phoneCodeBeans. Choosing a row hides the list and updates the label
        // and phoneCountryCode together.
        mAdapter.setOnItemClickListener { _, _, position ->
            selectPhoneCodeBean = phoneCodeBeans[position]
            rvCodeData.visibility = View.GONE
            tvCode.text = "+ ${phoneCodeBeans[position].code}"
            phoneCountryCode = phoneCodeBeans[position].code
        }
        mAdapter.setList(phoneCodeBeans)
        rvCodeData.layoutManager = LinearLayoutManager(activity)
        rvCodeData.adapter = mAdapter
        // Completed becomes true once every digit is filled. The code is then submitted at once,
        // using the number still in etPhoneNumber, so btnVerify's enabled state only mirrors
        // completion.
        etVerifyCode.setInputListener { content, completed ->
            verifyCode = content
            btnVerify.isEnabled = completed
            if (completed) {
                visible(tvVerifyError, false)
                verifyPhoneCode(phoneCountryCode.toString(), etPhoneNumber.text.toString(), verifyCode)
            }
        }
    }

    override fun initView(root: View) {
        // Registration lets onPhoneCodeChoice receive country choices posted on the EventBus.
        EventBusHelper.register(this)
        showPhoneNumber()
        // Created once with 60000 ms and 1000 ms ticks, and started by each
        // showEnterVerifyCodeView. onBack and onDestroyView cancel it.
        countDownTimer = object : CountDownTimer(60000, 1000) {
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                tvTry.isEnabled = false
                // Integer division drops the remainder, so 42300 ms remaining shows as "42s".
                tvTry.text = string(
                    com.ralrofen.common.R.string.dialog_phone_number_try_format,
                    (millisUntilFinished / 1000).toString() + "s"
                )
                // While the countdown runs, the "not received" hint and the call option stay
                // hidden. onFinish shows them again along with the re-enabled resend.
                invisible(tvNotGetMessage)
                invisible(tvTryPhoneCall)
            }

            override fun onFinish() {
                tvTry.isEnabled = true
                tvTry.text = string(com.ralrofen.common.R.string.label_resend)
                visible(tvNotGetMessage)
                visible(tvTryPhoneCall)
            }
        }
        tvTryPhoneCall.click {
            resendPhoneCodeByCall()
        }

        initCodeList()
        initClick()
    }

    @SuppressLint("SetTextI18n")
    private fun showPhoneNumber() {
        visible(clPhoneNumber, true)
        visible(clVerifyCode, false)
        gone(etVerifyCode)
        // The !! means a signed-in user is required. Only a verified, non-empty phone counts as an
        // existing number; otherwise the screen offers to add one.
        if(UserManager.getInstance().user!!.phoneVerified() && UserManager.getInstance().user!!.phone.isNotEmpty()) {
            visible(alreadyCertified)
            gone(noVerifiedTitle)
            currentPhoneCountry = if(UserManager.getInstance().user!!.phoneCountry.isNotEmpty()){
                "+"+UserManager.getInstance().user!!.phoneCountry+"  "
            } else {
                ""
            }
            tvPhoneTitle.text = string(R.string.label_new_phone_number)
            currentPhone.buildSpannableString {
                var phoneNumber = UserManager.getInstance().user!!.phone
                // Mask the middle digits, keeping the first one and the last four
                if(phoneNumber.length >= 6) {
                    // For "13812345678" (length 11), starLen is 6 and endIndex is 7. Replacing
                    // indices 1 to 6 gives "1******5678" at the same length. Numbers shorter than
                    // 6 are shown unmasked.
                    val starLen = phoneNumber.length - 5
                    var star = ""
                    for (num in 0 until starLen) {
                        star = "$star*"
                    }
                    val endIndex = phoneNumber.length - 4
                    phoneNumber = phoneNumber.replaceRange(1, endIndex, star).toString()
                }
                addText(currentPhoneCountry + phoneNumber) {
                    config(
                        currentPhone.context.getColor(com.ralrofen.common.R.color.color_888888),
                        false,
                        fontRes = com.ralrofen.libs.R.font.mm_hind_medium
                    ) {}
                }
            }
            currentPhone.textSize = 14F
        } else {
            tvPhoneTitle.text = string(R.string.label_add_phone_number)
            gone(alreadyCertified)
            visible(noVerifiedTitle)
        }
        // Every time the number stage is shown, including after a successful verification, the
        // selection returns to the locale default.
        selectPhoneCodeBean = PhoneCodeUtils.getInstance().getLocalePhoneCodeBean()
        phoneCountryCode = selectPhoneCodeBean.code
        tvCode.text = "+${selectPhoneCodeBean.code}"

        // On the first call the TextWatcher isn't attached yet, so Next is disabled here rather
        // than relying on the cleared text.
        btnNext.isEnabled = false
        etPhoneNumber.setText("")
    }

    /**
     * Set only by the Exit action of onBack's dialog, so the back press it re-dispatches is let
     * through. Nothing resets it.
     */
    private var backFlag: Boolean = false

    @SuppressLint("SetTextI18n")
    private fun initClick() {
        vCode.click {
            // Opens a separate picker route. The chosen country comes back through
            // onPhoneCodeChoice, not through this fragment's inline list.
            go("/common/phoneNumber")
        }
        // Returns to the number stage without cancelling the countdown, clearing the code or
        // dropping verifyEntity.
        tvEditPhone.click {
            visible(clPhoneNumber, true)
            visible(clVerifyCode, false)
            visible(tvVerifyError, false)
            settingViewModel.title.value = string(com.ralrofen.common.R.string.setting_title_change_phone_number)
        }
        // Makes the keyboard's Done key behave like tapping Next; other actions fall through to
        // default handling.
        etPhoneNumber.setOnEditorActionListener { _, actionId, _ ->
            return@setOnEditorActionListener if (EditorInfo.IME_ACTION_DONE == actionId) {
                btnNext.performClick()
                true
            } else {
                false
            }
        }
        etPhoneNumber.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(content: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(content: CharSequence, start: Int, before: Int, count: Int) {
                // Any edit hides the inline code list.
                rvCodeData.visibility = View.INVISIBLE
                if (content.isEmpty()) {
                    btnNext.isEnabled = false
                    if (content.isEmpty()) {
                        visible(tvError, false)
                    }
                } else {
                    btnNext.isEnabled = true
                    visible(tvError, false)
                }
                visible(ivPhoneClear, content.isNotEmpty())
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        ivPhoneClear.click {
            etPhoneNumber.text.clear()
        }

        btnNext.click {
            // Stored country "44" with phone "7700900123" gives "+44  7700900123". Typing the same
            // digits with code 44 builds the same string and shows the same-number tip. When
            // currentPhoneCountry is empty, the left side lacks the leading "+", so this never
            // matches.
            if (currentPhoneCountry + UserManager.getInstance().user!!.phone == "+" + phoneCountryCode + "  " + etPhoneNumber.text) {
                tvError.text = string(com.ralrofen.common.R.string.change_same_phone_num_tip)
                visible(tvError)
                return@click
            }
            // The "sent to" text is filled in before the requests, from the current label and
            // number.
            setSentVerifyText()
            checkPhone(phoneCountryCode.toString(), etPhoneNumber.text.toString())
        }
        // Resends by SMS (sendType defaults to 1) to the number still in the field, and clears any
        // partly typed code.
        tvTry.click {
            gone(tvVerifyError)
            btnVerify.isEnabled = false
            sendPhoneCode(phoneCountryCode.toString(), etPhoneNumber.text.toString())
            etVerifyCode.clear()
        }
        val contactUsString = string(com.ralrofen.common.R.string.contact_us_lowercase)
        val contentString =
            contactUsString + " " + string(com.ralrofen.common.R.string.dialog_no_receive_code_tips)
        // The underline span covers only the contact-us prefix; the rest of the tip stays plain
        // text.
        val ss = SpannableString(contentString)
        ss.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = true
            }
        }, 0, contactUsString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        contactUs.text = ss
        contactUs.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight stops LinkMovementMethod from tinting the span when it is
        // pressed.
        contactUs.highlightColor = Color.TRANSPARENT
    }

    @SuppressLint("SetTextI18n")
    private fun setSentVerifyText() {
        val content =
            string(com.ralrofen.common.R.string.dialog_phone_number_title_send_1)
        // The first string's placeholder gets the label plus the number. For example, label "+ 44"
        // and "7700900123" give "+ 44 7700900123", and the second string follows after a space.
        val s = String.format(content, tvCode.text.toString() + " " + etPhoneNumber.text)
        tvSentVerify.text =
            s + " " + string(com.ralrofen.common.R.string.dialog_phone_number_title_send_2)
    }

    /**
     * sendType is 1 by default and 2 from resendPhoneCodeByCall. Success moves to the code stage.
     * onComplete dismisses the loading that checkPhone or resendPhoneCodeByCall opened, so one
     * indicator spans both requests.
     */
    private fun sendPhoneCode(countryCode: String, phoneNumber: String, sendType: Int = 1) {
        ApiService.getApi().getPhoneVerifyCode(countryCode, phoneNumber, sendType)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                showEnterVerifyCodeView(it)
            }, onError = {
                tvError.text = it.message
                visible(tvError)
            }, onComplete = {
                dismissLoading()
            }
            ))
    }

    @SuppressLint("SetTextI18n")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhoneCodeChoice(event: PhoneCodeEntity) {
        selectPhoneCodeBean = event
        tvCode.text = "+" + event.code
        phoneCountryCode = selectPhoneCodeBean.code
    }

    /**
     * A blank number is rejected without a request. On a server error, Next stays disabled until
     * the text changes, because only the TextWatcher re-enables it.
     */
    private fun checkPhone(countryCode: String, phoneNumber: String) {
        if (phoneNumber.isBlank()) {
            tvError.text = string(
                com.ralrofen.common.R.string.tips_item_is_requested,
                "\"" + string(com.ralrofen.common.R.string.dialog_phone_number_hint) + "\"")
            visible(tvError)
            return
        }
        visible(tvError, false)
        showLoading()
        ApiService.getApi().checkPhone(countryCode, phoneNumber)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                etVerifyCode.clear()
                sendPhoneCode(countryCode, phoneNumber)
            }, onError = {
                visible(tvError)
                tvError.text = it.message
                btnNext.isEnabled = false
                dismissLoading()
            }, onComplete = {
            }
            ))
    }


    /**
     * A null bean keeps the previous verifyEntity, so an older key stays in use. Each call
     * restarts the countdown.
     */
    private fun showEnterVerifyCodeView(bean: GetPhoneVerifyCodeEntity? = null) {
        visible(clPhoneNumber, false)
        visible(clVerifyCode, true)
        settingViewModel.title.value = string(com.ralrofen.common.R.string.setting_title_change_phone_number)
        visible(etVerifyCode)
        etVerifyCode.requestEditeFocus()
        bean?.let {
            verifyEntity = it
        }
        countDownTimer?.start()
    }

    /**
     * Without a key from a successful send there is nothing to verify against, so the code is
     * cleared with no message.
     */
    private fun verifyPhoneCode(countryCode: String, phoneNumber: String, verifyCode: String) {
        if (verifyEntity == null) {
            verifyPhoneCodeFailed()
            return
        }
        showLoading()
        ApiService.getApi().verifyPhoneWithVerifyCode(countryCode, phoneNumber, verifyCode, verifyEntity!!.key)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                UserManager.getInstance().user?.needVerifyPhone = 0
                UserManager.getInstance().user?.phoneVerified = 1
                UserManager.getInstance().user?.phone = phoneNumber
                UserManager.getInstance().user?.phoneCountry = countryCode
                UserManager.getInstance().saveUser()
                showPhoneNumber()
                if (UserManager.getInstance().user?.mandatoryVerificationFlag == 1){
                    // Advances the forced-verification step by one, but only for users flagged
                    // with mandatoryVerificationFlag 1. If the current value is null, it stays
                    // null.
                    ForceVerifyManager.getInstance().forceVerifyCompleteStep.value = ForceVerifyManager.getInstance().forceVerifyCompleteStep.value?.inc()
                }
                ToastUtils.textToast(string(com.ralrofen.common.R.string.successfully_phone).uppercase(),
                    level = ToastUtils.TOAST_LEVEL_SUCCESS
                )
            }, onError = {
                verifyPhoneCodeFailed(it.message)
            }, onComplete = {
                dismissLoading()
            }))
    }

    /**
     * With no message only the code is cleared, so the user can type it again; any shown error
     * stays as it was.
     */
    private fun verifyPhoneCodeFailed(message: String? = null) {
        message?.let {
            tvVerifyError.text = message
            visible(tvVerifyError)
        }
        etVerifyCode.clear()
    }

    /**
     * In the number stage it returns true only when the field is empty or the user has chosen
     * Exit. With text typed and no confirmation it shows the dialog and returns false. Exit sets
     * backFlag and re-dispatches back, so the second call returns true.
     */
    override fun onBack(): Boolean {
        if (clVerifyCode.visibility ==  View.GONE && clPhoneNumber.visibility == View.VISIBLE) {
            if (!backFlag && etPhoneNumber.text.isNotEmpty()) {
                CustomAlertDialog(
                    requireContext(),
                    title = getString(com.ralrofen.common.R.string.label_quite_verify_title),
                    content =getString(com.ralrofen.common.R.string.label_quite_verify_content),
                    rightText = getString(com.ralrofen.common.R.string.label_cancel),
                    leftText = getString(com.ralrofen.common.R.string.label_exit),
                    leftAction = {
                        backFlag = true
                        activity?.onBackPressed()
                    }).show()
            }
            if(backFlag || etPhoneNumber.text.isEmpty()) {
                return true
            }
        } else {
            // From the code stage, back returns to the number stage, hides the keyboard, cancels
            // the countdown and returns false.
            visible(clPhoneNumber, true)
            visible(clVerifyCode, false)
            gone(etVerifyCode)
            gone(tvVerifyError)
            closeInputMethod(requireActivity())
            settingViewModel.title.value = string(com.ralrofen.common.R.string.setting_title_change_phone_number)
            countDownTimer?.cancel()
        }
        return false
    }

    private fun resendPhoneCodeByCall() {
        showLoading()
        // Same request as an SMS resend but with sendType 2; loading is opened here and closed in
        // sendPhoneCode's onComplete.
        sendPhoneCode(phoneCountryCode.toString(), etPhoneNumber.text.toString(), 2)
    }

    override fun onDestroyView() {
        // Cancelling stops onTick and onFinish from touching views after they are torn down.
        // Setting the timer to null makes later countDownTimer?.start() and cancel() calls do
        // nothing.
        if (countDownTimer != null) {
            countDownTimer?.cancel()
            countDownTimer = null
        }
        super.onDestroyView()
    }

    /**
     * Inner, so convert can compare each row's code with selectPhoneCodeBean and mark the matching
     * row as selected.
     */
    private inner class PhoneCodeAdapter : BaseQuickAdapter<PhoneCodeEntity, BaseViewHolder>(
        com.ralrofen.common.R.layout.item_phone_code) {
        @SuppressLint("SetTextI18n")
        override fun convert(holder: BaseViewHolder, item: PhoneCodeEntity) {
            holder.setText(com.ralrofen.common.R.id.tvCode, item.code.toString())
            holder.setText(com.ralrofen.common.R.id.tvEN, item.en)
            holder.getView<ConstraintLayout>(com.ralrofen.common.R.id.clRoot).isSelected =
                item.code == selectPhoneCodeBean.code
        }
    }
}
