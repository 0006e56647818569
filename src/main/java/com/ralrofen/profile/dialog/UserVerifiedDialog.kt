/*
 * Shows a full-screen dialog stating that the given user's profile picture is verified, with their
 * round avatar and the app's short name. A close button dismisses it, and a verify button
 * dismisses it and starts verification for the signed-in account. Whether the verify button
 * appears depends on the signed-in user from UserManager, not on the profile user passed in.
 */
package com.ralrofen.profile.dialog

import android.app.Dialog
import android.content.Context
import android.widget.ImageView
import android.widget.TextView

import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.helper.VerifyUserHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible

import java.util.Locale

class UserVerifiedDialog(mContext: Context, val userEntity: UserEntity) :
    Dialog(mContext, R.style.fullscreen_dialog_BlackBg) {

    private val content: TextView by bind(com.ralrofen.profile.R.id.content)
    private val tips: TextView by bind(com.ralrofen.profile.R.id.tips)
    private val cancel: ImageView by bind(com.ralrofen.profile.R.id.cancel)
    private val verify: ImageView by bind(com.ralrofen.profile.R.id.verifyBtn)
    private val avatar: ImageView by bind(com.ralrofen.profile.R.id.ivAvatar)

    init {
        // The layout is set before the bound views are given listeners and text.
        this.setContentView(com.ralrofen.profile.R.layout.dialog_user_verified)

        cancel.click {
            this.dismiss()
        }
        verify.click {
            // The dialog is dismissed before verification starts.
            this.dismiss()
            VerifyUserHelper.instance.goVerify()
        }
        val user = UserManager.instance.user
        // The button shows only when someone is signed in and that account is not yet verified.
        verify.visible(user != null && !user.isVerified)
        avatar.load(
            userEntity.avatar, isCircle = true
        )
        content.text =
            "${userEntity.username.uppercase(Locale.ROOT)}'s profile picture has been verified by ${
                string(
                    com.ralrofen.common.R.string.app_short_name
                )
            }."
        tips.text = "Verified by ${
            string(
                com.ralrofen.common.R.string.app_short_name
            )
        }"
    }
}
