/*
 * Lets the user sign in with a phone number, either by requesting a verification code or by
 * entering a password. A searchable country-code list writes the user's choice into
 * phoneCountryCode and selectPhoneCodeBean; the label, the request calls and the adapter's row
 * highlight all read those two fields. The Next button and the keyboard Done action both go
 * through checkPhone, which validates the number, shows loading and branches on loginType. A
 * successful code request publishes its results to the activity-scoped view model, and a
 * successful password login stores the user and navigates away.
 */
package com.ralrofen.sign.fragment

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.PhoneCodeEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.LockPatternUtils
import com.ralrofen.common.util.PhoneCodeUtils
import com.ralrofen.common.widget.ShadowLayout
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean__2
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.otherwise
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.extend.yes
import com.ralrofen.libs.utils.Flog
import com.ralrofen.sign.R
import com.ralrofen.sign.viewmodel.LoginWithPhoneViewModel
import java.util.Locale

class LoginPhoneFragment : BaseRegisterFragment() {

    private val tvCode: TextView by bind(R.id.tv_code)
    private val vCountryCode: View by bind(R.id.v_country_code)
    private val etPhoneNum: EditText by bind(R.id.et_phone_num)
    private val tvErrorTip: TextView by bind(R.id.tv_error_tip)
    private val tvPasswordLogin: TextView by bind(R.id.tv_password_login)
    private val btNext: Button by bind(R.id.next)

    private val rvCodeData: RecyclerView by bind(R.id.rv_code_data)
    private val rvCodeList: ShadowLayout by bind(R.id.rv_code_list)
    private val search: EditText by bind(R.id.search)
    private val underLine: View by bind(R.id.under_line)
    private val ivPhoneClear: ImageView by bind(R.id.iv_phone_clear)

    private val tvLabelPwd: TextView by bind(R.id.tv_password)
    private val etPassword: EditText by bind(R.id.et_password)
    private val ivPwdSee: ImageView by bind(R.id.iv_see)
    private val ivPwdClear: ImageView by bind(R.id.password_clear)
    private val tvVerifyCodeLogin: TextView by bind(R.id.tv_code_login)

    /**
     * Zero means no country code has been chosen on this fragment instance yet; initCodeList
     * treats any nonzero value as a kept choice and does not reset it when the view is rebuilt.
     */
    private var phoneCountryCode = 0
    /**
     * Read by PhoneCodeAdapter.convert to highlight the selected row, so it must be assigned
     * before the adapter binds any rows; initCodeList assigns it before calling setList.
     */
    private lateinit var selectPhoneCodeBean: PhoneCodeEntity
    private val phoneCodeAdapter =
        PhoneCodeAdapter()

    // 1-验证码 2-密码
    private val loginWithCode = 1
    private val loginWithPassword = 2

    /**
     * load phone code data
     */
    private val phoneCodeBeans = ArrayList<PhoneCodeEntity>()

    /**
     * search result data
     */
    private val searchResultBeans = ArrayList<PhoneCodeEntity>()
    override val layoutResId: Int get() {
        return R.layout.frg_login_phone
    }

    /**
     * Scoped to the hosting activity, so the values sendPhoneCode writes are visible to the
     * activity's other fragments that use the same view model.
     */
    private val loginWithPhoneViewModel: LoginWithPhoneViewModel by activityViewModels()
    /**
     * initCodeList runs first so selectPhoneCodeBean is set before the adapter binds rows and
     * before any listener can read it.
     */
    override fun initView(root: View) {
        //init code data
        initCodeList()
        addViewListener()
    }

