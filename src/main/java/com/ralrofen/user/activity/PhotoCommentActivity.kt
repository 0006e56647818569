/*
 * Hosts the photo comment fragment and guards against leaving while a comment is typed. addContent
 * copies the launching intent's extras into the fragment's arguments and places the fragment in
 * lnlContent. Both the toolbar back button and the system back key check the comment field with
 * all whitespace removed, and show a confirmation dialog instead of leaving when any text remains.
 * finish also hides the soft keyboard.
 */
package com.ralrofen.user.activity

import android.os.Bundle
import android.widget.EditText
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.user.R
import com.ralrofen.user.fragment.PhotoCommentFragment
import com.shuyu.gsyvideoplayer.GSYVideoManager

class PhotoCommentActivity : BaseActivity() {

    private val commentInput by bind<EditText>(R.id.et_comment)

    override fun getLayoutId(): Int {
        return R.layout.activity_photo_comment
    }

    override fun initView() {
        toolbar
            .left(com.ralrofen.common.R.drawable.icon_back).click {
                // Ask before leaving only if a non-blank comment was typed
                val replace = commentInput.text.replace("\\s".toRegex(), "")
                if (replace.isEmpty()) {
                    finish()
                } else {
                    showWarnDialog()
                }
            }
        toolbar
            .center(getString(com.ralrofen.common.R.string.label_comment_title))

        addContent()

    }

    private fun addContent() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.lnlContent, PhotoCommentFragment().apply {
            arguments = Bundle().apply {
                // Without a profile id extra, the current user's id is used, and 0 when there is
                // no user.
                putInt("key_profile_id", intent.getIntExtra("key_profile_id", UserManager.instance.user?.userId?.toInt() ?: 0))
                putBoolean("key_from_preview", intent.getBooleanExtra("key_from_preview", false))
                putString("key_attach_id", intent.getStringExtra("key_attach_id"))
                putString("key_photo", intent.getStringExtra("key_photo"))
                putString("user_entity", intent.getStringExtra("user_entity"))
            }
        }).commitAllowingStateLoss()
    }

    override fun onBackPressed() {
        val replace = commentInput.text.replace("\\s".toRegex(), "")
        if (replace.isNotEmpty()) {
            showWarnDialog()
        } else {
            // With a blank comment, a full-screen video is left first and the activity stays open;
            // back proceeds normally only when no video was full-screen.
            if (GSYVideoManager.backFromWindowFull(this)) {
                return
            }
            super.onBackPressed()
        }
    }

    private fun showWarnDialog() {
        // The callback handed to the dialog finishes the activity when the dialog invokes it.
        CustomAlertDialog.getCommentTipsDialog(this) {
            finish()
        }.show()
    }

    override fun finish() {
        super.finish()
        hiddenInputMethod(this)
    }
}
