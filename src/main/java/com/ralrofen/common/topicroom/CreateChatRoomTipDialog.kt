/*
 * Shows an upgrade tip dialog at 90% of the screen width, with a pay button and a close button.
 * The pay button opens the upgrade flow tagged with the source "CREATE_CHAT_ROOM_PAY" and then
 * dismisses the dialog; the close button and taps outside the dialog only dismiss it.
 */
package com.ralrofen.common.topicroom

import android.app.Dialog
import android.content.Context
import android.view.View
import com.ralrofen.common.R
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper

/**
 * Create chat room tip dialog
 */
class CreateChatRoomTipDialog(context: Context) :
    Dialog(context, R.style.MasonAppTheme_Dialog) {
    init {
        val layoutInflater = UIHelper.inflate(context, R.layout.dialog_create_chat_room_tip)
        setContentView(layoutInflater)
        val screenWidth = (ScreenUtil.getScreenWidth() * 0.9).toInt()
        window?.attributes?.width = screenWidth
        // Assigning the attributes object back to the window is what applies the new width;
        // changing the field alone does not update the window.
        window?.attributes = window?.attributes

        findViewById<View>(R.id.tvCreateChatRoomTipPay).click {
            goUpgrade(from = "CREATE_CHAT_ROOM_PAY")
            dismiss()
        }
        findViewById<View>(R.id.closeBtn).click {
            dismiss()
        }
        setCanceledOnTouchOutside(true)
    }
}
