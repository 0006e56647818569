/*
 * Edits the account password inside the settings host. Any edit recomputes whether Done is
 * enabled. Done checks the new password locally before sending the current and new passwords to
 * the server; on success it shows a toast and goes back a page.
 */
package com.ralrofen.setting.fragment

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.setting.R
import com.ralrofen.common.R as CommonR

/**
 * Changes the account password (route /setting/setting_change_password). Done is enabled once the
 * three fields are filled; the new password needs MIN_LENGTH characters and must be typed twice
 * alike.
 */
class ChangePasswordFragment : BaseSettingFragment() {
    private val etCurrentPassword by bind<EditText>(R.id.current_password)
    private val etNewPassword by bind<EditText>(R.id.new_password)
    private val etConfirmPassword by bind<EditText>(R.id.confirm_password)
    private val tvConfirmPasswordTips by bind<TextView>(R.id.confirm_password_tips)

    override val layoutResId get() = R.layout.frg_setting_change_password

    override fun getTitle() = string(CommonR.string.setting_title_change_password)

    override fun getDone() = string(CommonR.string.label_save)

    override fun initView(root: View) {
        listOf(etCurrentPassword, etNewPassword, etConfirmPassword).forEach { editText ->
            editText.doAfterTextChanged {
                // Any character counts here, spaces included, and the passwords are never trimmed.
                settingViewModel.doneEnabled.value = etCurrentPassword.text.isNotEmpty() &&
                        etNewPassword.text.isNotEmpty() && etConfirmPassword.text.isNotEmpty()
            }
        }
    }

    override fun clickBarDone() {
        val newPassword = etNewPassword.text.toString()
        tvConfirmPasswordTips.gone()
        // Length is checked before the match, and both errors share one tips view. For example,
        // "abc12" (5 characters) shows the minimum-length message even if the confirmation
        // differs.
        val error = when {
            newPassword.length < MIN_LENGTH -> string(R.string.str_characters_minimum, MIN_LENGTH)
            newPassword != etConfirmPassword.text.toString() -> string(CommonR.string.setting_password_not_match)
            else -> null
        }
        if (error != null) {
            tvConfirmPasswordTips.text = error
            tvConfirmPasswordTips.visible()
            return
        }
        // Only the server checks the current password. A wrong one comes back through onError as a
        // toast, and the fields keep their text.
        ApiService.api.changePassword(etCurrentPassword.text.toString(), newPassword)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<BooleanEntity>(this, onSuccess = {
                ToastUtils.textToast(CommonR.string.setting_password_changed, toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
                activity?.onBackPressed()
            }, onError = {
                ToastUtils.textToast(it.message)
            }))
    }

    companion object {
        /**
         * Minimum length of the new password; it is also put into the error text.
         */
        const val MIN_LENGTH = 6
    }
}
