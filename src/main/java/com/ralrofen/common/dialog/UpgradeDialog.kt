/*
 * Shows the given content with two ways out: close only dismisses, while the upgrade button
 * dismisses and then calls goUpgrade with from, which defaults to an empty string.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click

/**
 * Says why an upgrade is needed; the button opens the payment screen with `from` as its source.
 */
class UpgradeDialog(
    context: Context,
    private val content: String,
    private val from: String = "",
) : Dialog(context, R.style.MasonAppTheme_Dialog) {
    private val ivClose by bind<ImageView>(R.id.iv_close)
    private val tvContent by bind<TextView>(R.id.content)
    private val btnUpgrade by bind<Button>(R.id.btn_upgrade)

    init {
        setContentView(R.layout.dialog_upgrade)
        tvContent.text = content
        ivClose.click { dismiss() }
        // The dialog is dismissed before goUpgrade runs, so it is closed whatever goUpgrade does
        // next.
        btnUpgrade.click {
            dismiss()
            goUpgrade(from = from)
        }
    }
}
