/*
 * Full-screen black dialog that shows a certificate image inflated from dialog_preview_photo.
 * Tapping anywhere on the view closes it. When isProduct is false, the image is replaced with the
 * marketing certificate drawable before the view becomes the content.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.ralrofen.libs.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper

/**
 * 预览证书
 */
class PreviewCertificateDialog(
    private val mContext: Context,
    private val isProduct: Boolean = true,
    private val onClick: () -> Unit = {}
) :
    Dialog(mContext, R.style.fullscreen_dialog_BlackBg) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(initView())
        Flog.d("onCreate==${this@PreviewCertificateDialog.javaClass.name}")
    }

    fun initView(): View {
        // The !! throws a NullPointerException if UIHelper.inflate returns null.
        val photoView = UIHelper.inflate(mContext, com.ralrofen.common.R.layout.dialog_preview_photo)!!
        photoView.click {
            this.dismiss()
        }

        if (!isProduct) return changToMarketing(photoView)
        return photoView
    }


    // Changes the iv_certificate image on the already inflated view and returns that same view, so
    // the dismiss click set earlier stays attached.
    private fun changToMarketing(photoView: View): View {
        photoView.findViewById<ImageView>(com.ralrofen.common.R.id.iv_certificate)
            .setImageResource(com.ralrofen.common.R.drawable.preview_marketing_certificate)
        return photoView
    }
}
