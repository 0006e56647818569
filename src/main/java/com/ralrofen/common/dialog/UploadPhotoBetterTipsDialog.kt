/*
 * Shows a full-width bottom sheet with a take-photo action and a close icon. Only the take-photo
 * action calls back into the caller. Both actions dismiss the sheet.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.widget.ThemeImageView

class UploadPhotoBetterTipsDialog(
    context: Context, takePhotoClick: () -> Unit, supportMutable: Boolean = false
) : Dialog(
    context, R.style.MoreDialog
) {
    private val takePhoto: TextView by bind(R.id.tvAddPhoto)

    private val cancel: ThemeImageView by bind(R.id.cancel)

    init {
        setContentView(R.layout.dialog_add_photo_better_tips)
        takePhoto.click {
            // The callback runs before dismiss(), so it executes while the sheet is still showing.
            takePhotoClick.invoke()
            dismiss()
        }

        cancel.click {
            dismiss()
        }

        // Window attributes are set after setContentView, which pins the sheet to the bottom edge
        // at full width.
        window?.apply {
            setGravity(Gravity.BOTTOM)
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }
}
