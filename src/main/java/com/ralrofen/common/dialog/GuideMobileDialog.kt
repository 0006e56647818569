/*
 * Shows a full-screen dialog that points the user to the mobile app. Its tips text has a tappable
 * "contact us" part that routes to the feedback screen, and a button opens a web page in an
 * external viewer. onCreate inflates the layout, stretches the window, then fills in the text and
 * attaches the listeners in that order.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralrofen.common.R
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string

/**
 *  引导用户去手机端操作
 */
class GuideMobileDialog(
    context: Context
) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    /**
     * These views are looked up through the bind delegate and are only read in initData and
     * initListener, which run after setContentView.
     */
    private val ivClose by bind<View>(R.id.ivClose)
    private val tvGoMobile by bind<TextView>(R.id.tvGoMobile)
    private val tvTips by bind<TextView>(R.id.tvTips)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view =
            LayoutInflater.from(context).inflate(R.layout.dialog_go_mobile, null, false)
        setContentView(view)
        // The window's size is set after setContentView so that the dialog fills the screen.
        window?.apply {
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        initData()
        initListener()
    }

    private fun initData() {
        val color = context.color(R.color.text_theme)
        tvTips.buildSpannableString {
            addText(R.string.dialog_go_mobile_addition.string, true)
            // Only this second part gets the theme colour and a click handler, which routes to
            // "/setting/feedback".
            addText(R.string.contact_us.string, true) {
                config(color, false, false, 0) {
                    go("/setting/feedback")
                }
            }
        }
    }

    private fun initListener() {
        ivClose.click {
            this@GuideMobileDialog.dismiss()
        }
        tvGoMobile.click {
            val uri = Uri.parse("https://www.app-home.example/")
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = uri
            // The activity is started from the application context rather than an activity, so it
            // needs FLAG_ACTIVITY_NEW_TASK. The dialog stays open afterwards.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            BaseApplication.gContext.startActivity(intent)
        }
    }
}
