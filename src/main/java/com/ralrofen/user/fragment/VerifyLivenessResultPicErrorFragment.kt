/*
 * Shows the picture from a failed liveness check, taken from the fragment arguments, and offers
 * two exits: retry, which reopens the liveness screen and closes this one, or a link to the
 * feedback screen with a preset topic.
 */
package com.ralrofen.user.fragment

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.go
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.user.R

class VerifyLivenessResultPicErrorFragment : BaseFragment(){
    override val layoutResId get() = R.layout.fragment_verify_liveness_pic_error
    private val ivErrorPic: ImageView by bind(this, R.id.iv_error_pic)
    private val btnTryAgain: Button by bind(this, R.id.btn_try_again)
    private val tvContactUs: CustomUnderlineTextView by bind(this, R.id.tv_contact_us)

    override fun initView(root: View) {
        val errorPic = arguments?.getString("livenessResultErrorPic")
        ivErrorPic.load(errorPic)
        btnTryAgain.click {
            // The target activity is named by a string, so renaming or moving that class is not
            // caught at compile time.
            startActivity(Intent().setClassName(requireContext(), "com.ralrofen.user.activity.VerifyLivenessComposeActivity"))
            // Finishing the host activity after the new screen starts keeps this error screen off
            // the back stack.
            requireActivity().finish()
        }
        tvContactUs.click {
            go("/setting/feedback"){
                withLong("key_default_topic", 16L)
            }
        }
    }
}
