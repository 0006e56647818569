/*
 * Offers a bottom sheet with gallery, camera and cancel options, all wired in the constructor so
 * the dialog is ready before show. The gallery and camera rows run their callback and then
 * dismiss, while cancel only dismisses. Both callbacks default to empty lambdas, so an unset
 * action just closes the dialog.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.ralrofen.common.R
import com.ralrofen.libs.extend.click

/**
 * 选择上传视频类型弹框
 */
class ChooseUploadVideoDialog(
    context: Context,
    private val uploadFromGallery: () -> Unit = {},
    private val uploadFromCamera: () -> Unit = {}
) : Dialog(context, R.style.MoreDialog) {

    init {
        val rootView = View.inflate(context, com.ralrofen.user.R.layout.dialog_choose_upload_video_type, null)
        setContentView(rootView)
        rootView.findViewById<View>(com.ralrofen.user.R.id.tvUploadFromGallery).click {
            uploadFromGallery()
            this@ChooseUploadVideoDialog.dismiss()
        }
        rootView.findViewById<View>(com.ralrofen.user.R.id.tvUploadFromCamera).click {
            uploadFromCamera()
            this@ChooseUploadVideoDialog.dismiss()
        }
        rootView.findViewById<View>(com.ralrofen.user.R.id.tvCancel).click {
            this@ChooseUploadVideoDialog.dismiss()
        }
        // The window gets a fully transparent background, no decor padding, bottom gravity, full
        // width and content height, so only the layout's own shape shows at the screen bottom.
        val window = this@ChooseUploadVideoDialog.window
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
