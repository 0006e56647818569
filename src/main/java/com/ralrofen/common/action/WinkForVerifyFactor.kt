/*
 * A chain step that lets a wink through for verified, income-verified or gold users. skipPending
 * also accepts a pending photo or pending income verification. When the check fails, doAction
 * shows WinkVerifyFactorDialog. It is told whether today's stored wink count is below 1. One
 * action leads to verification, and the other runs callwink.
 */
package com.ralrofen.common.action

import android.content.Context
import com.ralrofen.common.dialog.WinkVerifyFactorDialog
import com.ralrofen.common.helper.VerifyUserHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.action.ChainCallback
import com.ralrofen.libs.action.Factor
import com.ralrofen.libs.extend.Otherwise
import com.ralrofen.libs.extend.WithData

class WinkForVerifyFactor(val context: Context?, private val skipPending: Boolean = false,val callwink:(()->Unit)? = null) : Factor {
    override fun isValid(): Boolean {
        // With skipPending, a photo or income verification still under review also passes.
        if (skipPending) {
            return if (UserManager.getInstance().user!!.isVerified() || UserManager.getInstance().user!!.isVerifyPhotoPending() || UserManager.getInstance().user!!.incomeVerifiedOrPending()) true
            else UserManager.getInstance().user!!.isGold()
        }
        return if (UserManager.getInstance().user!!.isVerified() || UserManager.getInstance().user!!.incomeVerified()) true
        else UserManager.getInstance().user!!.isGold()
    }

    override fun doAction(callback: ChainCallback?) {
        // Read before the null check. A missing key yields 0, so the dialog then gets true.
        val wikCount: Int = SharedPreferenceUtil.get("KEY_WINK_COUnT_TODAY", 0)
        if (context == null) {
            callback?.onContinue()
            return
        }
        WinkVerifyFactorDialog(context,
            wikCount < 1,
            {
                // A pending photo routes to the verifications screen, wrapped in WithData. Any
                // other state yields Otherwise.
                val ext = if (UserManager.getInstance().user!!.isVerifyPhotoPending()) {
                    WithData(go("/user/verifications"))
                } else {
                    Otherwise
                }
                // Only the Otherwise branch starts verification. The WithData branch just
                // evaluates the already-run route result.
                when (ext) {
                    is Otherwise -> VerifyUserHelper.getInstance().goVerify()
                    is WithData -> ext.data
                }
            },
            { callwink?.invoke() }
        ).show()
    }
}
