/*
 * Lets a signed-in user disable their account with a password that an earlier screen passes in
 * under the extra disable_account_password. initView sets up the toolbar, a title that adapts to
 * the user's font scale, and two actions. The confirm action calls disableAccount with that
 * password, and the delete link opens the delete-account route with the same extra. The tip text
 * in tips4 is built from two string resources, the second styled with the theme color.
 */
package com.ralrofen.setting.activity

import android.widget.TextView
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.R as LibsR
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.setting.R

/**
 * @description : 停用账号
 */
class DisableAccountActivity : BaseActivity() {

    private val confirm: TextView by bind(R.id.confirm)
    private val subTitle: TextView by bind(R.id.tv_disable_sub_title)
    private val deleteAccount: TextView by bind(R.id.tvDeleteAccount)
    private val tips4: TextView by bind(R.id.tv_disable_tip4)

    override fun getLayoutId(): Int {
        return R.layout.activity_disable_account
    }

    override fun initView() {
        // A missing extra becomes an empty string, so disableAccount always receives a non-null
        // password.
        val password = intent.getStringExtra("disable_account_password") ?: ""

        toolbar.left(CommonR.drawable.icon_back).click {
            finish()
        }

        // Above a font scale of 1 the title is shown by making the layout's subtitle view visible.
        // Otherwise it is set in the toolbar center, wrapping to at most two lines at 16sp.
        if (UserManager.getInstance().getUserSetFontScale() > 1f) {
            subTitle.visible()
        } else {
            toolbar.center(
                string(CommonR.string.setting_disable_account),
                CommonR.color.text_theme,
                maxLines = 2,
                textSize = 16f
            )
        }

        confirm.click {
            disableAccount(password)
        }

        deleteAccount.click {
            // The extra is read again from the intent rather than using the defaulted password, so
            // the delete screen gets null when none was passed.
            go("/setting/delete_account") {
                withString(
                    "disable_account_password",
                    intent.getStringExtra("disable_account_password")
                )
            }
        }

        // Both tip strings are appended in order into one spannable text, and only the second gets
        // the theme color through config.
        tips4.buildSpannableString {
            addText(string(CommonR.string.setting_disable_account_tip_4), true)
            addText(string(CommonR.string.setting_disable_account_tip_5), true) {
                config(color(LibsR.color.text_theme), false, true)
            }
        }
    }

    private fun disableAccount(password: String) {
        // The reason is always sent empty. A successful disable signs the user out, and a
        // failure only shows the server message.
        ApiService.getApi().disableAccount(password = password, reason = "")
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    owner = this,
                    onSuccess = {
                        UserManager.getInstance().signOut()
                    },
                    onError = {
                        ToastUtils.textToast(it.message)
                    }
                )
            )
    }
}
