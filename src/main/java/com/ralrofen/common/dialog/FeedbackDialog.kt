/*
 * Shows a small feedback prompt. Its close icon only dismisses it, while its button logs an
 * analytics event, routes to the feedback settings screen and then dismisses.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click

class FeedbackDialog(context: Context) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val cancel by bind<ImageView>(R.id.iv_cancel)
    private val button by bind<TextView>(R.id.btn_feedback)

    init {
        // The layout is set in init, so the bound views below can be wired before the dialog is
        // shown.
        setContentView(R.layout.dialog_feedback_tips)
        cancel.click { dismiss() }
        button.keepOriginTextSize(14f)
        button.click {
            AnalysisHelper.logEvent("Profile_Feedback_Popup_Click")
            go("/setting/feedback")
            dismiss()
        }
    }
}
