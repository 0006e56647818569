/*
 * Runs a two-step phone verification screen. Step one takes a dialing code, picked from a list
 * that can be shown or hidden, and a phone number. Step two takes a code typed into six boxes.
 * Next in step one calls checkPhone; on success that calls sendPhoneCode, and on success that
 * stores the returned entity, starts a 60-second resend countdown and shows step two. Next in step
 * two joins the boxes and calls verifyPhoneCode with the stored entity's key. The currentStep
 * field, the visibility of the two step layouts and btnNext's enabled state are shared by every
 * handler and have to be changed together.
 */
package com.ralrofen.sign.activity

import android.content.pm.ApplicationInfo
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.GetPhoneVerifyCodeEntity
import com.ralrofen.common.data.entity.PhoneCodeEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PhoneCodeUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.sign.R

class RegisterVerifyPhoneActivity : BaseActivity() {

    private val tvCode by bind<TextView>(R.id.tvCode)

    private val etPhoneNumber by bind<EditText>(R.id.etPhoneNumber)

    private val btnNext by bind<TextView>(R.id.btnNext)

    private val ivPhoneClear by bind<ImageView>(R.id.ivPhoneClear)

    private val tvError by bind<TextView>(R.id.tvError)

    /**
     * Set in initCodeList from the locale's entry and replaced when a row in the picker is
     * clicked. PhoneCodeAdapter.convert reads it to mark the selected row, so it must be set
     * before the list is bound.
     */
    private lateinit var selectPhoneCodeBean: PhoneCodeEntity

    private val rvCodeData by bind<RecyclerView>(R.id.rvCodeData)

    private val tvTitleDe by bind<TextView>(R.id.tvTitleDe)

    private val clStepOne by bind<ConstraintLayout>(R.id.clStepOne)

    private val clStepTwo by bind<ConstraintLayout>(R.id.clStepTwo)

    private val tvTry by bind<TextView>(R.id.tvTry)

    private val tvVerifyError by bind<TextView>(R.id.tvVerifyError)

    private val tvTitleTwo by bind<TextView>(R.id.tvTitleTwo)

    private val tvTryPhoneCall by bind<TextView>(R.id.tvTryPhoneCall)

    /**
     * Created in initListener, started again after each successful send and cancelled in
     * onDestroy.
     */
    private lateinit var countDownTimer: CountDownTimer

    /**
     * Assigned only in sendPhoneCode's success callback. verifyPhoneCode reads its key, and the
     * step-two layout that leads there becomes visible in that same callback.
     */
    private lateinit var verifyEntity: GetPhoneVerifyCodeEntity

    /**
     * The numeric dialing code sent with every request. It goes out through toString(), so 44 is
     * sent as "44". It stays 0 until initCodeList runs.
     */
    private var phoneCountryCode = 0

    /**
     * Taken from the "is_register" extra and passed on to the profile-completion route as
     * key_from_register.
     */
    private var isFromRegister = false

    private val etVerifyCode1 by bind<EditText>(R.id.etVerifyCode1)

    private val etVerifyCode2 by bind<EditText>(R.id.etVerifyCode2)

    private val etVerifyCode3 by bind<EditText>(R.id.etVerifyCode3)

    private val etVerifyCode4 by bind<EditText>(R.id.etVerifyCode4)

    private val etVerifyCode5 by bind<EditText>(R.id.etVerifyCode5)

    private val etVerifyCode6 by bind<EditText>(R.id.etVerifyCode6)

    override fun getLayoutId(): Int = R.layout.activity_register_verify_phone

    /**
     * Holds the picker's data. Click positions index into this list, so it must keep the same
     * order as the data given to the adapter.
     */
    private val phoneCodeBeans = ArrayList<PhoneCodeEntity>()

