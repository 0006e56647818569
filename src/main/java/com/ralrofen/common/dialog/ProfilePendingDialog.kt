/*
 * Dialog with a close icon and an upgrade button. Upgrade navigates through goUpgrade, tagged with
 * the "Pending_to_Upgrade_Popup" source, and then dismisses the dialog.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import com.ralrofen.common.R
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click

class ProfilePendingDialog(context: Context) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val ivClose by bind<ImageView>(R.id.iv_close)
    private val btnUpgrade by bind<Button>(R.id.btn_upgrade)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_profile_pending)
        // Runs after setContentView, since the close and upgrade views come from this layout.
        initListener()
    }

    private fun initListener() {
        ivClose.click { dismiss() }
        btnUpgrade.click() {
            // The from string labels where the upgrade flow was started, and it is sent as this
            // fixed value.
            goUpgrade(from = "Pending_to_Upgrade_Popup")
            this.dismiss()
        }
    }
}
