/*
 * Builds a spinner dialog from its layout and keeps the "please wait" view so setShowWait can show
 * or hide it later.
 */
package com.ralrofen.libs.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.ralrofen.libs.R
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper

/** Modal spinner; setShowWait adds a "please wait" line under it. */
class LoadingDialog(context: Context) : Dialog(context) {
    private val waitView: View

    init {
        val view = UIHelper.inflate(context, R.layout.libs_dialog_loading)
        setContentView(view)
        waitView = view.findViewById(R.id.tv_loading_wait)
        // A transparent window background leaves only the layout's own drawing visible.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // With back and outside touches ignored, the dialog closes only when the caller dismisses
        // it.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    fun setShowWait(showWait: Boolean) = waitView.visible(showWait)
}