    override fun initView() {
        // Defaults to false when the extra is missing.
        isFromRegister = intent.getBooleanExtra("is_register", false)
        tvTitleDe.text = string(com.ralrofen.common.R.string.dialog_phone_number_thank)

        val color1 = color(com.ralrofen.common.R.color.text_theme)
        // The clickable second segment goes back to step one and hides the verify error. Unlike
        // the version rebuilt when Next is pressed, this one does not recompute btnNext.
        tvTitleTwo.buildSpannableString {
            addText(string(R.string.label_verify_step_two_tip), true)
            addText(string(R.string.label_verify_step_change_phone_number), true) {
                config(color1, true, false) {
                    clStepOne.visible(true)
                    clStepTwo.visible(false)
                    tvVerifyError.visible(false)
                    currentStep = STEP_ONE
                }
            }
        }

        // The highlighted second line asks for the code by phone call through
        // resendPhoneCodeByCall. The countdown hides this text while it runs and shows it again
        // when it finishes.
        tvTryPhoneCall.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.label_not_receiving_text_message), false)
            addText("\n", false)
            addText(string(com.ralrofen.common.R.string.label_marking_phone_call), false) {
                config(color(com.ralrofen.common.R.color.text_theme), true, false) {
                    resendPhoneCodeByCall()
                }
            }

        }

        initCodeList()
        initListener()
    }

    private fun initCodeList() {
        // The locale's entry is the default selection. tvCode shows the code after "+ ", so code
        // 44 is displayed as "+ 44".
        selectPhoneCodeBean = PhoneCodeUtils.getInstance().getLocalePhoneCodeBean()
        phoneCountryCode = selectPhoneCodeBean.code
        tvCode.text = "+ ${selectPhoneCodeBean.code}"
        phoneCodeBeans.clear()
        phoneCodeBeans.addAll(PhoneCodeUtils.getInstance().phoneCodeBeans)
        val adapter = PhoneCodeAdapter()
        // A click updates both selectPhoneCodeBean and phoneCountryCode and hides the list.
        // notifyDataSetChanged then re-runs convert so the highlight moves to the new row.
        adapter.setOnItemClickListener { _, _, position ->
            selectPhoneCodeBean = phoneCodeBeans[position]
            rvCodeData.visibility = View.GONE
            tvCode.text = "+ ${phoneCodeBeans[position].code}"
            phoneCountryCode = phoneCodeBeans[position].code
            adapter.notifyDataSetChanged()
        }
        adapter.setList(phoneCodeBeans)
        rvCodeData.layoutManager = LinearLayoutManager(this)
        rvCodeData.adapter = adapter

    }

    private fun initListener() {
        // A 60-second countdown that ticks every second. onTick cuts the remaining milliseconds
        // down to whole seconds, so 45,999 ms shows as "45s". While it runs, the text-message
        // resend is disabled and the call link is hidden; onFinish turns both back on.
        countDownTimer = object : CountDownTimer(60000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                tvTry.isEnabled = false
                tvTry.text = String.format(
                    string(com.ralrofen.common.R.string.dialog_phone_number_try_format),
                    "${millisUntilFinished / 1000}s"
                )
                tvTryPhoneCall.invisible()
            }

            override fun onFinish() {
                tvTry.isEnabled = true
                // An empty string fills the format's placeholder, so no seconds value appears.
                tvTry.text = String.format(string(com.ralrofen.common.R.string.dialog_try_resend), "")
                tvTryPhoneCall.visible()
            }

        }
        // Each tap on the code area flips the picker list between shown and hidden.
        findViewById<View>(R.id.vCode).click {
            rvCodeData.apply {
                visibility =
                    if (rvCodeData.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }

        // Tapping the number field closes the picker.
        etPhoneNumber.click {
            rvCodeData.visibility = View.GONE
        }

        // Next turns on from five characters. For example, "1234" disables it, while "12345"
        // enables it and also hides the picker and the error. For shorter text the error is hidden
        // only when the field is fully cleared, so a server message stays visible while the user
        // edits.
        etPhoneNumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if (s.length < 5) {
                        btnNext.isEnabled = false
                        if (s.isEmpty()) {
                            tvError.visible(false)
                        }
                    } else {
                        rvCodeData.visibility = View.GONE
                        btnNext.isEnabled = true
                        tvError.visible(false)

                    }
                    ivPhoneClear.visible(s.isNotEmpty())
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        ivPhoneClear.click {
            etPhoneNumber.text.clear()
        }
        // One button serves both steps and branches on currentStep.
        btnNext.click {
            val color1 = color(com.ralrofen.common.R.color.text_theme)
            if (currentStep == STEP_ONE) {
                // checkPhone runs asynchronously. The step-two title is rebuilt right away with
                // the typed number, whatever the result, but step two only becomes visible after a
                // successful send.
                checkPhone(phoneCountryCode.toString(), etPhoneNumber.text.toString())
                tvTitleTwo.buildSpannableString {
                    addText(
                        string(R.string.label_verify_step_two_tip),
                        true
                    )
                    addText("+", true)
                    // Joins the code and number as typed, so code 44 with "12345" shows
                    // "+4412345".
                    addText(
                        "${phoneCountryCode}${etPhoneNumber.text}\n",
                        false
                    )
                    addText(
                        string(R.string.label_verify_step_change_phone_number),
                        true
                    ) {
                        config(color1, true, false) {
                            clStepOne.visible(true)
                            clStepTwo.visible(false)
                            tvVerifyError.visible(false)
                            currentStep = STEP_ONE
                            // Going back restores Next from the current phone length, using the
                            // same five-character rule as the phone watcher.
                            btnNext.isEnabled = etPhoneNumber.text.length >= 5
                        }
                    }
                }
            } else {
                // Joins the six boxes in order. In step two, Next is turned on only by the box
                // watchers, which need all six boxes to be non-empty.
                val code = "${etVerifyCode1.text}${etVerifyCode2.text}${etVerifyCode3.text}${etVerifyCode4.text}${etVerifyCode5.text}${etVerifyCode6.text}"
                verifyPhoneCode(phoneCountryCode.toString(), etPhoneNumber.text.toString(), code)
            }


        }

        // The first box only moves focus forward, because no box comes before it. Every box
        // watcher re-checks whether all six are filled and sets Next to match.
        etVerifyCode1.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if (s.isNotEmpty()) etVerifyCode2.requestFocus()
                }
                btnNext.isEnabled = checkVerifyCodeFull()
            }

        })
        // 验证码输入框的监听
        etVerifyCode2.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // The middle boxes move focus forward when filled and back when emptied. For example,
            // clearing box 3 puts the cursor in box 2.
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if (s.isNotEmpty()) etVerifyCode3.requestFocus() else etVerifyCode1.requestFocus()
                }
                btnNext.isEnabled = checkVerifyCodeFull()
            }

        })
        etVerifyCode3.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if (s.isNotEmpty()) etVerifyCode4.requestFocus() else etVerifyCode2.requestFocus()
                }
                btnNext.isEnabled = checkVerifyCodeFull()
            }

        })
        etVerifyCode4.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if (s.isNotEmpty()) etVerifyCode5.requestFocus() else etVerifyCode3.requestFocus()
                }
                btnNext.isEnabled = checkVerifyCodeFull()
            }

        })
        etVerifyCode5.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if (s.isNotEmpty()) etVerifyCode6.requestFocus() else etVerifyCode4.requestFocus()
                }
                btnNext.isEnabled = checkVerifyCodeFull()
            }

        })
        etVerifyCode6.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // The last box has no box after it, so it only moves focus back to box 5 when emptied.
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    if (s.isEmpty()) etVerifyCode5.requestFocus()
                }
                btnNext.isEnabled = checkVerifyCodeFull()
            }

        })

        // On key-down, the delete key clears this box's own text and the event is consumed.
        // Clearing a box that had text fires its watcher, which moves focus to the box before it.
        etVerifyCode1.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_DEL && event?.action == KeyEvent.ACTION_DOWN) {
                    etVerifyCode1.setText("")
                    return true
                }
                return false
            }

        })
        etVerifyCode2.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_DEL && event?.action == KeyEvent.ACTION_DOWN) {
                    etVerifyCode2.setText("")
                    return true
                }
                return false
            }

        })
        etVerifyCode3.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_DEL && event?.action == KeyEvent.ACTION_DOWN) {
                    etVerifyCode3.setText("")
                    return true
                }
                return false
            }

        })
        etVerifyCode4.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_DEL && event?.action == KeyEvent.ACTION_DOWN) {
                    etVerifyCode4.setText("")
                    return true
                }
                return false
            }

        })
        etVerifyCode5.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_DEL && event?.action == KeyEvent.ACTION_DOWN) {
                    etVerifyCode5.setText("")
                    return true
                }
                return false
            }

        })
        etVerifyCode6.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_DEL && event?.action == KeyEvent.ACTION_DOWN) {
                    etVerifyCode6.setText("")
                    return true
                }
                return false
            }

        })

        // Resends the code by text message using the default send type. It first clears the boxes
        // and disables Next so the user has to enter the new code.
        tvTry.click {
            btnNext.isEnabled = false
            clearVerifyCode()
            sendPhoneCode(phoneCountryCode.toString(), etPhoneNumber.text.toString())
            etVerifyCode1.requestFocus()
        }

        // Works only in debuggable builds and when the number field holds one fixed string. It
        // then stores 1 under a key ending in the current user id and finishes without calling the
        // verify request. It always returns true, so the long press is consumed.
        btnNext.setOnLongClickListener {
            if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && etPhoneNumber.text.toString() == "62766"
            ) {
                val userId = UserManager.getInstance().user?.userId
                SharedPreferenceUtil.put("needVerifyPhone_debug$userId", 1)
                finish()
            }
            true
        }


    }

    private fun verifyPhoneCode(countryCode: String, phoneNumber: String, verifyCode: String) {
        showLoading()
        // Sends the key from the last successful send along with the joined code.
        ApiService.api.verifyPhoneWithVerifyCode(countryCode, phoneNumber, verifyCode, verifyEntity.key).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {

                UserManager.getInstance().getUser()?.needVerifyPhone = 0
                UserManager.getInstance().saveUser()
                UserManager.getInstance().getUser()?.let {
                    // Goes to profile completion when about, matchAbout and headline are all
                    // empty; otherwise goes to the main tab. If getUser returns null, neither
                    // route runs, but finish is still called after the let block.
                    if (it.about.isEmpty() && it.matchAbout.isEmpty() && it.headline.isEmpty()) {
                        jumpCompInfo()
                    } else {
                        goToMainPage()
                    }
                }
                finish()
            },
                onError = {
                    tvVerifyError.text = it.message
                    tvVerifyError.visible()
                },
                onComplete = {
                    dismissLoading()
                }))

    }

    /**
     * Passes on where the screen was opened from.
     */
    private fun jumpCompInfo() {
        go("/user/CompleteInfo") {
            withBoolean("key_from_register", isFromRegister)
        }
    }

    private fun goToMainPage() {
        // The first lambda finishes this activity, and the second sets transition values 0 and 0.
        go("/main/mainTab", this, {
            finish()
        }, {
            withTransition(0, 0)
        })
    }

    /**
     * Besides returning the result, this hides tvVerifyError once all six boxes are filled, so an
     * earlier failure message disappears as soon as a full code is entered.
     */
    private fun checkVerifyCodeFull(): Boolean {
        val flag = etVerifyCode1.text.isNotEmpty()
                && etVerifyCode2.text.isNotEmpty()
                && etVerifyCode3.text.isNotEmpty()
                && etVerifyCode4.text.isNotEmpty()
                && etVerifyCode5.text.isNotEmpty()
                && etVerifyCode6.text.isNotEmpty()
        if (flag) tvVerifyError.visible(false)
        return flag
    }

    private fun checkPhone(countryCode: String, phoneNumber: String) {
        // isBlank treats a field of only spaces as empty and shows the required-field message,
        // with the hint text in quotes, without calling the server.
        if (phoneNumber.isBlank()) {
            tvError.text = string(
                com.ralrofen.common.R.string.tips_item_is_requested,
                "\"" + string(com.ralrofen.common.R.string.dialog_phone_number_hint) + "\""
            )
            tvError.visible()
            return
        }
        tvError.visible(false)
        // The loading indicator covers both requests. onError dismisses it when the check fails,
        // and after a successful check sendPhoneCode's onComplete dismisses it, which is why
        // onComplete here is empty.
        showLoading()
        ApiService.api.checkPhone(countryCode, phoneNumber)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    onSuccess = {
                        clearVerifyCode()
                        sendPhoneCode(countryCode, phoneNumber)
                    },
                    onError = {
                        tvError.visible()
                        tvError.text = it.message
                        dismissLoading()
                    },
                    onComplete = {
                    })
            )
    }

    /**
     * Starts at STEP_ONE. It becomes STEP_TWO after a successful send and goes back to STEP_ONE
     * through either change-number link.
     */
    private var currentStep = STEP_ONE


    /**
     * sendType defaults to 1, and resendPhoneCodeByCall passes 2. On success it switches layouts,
     * focuses the first box, saves the entity, restarts the countdown and disables Next. Errors go
     * to the step-one tvError and leave the step unchanged.
     */
    private fun sendPhoneCode(countryCode: String, phoneNumber: String, sendType: Int = 1) {
        ApiService.api.getPhoneVerifyCode(countryCode, phoneNumber, sendType)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    onSuccess = {
                        clStepOne.visible(false)
                        clStepTwo.visible(true)
                        etVerifyCode1.requestFocus()
                        verifyEntity = it
                        countDownTimer.start()
                        currentStep = STEP_TWO
                        btnNext.isEnabled = false
                    },
                    onError = {
                        tvError.text = it.message
                        tvError.visible()
                    },
                    onComplete = {
                        dismissLoading()
                    })
            )

    }

    /**
     * Each setText fires that box's watcher, which recomputes Next and may move focus backward, so
     * callers ask for focus on the first box afterwards.
     */
    private fun clearVerifyCode() {
        etVerifyCode1.setText("")
        etVerifyCode2.setText("")
        etVerifyCode3.setText("")
        etVerifyCode4.setText("")
        etVerifyCode5.setText("")
        etVerifyCode6.setText("")
    }

    /**
     * Does the same as the tvTry handler, but shows loading first and asks for the call send type.
     */
    private fun resendPhoneCodeByCall() {
        showLoading()
        clearVerifyCode()
        btnNext.isEnabled = false
        sendPhoneCode(phoneCountryCode.toString(), etPhoneNumber.text.toString(), 2)
        etVerifyCode1.requestFocus()
    }


    /**
     * Binds each row's code and English name, and marks a row selected when its code equals the
     * selected entry's code.
     */
    private inner class PhoneCodeAdapter :
        BaseQuickAdapter<PhoneCodeEntity, BaseViewHolder>(com.ralrofen.common.R.layout.item_phone_code) {
        override fun convert(holder: BaseViewHolder, item: PhoneCodeEntity) {
            holder.setText(R.id.tvCode, item.code.toString())
            holder.setText(com.ralrofen.common.R.id.tvEN, item.en)
            holder.getView<ConstraintLayout>(R.id.clRoot).apply {
                // Rows are compared by code, not by object, so every entry with the same dialing
                // code is highlighted.
                isSelected = item.code == selectPhoneCodeBean.code
            }
        }

    }

    /**
     * Cancelling here stops further ticks from writing to this screen's views.
     */
    override fun onDestroy() {
        countDownTimer.cancel()
        super.onDestroy()
    }

    /**
     * The empty override ignores the back key, so this screen closes through its finish calls.
     */
    override fun onBackPressed() {

    }

    companion object {
        /**
         * The two values currentStep can hold.
         */
        const val STEP_ONE = "STEP_ONE"
        const val STEP_TWO = "STEP_TWO"
    }
}
