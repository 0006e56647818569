/*
 * Preview of a single photo, with an optional path into verification, all built in init. A
 * positive verifiedAdvance hides the bottom group and shows only OK. Otherwise OK is hidden and
 * cancel and verify remain. onCreate stops outside touches from closing the dialog, so it closes
 * only through its buttons or the back key.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.constraintlayout.widget.Group
import com.bumptech.glide.Priority
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R

class QualitySinglePreviewDialog(context: Context, photoUrl: String, verifiedAdvance: Int = 0, onVerifyClick: () -> Unit) : Dialog(context, com.ralrofen.common.R.style.MasonAppTheme_Dialog) {

    private val ivUserPhoto by bind<ImageView>(R.id.ivUserPhoto)
    private val btnCancel by bind<Button>(R.id.btnCancel)
    private val btnVerify by bind<Button>(R.id.btnVerify)
    private val btnOK by bind<Button>(R.id.btnOK)
    private val bottomGroup by bind<Group>(R.id.bottomGroup)

    init {
        setContentView(R.layout.dialog_quality_single_preview)
        ivUserPhoto.load(
            photoUrl,
            radius = ivUserPhoto.dimen(com.ralrofen.common.R.dimen.size_4dp),
            option = "option_corner",
            priority = Priority.HIGH,
            useCache = false
        )
        // The default of 0 takes the else branch and shows the cancel and verify buttons.
        if (verifiedAdvance > 0) {
            bottomGroup.gone()
            btnOK.visible()
        } else {
            btnOK.gone()
        }
        btnOK.click {
            dismiss()
        }
        btnCancel.click {
            dismiss()
        }
        // The dialog is dismissed before onVerifyClick runs, the opposite order to the renew
        // dialog's callback.
        btnVerify.click {
            dismiss()
            onVerifyClick()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCanceledOnTouchOutside(false)
    }
}
