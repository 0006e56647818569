/*
 * Builds a centered verification prompt entirely in init, so the dialog is fully set up as soon as
 * the constructor returns. isShowWink shows the wink button; when it is false, the content text is
 * replaced and content2 is hidden. Every button cancels the dialog before it runs its optional
 * callback, and a null callback just leaves the dismissal.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.utils.ScreenUtil

class WinkVerifyFactorDialog(
    context: Context,
    private val isShowWink: Boolean = false,
    private val verifyClick: (() -> Unit)? = null,
    private val memberClick: (() -> Unit)? = null,
) : Dialog(
    context,
    R.style.MasonAppTheme_Dialog,
) {

    private val cancelBtn by bind<ImageView>(R.id.cancel)

    private val content by bind<TextView>(R.id.content)
    private val content2 by bind<TextView>(R.id.content2)

    private val verifyBtn by bind<Button>(R.id.verifyBtn)
    private val winkBtn by bind<Button>(R.id.winkBtn)

    init {
        setContentView(R.layout.dialog_wink_verify_factor)
        window?.apply {
            setGravity(Gravity.CENTER)
            // Window width is ScreenUtil's screen width minus 32, that is 16 off each side, in
            // whatever unit that call returns.
            attributes.width = (ScreenUtil.getScreenWidth() - 16 * 2).toInt()
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        }

        initWinkBtn()
        initWinkContent()

        cancelBtn.click {
            cancel()
        }

        verifyBtn.click {
            cancel()
            verifyClick?.invoke()
        }

        winkBtn.click {
            cancel()
            memberClick?.invoke()
        }
    }

    private fun initWinkBtn() {
        winkBtn.visible(isShowWink)
    }

    private fun initWinkContent() {
        // With isShowWink true, both text views keep the text set in the layout.
        if (!isShowWink) {
            content.text = R.string.content_wink_tip_verify.string()
            content2.gone()
        }
    }
}
