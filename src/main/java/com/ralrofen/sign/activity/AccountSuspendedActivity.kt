package com.ralrofen.sign.activity

import android.widget.Button
import com.ralrofen.common.R
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible

/**
 * Shown when sign-in or sign-up meets a suspended account: the user can verify by selfie (when the
 * server asked for it) or write to support.
 */
class AccountSuspendedActivity : BaseActivity() {
    private val verify: Button by bind(R.id.btnVerify)
    private val contact: Button by bind(R.id.btnContinue)

    override fun getLayoutId(): Int = R.layout.activity_account_suspended

    override fun initView() {
        verify.visible(intent.getBooleanExtra("need_verify", false))
        verify.click {
            go("/user/verifyBySelfie") {
                withString("gesture_pic", intent.getStringExtra("gesture_pic"))
                withString("gesture_vertical_pic", intent.getStringExtra("gesture_vertical_pic"))
                withString("verify_key", intent.getStringExtra("verify_key"))
            }
        }
        contact.click {
            go("/setting/suspend_feedback") {
                withString("your email", intent.getStringExtra("your email"))
                withString("open_from", intent.getStringExtra("open_from"))
            }
        }
    }
}
