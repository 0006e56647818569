/*
 * Asks the user to verify through a cancel button and a verify button. Both buttons cancel the
 * dialog, and verify then invokes verifyClick if one was given.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click

class VerifyFactorOldDialog (
    context: Context,
    private val verifyClick: (()->Unit)? = null,
) : Dialog(context, R.style.MasonAppTheme_Dialog){
    private val cancelBtn by bind<TextView>(R.id.tv_cancel)
    private val verifyBtn by bind<Button>(R.id.verifyBtn)
    init {
        setContentView(R.layout.dialog_old_verify_factor)
        cancelBtn.click {
            cancel()
        }
        verifyBtn.click {
            // Cancel runs before the callback, so the dialog is already closing when the callback
            // fires.
            cancel()
            verifyClick?.invoke()
        }
    }
}
