/*
 * Gates a chained action on the current user's verification status: isValid passes users who are
 * approved and verified, or gold, and doAction shows a verification or pending-profile dialog and
 * stops the chain whenever a context is available.
 */
package com.ralrofen.common.action

import android.content.Context
import com.ralrofen.common.dialog.ProfilePendingDialog
import com.ralrofen.common.dialog.VerifyFactorDialog
import com.ralrofen.common.helper.VerifyUserHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.libs.action.ChainCallback
import com.ralrofen.libs.action.Factor

/**
 * 需要验证的，检查是否已通过并且弹窗提示跳转到设置写跳转
 * */
class VerifyFactor(
    val context: Context?,
    val title: String = "",
    val content: String = "",
) : Factor {
    /**
     * Because && binds tighter than ||, a gold user passes even when not approved or verified.
     */
    override fun isValid(): Boolean =
            UserManager.instance.user!!.accountApproved() && UserManager.instance.user!!.isVerified() || UserManager.instance.user!!.isGold()

    override fun doAction(callback: ChainCallback?) {
        if (context == null) {
            callback?.onContinue()
            return
        }
        val createAt = UserManager.instance.user!!.created
        // Approved users with no pending verification photo get the dialog that leads into
        // verification; all others get the pending-profile dialog.
        if ((UserManager.instance.user == null || UserManager.instance.user!!.accountApproved()) && (UserManager.instance.user == null || !UserManager.instance.user!!.isVerifyPhotoPending())) {
            VerifyFactorDialog(context, title, this.content) {
                if (UserManager.instance.user!!.isVerifyPhotoPending()) {
                    go("/user/verifications")
                } else {
                    VerifyUserHelper.instance.goVerify()
                }
            }.show()
        } else {
            ProfilePendingDialog(context).show()
        }
        // Reached after either dialog, so the chain never continues past this factor once a dialog
        // is shown.
        callback?.onInterrupt()
    }
}
