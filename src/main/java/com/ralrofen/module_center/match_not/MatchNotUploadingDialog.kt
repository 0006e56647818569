/*
 * Shows the uploading layout in a dialog with the loading style; it cannot be cancelled, so back
 * presses and taps outside leave it open.
 */
package com.ralrofen.module_center.match_not

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import com.ralrofen.libs.R

class MatchNotUploadingDialog(context: Context) : Dialog(context, R.style.LoadingDialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.ralrofen.module_center.R.layout.layout_match_not_uploading)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }
}
