/*
 * Takes a free-text reason and lets the user either disable or delete the account. Confirm opens a
 * bottom dialog whose two callbacks lead to disableAccount and deleteAccount. Both send the
 * intent's password plus the typed reason and show loading while the request runs on io and
 * returns on main. Both sign the user out on success and toast the error message on failure.
 */
package com.ralrofen.setting.activity

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.setting.R
import com.ralrofen.setting.dialog.DeleteAccountBottomDialog

class DeleteAccountOtherActivity : BaseActivity() {

    private val etContent: EditText by bind(R.id.etContent)
    private val confirm: TextView by bind(R.id.confirm)
    private val goProfile: Button by bind(R.id.btn_to_profile)

    override fun getLayoutId(): Int = R.layout.activity_delete_account_other

    override fun initView() {
        var password = intent.getStringExtra("disable_account_password") ?: ""
        if (password.isEmpty()) {
            password = ""
        }
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(
            com.ralrofen.common.R.string.setting_delete_account.string,
            com.ralrofen.common.R.color.text_theme,
            maxLines = 1
        )
        confirm.click {
            // The text is read at tap time, so the latest edit is sent; an empty field is passed
            // as an empty reason.
            showDialog(etContent.text.toString(), password)
        }

        goProfile.click {
            go("/main/mainTab")
        }
    }

    private fun showDialog(reason: String, password: String) {
        // The first callback disables and the second deletes, so the order of these lambdas
        // decides which dialog action does which.
        DeleteAccountBottomDialog(
            this, {
                disableAccount(reason, password)
            }, {
                deleteAccount(reason, password)
            }
        ).show()
    }

    /**
     * 直接删除
     */
    private fun deleteAccount(reason: String, password: String) {
        ApiService.getApi()
            .deleteAccount(password, reason)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // Signing out on the success callback ends the local session once the request
                // succeeds.
                UserManager.instance.signOut()
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * 禁用
     */
    private fun disableAccount(reason: String, password: String) {
        ApiService.getApi()
            .disableAccount(password, reason)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                UserManager.instance.signOut()
            }, {
                ToastUtils.textToast(it.message)
            }))
    }
}
