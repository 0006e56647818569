/*
 * Final confirmation step of account removal. It reads the password, the reason and a rate-us flag
 * from the launching intent, optionally shows the rate-us dialog, then sends the delete request
 * from either of two buttons. Success signs the user out; failure shows the server's error message
 * as a toast.
 */
package com.ralrofen.setting.activity

import android.view.View

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.setting.R

class DeleteAccountConfirmActivity : BaseActivity() {
    private var deleteReason: String = ""

    /**
     * Set in initView before any listener exists; a missing extra becomes an empty string, so
     * clicks never read it uninitialised.
     */
    private lateinit var password: String

    private var showRateUs = false

    override fun getLayoutId() = R.layout.activity_delete_account_confirm

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back)?.click { finish() }
        toolbar.center(
            string(com.ralrofen.common.R.string.setting_disable_delete),
            com.ralrofen.common.R.color.text_theme,
            maxLines = 1
        )
        password = intent.getStringExtra("disable_account_password") ?: ""
        deleteReason = intent.getStringExtra("delete_account_reason") ?: ""
        showRateUs = intent.getBooleanExtra("show_rate_us", false)
        if (showRateUs) RateUsDialog(this).show()
        initListener()
    }

    private fun initListener() {
        // Sends 1 to ask for permanent deletion; the confirm button below sends 0.
        findViewById<View>(R.id.tvPermanentlyDelete).click { deleteAccount(deleteReason, password, 1) }
        findViewById<View>(R.id.btnConfirm).click { deleteAccount(deleteReason, password, 0) }//禁用账号
    }

    /**
     * Passes password, reason and the permanently flag in that order. A BooleanEntity result signs
     * the user out without its value being checked. An ApiException only shows a toast and leaves
     * the screen open for another try.
     */
    private fun deleteAccount(deleteReason: String, password: String, permanently: Int) {
        ApiService.api.deleteAccount(password, deleteReason, permanently)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, { _: BooleanEntity ->
                UserManager.getInstance().signOut()
            }, { error: ApiException ->
                ToastUtils.textToast(error.message)
            }))
    }
}
