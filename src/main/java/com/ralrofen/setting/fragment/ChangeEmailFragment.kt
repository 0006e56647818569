/*
 * Edits the account email inside the settings host. Typing in any of the three fields recomputes
 * whether Done is enabled, and Done runs the local checks before one server request carrying the
 * new email and the password. On success the cached user gets the new email and is saved,
 * ChangeEmailEvent tells other screens, and the host goes back a page.
 */
package com.ralrofen.setting.fragment

import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.event.ChangeEmailEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.setting.R
import com.ralrofen.common.R as CommonR

/**
 * Changes the account email (route /setting/setting_change_email). Done is enabled once all three
 * fields are filled; the new email must be valid, differ from the current one and be typed twice
 * alike. The password confirms the change on the server.
 */
class ChangeEmailFragment : BaseSettingFragment() {
    private val currentEmail by bind<TextView>(R.id.current_email)
    private val etNewEmail by bind<EditText>(R.id.et_new_email)
    private val etConfirmEmail by bind<EditText>(R.id.et_confirm_email)
    private val etPassword by bind<EditText>(R.id.password)
    private val tvInvalidNewEmail by bind<TextView>(R.id.tv_invalid_new_email)
    private val tvInvalidConfirmEmail by bind<TextView>(R.id.tv_invalid_confirm_email)

    override val layoutResId get() = R.layout.frg_setting_change_email

    override fun getTitle() = string(CommonR.string.setting_title_change_email)

    override fun getDone() = string(CommonR.string.label_save)

    override fun initView(root: View) {
        // Shows an empty string when no user is loaded.
        currentEmail.text = UserManager.instance.user?.email.orEmpty()
        listOf(etNewEmail, etConfirmEmail, etPassword).forEach { editText ->
            editText.doAfterTextChanged {
                // Both email fields need text other than whitespace, while any character, a space
                // included, counts for the password.
                settingViewModel.doneEnabled.value = etNewEmail.text.isNotBlank() &&
                        etConfirmEmail.text.isNotBlank() && etPassword.text.isNotEmpty()
            }
        }
    }

    override fun clickBarDone() {
        val newEmail = etNewEmail.text.toString().trim()
        // Old messages are hidden first so that only the errors of this attempt show.
        tvInvalidNewEmail.gone()
        tvInvalidConfirmEmail.gone()
        when {
            !Patterns.EMAIL_ADDRESS.matcher(newEmail).matches() -> {
                tvInvalidNewEmail.text = string(CommonR.string.setting_invalid_email)
                tvInvalidNewEmail.visible()
            }
            newEmail.equals(UserManager.instance.user?.email, true) -> {
                tvInvalidNewEmail.text = string(R.string.tip_check_new_email_same_original)
                tvInvalidNewEmail.visible()
            }
            newEmail != etConfirmEmail.text.toString().trim() -> {
                tvInvalidConfirmEmail.text = string(R.string.email_address_does_not_match)
                tvInvalidConfirmEmail.visible()
            }
            else -> changeEmail(newEmail)
        }
    }

    /**
     * The password is sent as typed, untrimmed. The local user changes only after the server
     * accepts, so a failure leaves the stored email as it was.
     */
    private fun changeEmail(newEmail: String) {
        ApiService.api.changeEmail(newEmail, etPassword.text.toString())
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<BooleanEntity>(this, onSuccess = {
                UserManager.instance.user?.email = newEmail
                UserManager.instance.saveUser()
                EventBusHelper.post(ChangeEmailEvent())
                ToastUtils.textToast(CommonR.string.setting_email_changed, toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
                activity?.onBackPressed()
            }, onError = {
                ToastUtils.textToast(it.message)
            }))
    }
}
