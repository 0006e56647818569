/*
 * Shows a centered, full-width dialog with one boost button that closes the dialog and then runs
 * the optional boostMe callback.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click

class ContactBoostDialog(context: Context,
                         private val boostMe: (()->Unit)? = null,
                         canceledOutSide: Boolean = true)
    : Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val yesButton by bind<Button>(R.id.btn_boost)

    init {
        setContentView(R.layout.dialog_contact_boost)

        // Dismisses before invoking boostMe, so the callback runs after this dialog has begun
        // closing.
        yesButton.click {
            dismiss()
            boostMe?.invoke()
        }

        // A single flag decides both outside-touch and back-key cancelling, so they are either
        // both allowed or both blocked.
        setCanceledOnTouchOutside(canceledOutSide)
        setCancelable(canceledOutSide)
        window?.run {
            setGravity(Gravity.CENTER)
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
    }
}
