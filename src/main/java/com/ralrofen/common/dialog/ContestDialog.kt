/*
 * Shows a centered contest dialog. Its link opens the blog help-fund screen, and every dismissal
 * reports the contest id to the server. Because the report lives in the dismiss override, it is
 * sent however the dialog closes, including from the link handler.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.common.R

class ContestDialog(context: Context, private val contestId: String) : Dialog(context, R.style.MasonAppTheme_Dialog) {
    private val tvGoCommunity by bind<TextView>(R.id.tv_go_community)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_contest)
        window?.run {
            setGravity(Gravity.CENTER)
            val screenWidth = ScreenUtil.getScreenWidth()
            // Makes the dialog 24dp narrower than the screen, so 12dp of margin remains on each
            // side when centered.
            attributes.width = screenWidth - 24.dp2Px()
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        }

        tvGoCommunity.click {
            go("/blog/help_fund") {
                // Passes the id held by AppCenterManager, not the contestId given to this dialog.
                withString("contest_id", AppCenterManager.instance.blogContestId)
            }
            dismiss()
        }
    }

    override fun dismiss() {
        recordContestPop()
        super.dismiss()
    }

    private fun recordContestPop(){
        // Sends the request on an IO thread and subscribes with no handlers, so dismissal does not
        // wait for the result.
        ApiService.getApi().recordContestPop(contestId).compose(RxUtil.ioMain()).subscribe()
    }

}
