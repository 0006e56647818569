package com.ralrofen.user.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import com.ralrofen.libs.extend.click
import com.ralrofen.user.R

/**
 * Shown before a boost when the member has no photo: add one first ([uploadAvatar]) or boost
 * anyway ([boost]). Either choice closes it.
 */
class BoostAvatarDialog(
    context: Context,
    private val uploadAvatar: () -> Unit,
    private val boost: () -> Unit
) : Dialog(context) {

    init {
        val rootView = View.inflate(context, R.layout.dialog_boost_avatar, null)
        setContentView(rootView)
        rootView.findViewById<View>(R.id.tv_upload_avatar).click {
            uploadAvatar()
            dismiss()
        }
        rootView.findViewById<View>(R.id.tvBoost).click {
            boost()
            dismiss()
        }
    }
}
