/*
 * Shows the email page and then the success page in a ViewPager2 with swiping turned off, so pages
 * change only through ForgotPasswordViewModel. When nextPageEvent is true it moves to the success
 * page, and when finishPageEvent is true it closes the screen.
 */
package com.ralrofen.sign.activity

import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.sign.R
import com.ralrofen.sign.fragment.ForgotPasswordFragment
import com.ralrofen.sign.fragment.ForgotPasswordSuccessFragment
import com.ralrofen.sign.viewmodel.ForgotPasswordViewModel

/**
 * Host of the reset flow: the email page, then the success page. The caller's extras
 * ("key_email_input", "is_password_expired") go to the email page as its arguments.
 */
class ForgotPasswordActivity : BaseActivity() {
    private val viewPager: ViewPager2 by bind(R.id.vp_forgot_password)
    private val back: ThemeImageView by bind(R.id.back)
    private val viewModel by viewModels<ForgotPasswordViewModel>()

    override fun getLayoutId(): Int = R.layout.activity_forgotpassword

    override fun initView() {
        // Both fragments are built once. The arguments may be null when the caller passed no
        // extras.
        val fragments = listOf(ForgotPasswordFragment().apply { arguments = intent.extras }, ForgotPasswordSuccessFragment())
        viewPager.isUserInputEnabled = false
        // createFragment returns these prebuilt instances rather than new ones.
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = fragments.size

            override fun createFragment(position: Int): Fragment = fragments[position]
        }
        viewModel.nextPageEvent.observe(this) {
            if (it) viewPager.currentItem = 1
        }
        viewModel.finishPageEvent.observe(this) {
            if (it) finish()
        }
        // The keyboard is hidden before closing, from either page.
        back.click {
            hiddenInputMethod()
            finish()
        }
    }
}
