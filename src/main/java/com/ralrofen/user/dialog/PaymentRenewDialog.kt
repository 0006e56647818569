/*
 * Shows a centred renewal prompt whose message depends on the signed-in user's remaining days. It
 * has a renew action that runs the caller's callback and a "not now" action that only closes. All
 * setup runs in init, in this order: inflate the layout, size the window, then bind the text and
 * click handlers.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.user.R

class PaymentRenewDialog(context: Context, onRenewBtnClick: () -> Unit) : Dialog(context, com.ralrofen.common.R.style.MasonAppTheme_Dialog) {

    private val tvContent by bind<TextView>(R.id.tvContent)
    private val tvRestore by bind<TextView>(R.id.tvRestore)
    private val tvNotNow by bind<TextView>(R.id.tvNotNow)

    /**
     * setContentView runs first so that the views read below already exist in the dialog's view
     * hierarchy.
     */
    init {
        setContentView(R.layout.dialog_payment_renew)
        initWindow()
        // A missing user counts as 0 days. So 0, 1 or a negative value all show the one-day text,
        // while 5 fills the formatted text with "5".
        val remainingDay = UserManager.instance.user?.remainingDay ?: 0
        if (remainingDay <= 1) {
            tvContent.text = string(R.string.label_dialog_renew_content_one_day)
        } else {
            tvContent.text = string(R.string.label_dialog_renew_content, remainingDay.toString())
        }

        // The caller's callback runs before the dialog is dismissed.
        tvRestore.click {
            onRenewBtnClick()
            dismiss()
        }

        tvNotNow.click {
            dismiss()
        }

    }

    private fun initWindow() {
        window?.let {
            // Makes the window background fully transparent and removes decor padding, so only the
            // layout's own shape shows and the 90% width applies to it directly.
            it.setBackgroundDrawable(ColorDrawable().apply { alpha = 0 })
            it.decorView.setPadding(0, 0, 0, 0)
            it.setGravity(Gravity.CENTER)
            // For example, a 1080 px wide screen gives a 972 px wide dialog.
            it.attributes.width = (ScreenUtil.getScreenWidth() * 0.9).toInt()
            it.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
    }
}
