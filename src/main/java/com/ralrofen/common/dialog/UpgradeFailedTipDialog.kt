/*
 * Builds a fixed-width dialog with three text actions. tvGo opens a fixed web address in an
 * external viewer and leaves the dialog open. tvCancel only dismisses the dialog. tvContactUs,
 * drawn underlined, routes to the feedback screen. All setup happens in init, so the dialog is
 * ready as soon as it is constructed.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper

class UpgradeFailedTipDialog(context: Context) : Dialog(context) {

    private val tvContactUs by bind<TextView>(R.id.tvContactUs)
    private val tvGo by bind<TextView>(R.id.tvGo)
    private val tvCancel by bind<TextView>(R.id.tvCancel)

    init {
        setContentView(UIHelper.inflate(context, R.layout.dialog_upgrade_failed_tip))
        window?.run {
            // Leaves a 10dp margin on each side. For example, on a 1080px-wide screen at 3x
            // density the width is 1080 - 30 * 2 = 1020px.
            attributes.width = ScreenUtil.screenWidth - 10.dp2Px(context) * 2
            attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // Assigning flags replaces every existing paint flag with underline alone, so
        // anti-aliasing is switched back on in the next line.
        tvContactUs.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        tvContactUs.paint.isAntiAlias = true
        tvGo.click {
            val intent = Intent()
            intent.setAction("android.intent.action.VIEW")
            intent.data =
                Uri.parse("https://www.app.example/")
            // The activity is started from the application context rather than an Activity, and
            // Android requires FLAG_ACTIVITY_NEW_TASK for that.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            BaseApplication.gContext.startActivity(intent)
        }
        tvCancel.click {
            dismiss()
        }

        tvContactUs.click {
            go("/setting/feedback")
        }
    }
}
