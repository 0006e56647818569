/*
 * Shows a success notice that closes on an outside touch or on the OK button. Only the OK button
 * calls afterDismiss, after the dialog has been dismissed.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.Button
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.utils.ScreenUtil

class StartBoostSuccessDialog(
    val mContext: Context,
    private val afterDismiss: (() -> Unit)? = null
) : Dialog(mContext, R.style.MoreDialog) {
    private val btOk by bind<Button>(R.id.btOk)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutInflater.from(mContext).inflate(R.layout.dialog_start_boost_success, null, false))
        setCanceledOnTouchOutside(true)
        window?.run {
            // The width is the screen width minus the a7 dimension on each side; for example, 1080
            // with an a7 of 40 gives 1000.
            attributes.width = ScreenUtil.getScreenWidth() - 2 * mContext.dimen(R.dimen.a7)
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        btOk.click {
            dismiss()
            afterDismiss?.invoke()
        }
    }
}
