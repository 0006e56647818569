/*
 * Shows an optional title, the content text and two buttons. Both buttons call cancel, and only
 * the verify button then runs verifyClick, which may be null.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible

/**
 * Tells the user to verify first: an optional title and content, and a button that closes the
 * dialog and runs verifyClick.
 */
class VerifyFactorDialog(
    context: Context,
    private val title: String = "",
    private val content: String = "",
    private val verifyClick: (() -> Unit)? = null,
) : Dialog(context, R.style.MasonAppTheme_Dialog) {
    private val tvTitle by bind<TextView>(R.id.tv_title)
    private val tvContent by bind<TextView>(R.id.content)
    private val cancelBtn by bind<TextView>(R.id.tv_cancel)
    private val verifyBtn by bind<Button>(R.id.verifyBtn)

    init {
        setContentView(R.layout.dialog_verify_factor)
        tvTitle.text = title
        // An empty title hides its view. Empty content leaves the layout's own text in place
        // instead of blanking it.
        tvTitle.visible(title.isNotEmpty())
        if (content.isNotEmpty()) tvContent.text = content
        cancelBtn.click { cancel() }
        // cancel, unlike dismiss, also fires any cancel listener a caller has set; verifyClick
        // runs after it.
        verifyBtn.click {
            cancel()
            verifyClick?.invoke()
        }
    }
}
