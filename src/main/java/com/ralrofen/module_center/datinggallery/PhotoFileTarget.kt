package com.ralrofen.module_center.datinggallery

import android.app.Dialog
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.copyToAlbum
import java.io.File

/**
 * Saves the gallery photo, fetched as a file, to the album of the app, and tells the user so.
 */
class PhotoFileTarget(private val dialog: Dialog) : CustomTarget<File>() {
    override fun onResourceReady(resource: File, transition: Transition<in File>?) {
        resource.copyToAlbum(dialog.context, "${resource.name}.jpg", string(com.ralrofen.common.R.string.app_name))
        ToastUtils.textToast(string(com.ralrofen.common.R.string.label_picture_saved_album), toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
    }

    override fun onLoadCleared(placeholder: Drawable?) {}
}
