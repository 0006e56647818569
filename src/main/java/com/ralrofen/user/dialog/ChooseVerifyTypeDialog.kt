/*
 * Presents two ID-verification choices, photo and video, as a bottom sheet built in the
 * constructor; each button runs its callback and then dismisses the dialog.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.ralrofen.libs.extend.click
import com.ralrofen.user.R

class ChooseVerifyTypeDialog(
    context: Context,
    private val verifyIdByPhoto: () -> Unit = {},
    private val verifyIdByVideo: () -> Unit = {}
) : Dialog(context) {

    init {
        val rootView = View.inflate(context, R.layout.dialog_choose_verify_type, null)
        setContentView(rootView)
        rootView.findViewById<View>(R.id.btnVerifyVideo).click {
            verifyIdByVideo()
            this@ChooseVerifyTypeDialog.dismiss()
        }
        rootView.findViewById<View>(R.id.btnVerifyId).click {
            verifyIdByPhoto()
            this@ChooseVerifyTypeDialog.dismiss()
        }
        // Transparent background, zero decor padding, bottom gravity, match-parent width and
        // wrap-content height pin the sheet to the screen bottom under the default dialog theme.
        val window = this@ChooseVerifyTypeDialog.window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable().apply {
                this.alpha = 0
            })
            window.decorView.setPadding(0, 0, 0, 0)
            window.setGravity(Gravity.BOTTOM)
            window.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            window.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

}
