package com.ralrofen.common.action

import android.content.Context
import com.ralrofen.common.R
import com.ralrofen.libs.action.DelayAction
import com.ralrofen.libs.extend.boolean

/**
 * Runs [action] once the user passes [VerifyFactor]; otherwise its dialog ([title], [content])
 * asks them to verify. With [checkSwitch] the gate applies only where must_verify_action is on.
 */
fun needVerify(context: Context?, title: String? = null, content: String? = null, checkSwitch: Boolean = true,
               action: () -> Unit) {
    if (checkSwitch && !R.bool.must_verify_action.boolean()) {
        action()
        return
    }
    DelayAction.getInstance().addFactor(VerifyFactor(context, title ?: "", content ?: "")).setAction(action).execute()
}

/** [needVerify] for a view's or page's context, as the list rows call it. */
fun Context?.needVerify(confirm: () -> Unit) = needVerify(this, action = confirm)
