/*
 * A chain step that lets chat room messaging through for approved and verified users, or for gold
 * users. For anyone else, doAction shows a dialog and stops the chain. If the account is
 * unapproved or its photo is pending review, that dialog is a pending notice. Otherwise it is a
 * prompt to get verified.
 */
package com.ralrofen.common.action

import android.content.Context
import com.ralrofen.common.dialog.ChatRoomVerifySendMsgDialog
import com.ralrofen.common.dialog.ProfilePendingDialog
import com.ralrofen.common.helper.VerifyUserHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.libs.action.ChainCallback
import com.ralrofen.libs.action.Factor

class VerifyChatRoomFactor(val context: Context?) : Factor {
    /**
     * && binds before ||, so this reads (approved and verified) or gold. user!! throws when no
     * user is loaded.
     */
    override fun isValid(): Boolean =
        UserManager.getInstance().user!!.accountApproved() && UserManager.getInstance().user!!.isVerified() || UserManager.getInstance().user!!.isGold()

    override fun doAction(callback: ChainCallback?) {
        if (context == null) {
            callback?.onContinue()
            return
        }
        val reDCount = UserManager.getInstance().user!!.created
        if (UserManager.getInstance().user?.accountApproved() == false || UserManager.getInstance().user?.isVerifyPhotoPending() == true) {
            //账号未审核通过或认证照片审核中，提示 pending
            ProfilePendingDialog(context).show()
        } else {
            //引导去做认证
            ChatRoomVerifySendMsgDialog(context) {
                // Pending state is checked again when the dialog's action runs, not when the
                // dialog opened.
                if (UserManager.getInstance().user!!.isVerifyPhotoPending()) {
                    go("/user/verifications")
                } else {
                    VerifyUserHelper.getInstance().goVerify()
                }
            }.show()
        }
        // The chain is interrupted as soon as the dialog is shown, whatever the user later picks.
        callback?.onInterrupt()
    }
}