    private fun addViewListener() {
        vCountryCode.click {
            // Toggles the list. On opening, the search box is cleared and the full list is shown
            // again, so an earlier filter does not persist.
            rvCodeList.visibility = if (rvCodeList.isVisible) View.GONE else View.VISIBLE
            if (rvCodeList.isVisible) {
                search.text.clear()
                phoneCodeAdapter.setList(phoneCodeBeans)
            }
        }
        etPhoneNum.click {
            rvCodeList.visibility = View.GONE
        }
        etPhoneNum.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Fewer than 5 characters disables Next; for example, "1234" stays disabled and
            // "12345" enables it. Reaching 5 characters also hides the code list and the error
            // tip, and the clear icon shows for any non-empty text.
            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    if (it.length < 5) {
                        btNext.isEnabled = false
                    } else {
                        rvCodeList.visibility = View.GONE
                        btNext.isEnabled = true
                        tvErrorTip.visible(false)
                    }
                    ivPhoneClear.visible(s.isNotEmpty())
                }
            }
        })
        // Only code mode sends a request from the Done key; in password mode the user must press
        // Next. Returning false leaves the action unconsumed.
        etPhoneNum.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hiddenInputMethod()
                if (loginType == loginWithCode) {
                    checkPhone(phoneCountryCode.toString(), etPhoneNum.text.toString())
                }
            }
            false
        }
        // Only loginType changes here; changeLoginStatus then updates the visible controls to
        // match it.
        tvPasswordLogin.click {
            loginType = loginWithPassword
            changeLoginStatus()
        }
        tvVerifyCodeLogin.click {
            loginType = loginWithCode
            changeLoginStatus()
        }
        // Next runs checkPhone in either mode. The phone-number watcher keeps the button disabled
        // until the number has at least 5 characters.
        btNext.click {
            Flog.e("next click:$phoneCountryCode")
            checkPhone(phoneCountryCode.toString(), etPhoneNum.text.toString())
        }
        ivPhoneClear.click {
            etPhoneNum.text.clear()
            // Sets the tip text but does not change its visibility.
            tvErrorTip.text = string(com.ralrofen.common.R.string.required)
        }

        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                ivPwdSee.visible(etPassword.text.isNotEmpty())
                ivPwdClear.visible(etPassword.text.isNotEmpty())
            }
        })
        // The selected state tracks whether the password is shown. Selected switches to plain
        // text; unselected switches back to masked. The cursor is then moved to the end of the
        // text.
        ivPwdSee.click {
            it.isSelected = !it.isSelected
            it.isSelected.yes {
                etPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }.otherwise {
                etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            val pwd = etPassword.text.toString()
            if (!TextUtils.isEmpty(pwd)) {
                etPassword.setSelection(pwd.length)
            }
        }
        ivPwdClear.click {
            etPassword.text.clear()
        }
    }

    private fun initCodeList() {
        // A nonzero code means this fragment instance already holds a choice, for example when its
        // view is rebuilt, so the locale default must not overwrite it.
        val codeKept = phoneCountryCode != 0
        if (!codeKept) {
            selectPhoneCodeBean = PhoneCodeUtils.getInstance().getLocalePhoneCodeBean()
            phoneCountryCode = selectPhoneCodeBean.code
        }
        // A rebuilt view shows the kept code. Otherwise, once a code request has succeeded, the
        // label shows the code stored in the view model; before that it shows the locale default.
        if (codeKept || loginWithPhoneViewModel.countryCode.value.isNullOrEmpty()) {
            tvCode.text = "+ " + selectPhoneCodeBean.code
        } else {
            tvCode.text = "+ " + loginWithPhoneViewModel.countryCode.value
        }

        // Clearing before adding keeps the list from growing with duplicates each time the view is
        // rebuilt.
        phoneCodeBeans.clear()
        phoneCodeBeans.addAll(PhoneCodeUtils.getInstance().phoneCodeBeans)
        // The click position refers to whichever list the adapter currently shows, and the search
        // text decides which that is. For example, with "uni" typed, position 0 means
        // searchResultBeans[0], not phoneCodeBeans[0].
        phoneCodeAdapter.setOnItemClickListener { _, _, position ->
            selectPhoneCodeBean = if (search.text.isNullOrEmpty()) {
                phoneCodeBeans[position]
            } else {
                searchResultBeans[position]
            }
            rvCodeList.visibility = View.GONE
            tvCode.text = "+ " + selectPhoneCodeBean.code
            phoneCountryCode = selectPhoneCodeBean.code
        }
        phoneCodeAdapter.setList(phoneCodeBeans)
        rvCodeData.layoutManager = LinearLayoutManager(context)
        rvCodeData.adapter = phoneCodeAdapter
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Matches are case-insensitive substrings of the English name, so "UNI" and "uni" keep
            // the same entries. Empty text restores the full list.
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotEmpty()) {
                    searchResultBeans.clear()
                    phoneCodeBeans.forEach { entity ->
                        if (entity.en.lowercase().contains(s.toString().lowercase(Locale.ROOT))) {
                            searchResultBeans.add(entity)
                        }
                    }
                    if (searchResultBeans.isEmpty()) {
                        underLine.gone()
                    } else {
                        underLine.gone()
                    }
                    phoneCodeAdapter.setList(searchResultBeans)
                } else {
                    if (phoneCodeBeans.isEmpty()) {
                        underLine.gone()
                    } else {
                        underLine.gone()
                    }
                    phoneCodeAdapter.setList(phoneCodeBeans)
                }
            }
        })
    }

    // 1-验证码 2-密码
    private var loginType = loginWithCode

    /**
     * A blank number shows a "required" tip built from the quoted phone-number hint and returns
     * before loading is shown or any request is sent. Otherwise loading is shown, and each request
     * passes dismissLoading as its onComplete.
     */
    private fun checkPhone(countryCode: String, phoneNumber: String) {

        if (phoneNumber.isBlank()) {
            tvErrorTip.text = string(
                com.ralrofen.common.R.string.tips_item_is_requested,
                "\"${string(com.ralrofen.common.R.string.dialog_phone_number_hint)}\""
            )
            tvErrorTip.visible()
            return
        }
        tvErrorTip.visible(false)
        showLoading()
        if (loginType == loginWithCode) {
            sendPhoneCode(countryCode, phoneNumber)
        } else {
            passwordLogin(countryCode, phoneNumber)
        }
    }


    /**
     * On success, the number field is cleared and the number, country code, returned key and step
     * 2 are written to the shared view model. On error, the server message goes into the error
     * tip.
     */
    private fun sendPhoneCode(countryCode: String, phoneNumber: String) {
        ApiService.getApi().getPhoneCodeNoLogin(countryCode, phoneNumber).compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    onSuccess = {
                        etPhoneNum.setText("")
                        loginWithPhoneViewModel.phoneNumber.value = phoneNumber
                        loginWithPhoneViewModel.countryCode.value = countryCode
                        loginWithPhoneViewModel.verifyStep.value = 2
                        loginWithPhoneViewModel.verifyKey.value = it.key
                    }, onError = {
                        tvErrorTip.text = it.message
                        tvErrorTip.visible()
                    }, onComplete = {
                        dismissLoading()
                    }
                )
            )
    }

    /**
     * The password is read from the field when the call is made. On success, the login event is
     * logged and the user is stored. The next screen then depends on the pattern-lock resource
     * flag and on whether a pattern is already saved.
     */
    private fun passwordLogin(countryCode: String, phoneNumber: String) {
        ApiService.getApi().phoneSignIn(countryCode, phoneNumber, etPassword.text.toString()).compose(
            RxUtil.ioMain()
        ).subscribe(
            HttpResultSubscriber(
                onSuccess = { user ->
                    AnalysisHelper.logEvent(
                        "Login_Successful",
                        mapOf("from" to "phone")
                    )
                    UserManager.getInstance().user = user
                    if (boolean__2(com.ralrofen.common.R.bool.app_has_pattern_lock)) {
                        val mLockPatternUtils = LockPatternUtils(context)
                        if (!mLockPatternUtils.savedPatternExists()) {
                            // With the pattern-lock flag on and no saved pattern, the activity
                            // stack is cleared, the lock-pattern guide route is opened and this
                            // activity is finished instead of going to the main page.
                            ActivityStackManager.getInstance().clearTask(requireActivity() as BaseActivity)
                            go(
                                "/setting/lock_pattern_guide",
                            )
                            requireActivity().finish()
                        } else {
                            goToMainPage()
                        }
                    } else {
                        goToMainPage()
                    }
                }, onError = {
                    tvErrorTip.text = it.message
                    tvErrorTip.visible()
                }, onComplete = {
                    dismissLoading()
                }
            )
        )
    }


    /**
     * Inner class, so convert can read the fragment's selectPhoneCodeBean. Rows show "+" directly
     * before the code, while the label elsewhere uses "+ ".
     */
    private inner class PhoneCodeAdapter :
        BaseQuickAdapter<PhoneCodeEntity, BaseViewHolder>(com.ralrofen.common.R.layout.item_phone_code) {
        override fun convert(holder: BaseViewHolder, item: PhoneCodeEntity) {
            holder.setText(
                R.id.tvCode,
                "+" + item.code
            )
            holder.setText(
                com.ralrofen.common.R.id.tvEN,
                item.en
            )
            // Highlighting compares codes only, so every entry sharing the selected entry's code
            // is highlighted.
            holder.getView<ConstraintLayout>(R.id.clRoot).isSelected = item.code == selectPhoneCodeBean.code
        }
    }

    /**
     * In code mode, only the password-login link shows. In password mode, the label, the field and
     * the code-login link show, and the eye and clear icons appear only when the field has text.
     */
    private fun changeLoginStatus() {
        val isCode = loginType == loginWithCode
        tvPasswordLogin.visible(isCode)
        tvLabelPwd.visible(!isCode)
        etPassword.visible(!isCode)
        ivPwdSee.visible(!isCode && etPassword.text.isNotEmpty())
        ivPwdClear.visible(!isCode && etPassword.text.isNotEmpty())
        tvVerifyCodeLogin.visible(!isCode)
    }

    /**
     * The host activity is finished only in the route's success callback, and the route is opened
     * with transition arguments 0, 0.
     */
    private fun goToMainPage() {
        go("/main/mainTab", context, success = {
            requireActivity().finish()
        }) {
            withTransition(
                0, 0
            )
        }
    }
}
