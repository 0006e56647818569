/*
 * Hosts a profile comment screen. It reads the profile id, name and comment count from the
 * launching intent, falling back to the logged-in user's values, and sets the title from them. It
 * then embeds ProfileCommentFragment, passing the profile id and preview flag. Both the back icon
 * and the system back key go through showBackDialog, which asks for confirmation only while the
 * fragment's comment field holds text.
 */
package com.ralrofen.user.activity

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import com.ralrofen.user.fragment.ProfileCommentFragment

class ProfileCommentActivity : BaseActivity() {

    private val title: TextView by bind(R.id.tv_title)

    private val back: ImageView by bind(R.id.iv_back)

    //fragment
    private val profileCommentFragment = ProfileCommentFragment()

    override fun getLayoutId(): Int = R.layout.activity_profile_comment

    override fun initView() {
        val name = intent.getStringExtra("key_profile_name") ?: UserManager.instance.getUser()?.username
        val count = intent.getIntExtra("key_profile_comment_count", UserManager.instance.getUser()?.profileCommentNumber ?: 0)
        // The id extra is an Int, so it is turned into a string to compare with the user's string
        // userId; with no extra and no user it becomes "0".
        val profileId = intent.getIntExtra("key_profile_id", UserManager.instance.getUser()?.userId?.toInt() ?: 0).toString()
        val titleString = if (profileId == UserManager.instance.getUser()?.userId) {
            string(R.string.label_comment_on_my_profile)
        } else {
            getString(R.string.label_profile_comment_title, name)
        }
        // A zero count shows the bare title, while a count of 5 gives "title (5)".
        if (count == 0) {
            title.text = titleString
        } else {
            title.text = "$titleString ($count)"
        }

        back.click {
            showBackDialog()
        }

        addContent()
    }

    private fun showBackDialog() {
        if (!profileCommentFragment.isEtCommentEmpty()) {
            val title = string(R.string.leave_page_title)
            val content = string(R.string.leave_page_content)
            // The left "LEAVE" button finishes the activity, and the right action is empty.
            CustomAlertDialog(
                this,
                title,
                content,
                "KEEP EDITING",
                "LEAVE",
                rightAction = {
                },
                leftAction = {
                    finish()
                }
            ).show()
        } else {
            finish()
        }
    }

    override fun onBackPressed() {
        showBackDialog()
    }

    private fun addContent() {
        this.supportFragmentManager.beginTransaction()
            .replace(R.id.lnlContent, profileCommentFragment.apply {
                arguments = Bundle().apply {
                    // This uses the same fallback as in initView, so the fragment gets the same
                    // profile id that the title was built from.
                    putInt("key_profile_id", intent.getIntExtra("key_profile_id", UserManager.instance.getUser()?.userId?.toInt() ?: 0))
                    putBoolean("key_from_preview", intent.getBooleanExtra("key_from_preview", false))
                }
            })
            .commitAllowingStateLoss()
    }

    override fun finish() {
        super.finish()
        // The keyboard is hidden on every call to finish, including both back paths.
        hiddenInputMethod(this)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        val views = mutableListOf<View>()
        // Each touch rebuilds the list with tv_post and lets hideInputWhenTouchOtherView act
        // before normal dispatch.
        views.add(findViewById(R.id.tv_post))
        hideInputWhenTouchOtherView(this, ev, views)
        return super.dispatchTouchEvent(ev)
    }
}
