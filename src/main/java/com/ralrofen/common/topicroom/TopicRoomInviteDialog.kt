/*
 * Shows an invite tip dialog at 90% of the screen width. Tapping outside the dialog dismisses it.
 */
package com.ralrofen.common.topicroom

import android.app.Dialog
import android.content.Context
import android.view.View
import com.ralrofen.common.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper

/**
 * Invite tip dialog for a topic room.
 *
 * The invite button dismisses the dialog and then runs [inviteUserCallback].
 */
class TopicRoomInviteDialog(context: Context, private val inviteUserCallback: (() -> Unit)? = null) :
    Dialog(context, R.style.MasonAppTheme_Dialog) {
    init {
        val layoutInflater = UIHelper.inflate(context, R.layout.dialog_topic_room_invite_tip)
        setContentView(layoutInflater)
        val screenWidth = (ScreenUtil.getScreenWidth() * 0.9).toInt()
        window?.attributes?.width = screenWidth
        // Writing the attributes back to the window applies the width change.
        window?.attributes = window?.attributes
        findViewById<View>(R.id.tvInvite).click {
            dismiss()
            // When the callback is null, the invite button only closes the dialog.
            inviteUserCallback?.invoke()
        }
        setCanceledOnTouchOutside(true)
    }
}
