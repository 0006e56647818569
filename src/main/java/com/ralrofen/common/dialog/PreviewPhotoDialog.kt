/*
 * Full-screen dialog that shows one image in a zoomable PhotoView on a black background, built in
 * code with no layout file. The image comes from either a Bitmap or a drawable resource id. A tap
 * on the photo dismisses the dialog.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import com.github.chrisbanes.photoview.PhotoView
import com.ralrofen.libs.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.Flog

class PreviewPhotoDialog(
    private val mContext: Context,
    private val bitmap: Bitmap? = null,
    private val resId: Int? = null,
) :
    Dialog(mContext, R.style.fullscreen_dialog_BlackBg) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(initView())
        Flog.d("onCreate==${this@PreviewPhotoDialog.javaClass.name}")
    }

    fun initView(): PhotoView {
        val photoView = PhotoView(mContext)
        // The view fills the dialog in both directions, so the black background covers the whole
        // screen.
        photoView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        photoView.setBackgroundColor(Color.BLACK)
        bitmap?.let {
            photoView.setImageBitmap(it)
        }
        // The resource is applied after the bitmap, so it wins when both are given. If neither is
        // given, only the black view shows.
        resId?.let {
            photoView.setImageResource(it)
        }
        photoView.click {
            this.dismiss()
        }
        return photoView
    }
}
