/*
 * Shows a welcome dialog at 90% of the screen width. The "got it" button or a tap outside the
 * dialog closes it.
 */
package com.ralrofen.common.topicroom

import android.app.Dialog
import android.content.Context
import android.view.View
import com.ralrofen.common.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper

class TopicListWelcomeDialog(context: Context) :
    Dialog(context, R.style.MasonAppTheme_Dialog) {
    init {
        val layoutInflater = UIHelper.inflate(context, R.layout.dialog_topic_list_welcome)
        setContentView(layoutInflater)
        val screenWidth = (ScreenUtil.getScreenWidth() * 0.9).toInt()
        window?.attributes?.width = screenWidth
        // Reassigning the attributes is what makes the window pick up the new width.
        window?.attributes = window?.attributes
        findViewById<View>(R.id.tvGotIt).click{ dismiss() }
        setCanceledOnTouchOutside(true)
    }
}
