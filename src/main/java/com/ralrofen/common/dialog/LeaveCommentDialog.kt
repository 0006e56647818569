/*
 * Shows a centered confirmation dialog. btnSure only closes it, while btnCancel first runs the
 * optional leaveClick callback. The window is transparent and 32dp narrower than the screen.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.WindowManager

import com.ralrofen.common.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.ScreenUtil

class LeaveCommentDialog(
    context: Context,
    private val leaveClick: (() -> Unit)? = null
) : Dialog(context, R.style.MoreDialog) {

    init {
        val view = View.inflate(context, R.layout.dialog_leave_comment, null)
        setContentView(view)
        view.findViewById<View>(R.id.btnSure).click {
            this@LeaveCommentDialog.dismiss()
        }
        view.findViewById<View>(R.id.btnCancel).click {
            // When leaveClick is null, this button only closes the dialog.
            this@LeaveCommentDialog.leaveClick?.invoke()
            this@LeaveCommentDialog.dismiss()
        }

        window?.apply {
            setBackgroundDrawable(ColorDrawable().apply {
                alpha = 0  //透明
            })
            setGravity(Gravity.CENTER)
            // 调节 dialog 宽度
            attributes.width = ScreenUtil.getScreenWidth() - 32.dp2Px()
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
    }
}
