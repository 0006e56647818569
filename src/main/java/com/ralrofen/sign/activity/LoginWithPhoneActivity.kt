/*
 * Runs a two-step phone login inside one container, switching between the phone fragment and a
 * verify fragment as verifyStep in the shared view model becomes 1 or 2. Back, from either the
 * toolbar or the system, moves step 2 back to 1 and finishes the activity otherwise. Touches
 * outside input views hide the soft keyboard.
 */
package com.ralrofen.sign.activity

import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.viewModels
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.sign.R
import com.ralrofen.sign.fragment.LoginPhoneFragment
import com.ralrofen.sign.fragment.LoginVerifyPhoneFragment
import com.ralrofen.sign.viewmodel.LoginWithPhoneViewModel

class LoginWithPhoneActivity : BaseActivity() {
    private val ivBack by bind<ThemeImageView>(R.id.back)
    private lateinit var phoneFragment: LoginPhoneFragment
    private var verifyPhoneFragment: LoginVerifyPhoneFragment? = null
    private val stepViewModel by viewModels<LoginWithPhoneViewModel>()

    override fun getLayoutId() = R.layout.activity_login_with_phone

    override fun initView() {
        phoneFragment = LoginPhoneFragment()
        // Only this first placement is added to the back stack under "phone"; later step switches
        // are not.
        this.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, phoneFragment)
            .addToBackStack("phone")
            .commit()
        // Only the values 1 and 2 change the shown fragment; any other value commits nothing.
        stepViewModel.verifyStep.observe(this) {
            val transaction = supportFragmentManager.beginTransaction()
            if (it == 1) {
                transaction.replace(R.id.fragment_container, phoneFragment)
                transaction.commit()
            } else if (it == 2) {
                // The verify fragment is created once and reused, so returning to step 2 shows the
                // same instance.
                if (verifyPhoneFragment == null) {
                    verifyPhoneFragment = LoginVerifyPhoneFragment()
                    verifyPhoneFragment!!.arguments = Bundle()
                }
                transaction.replace(R.id.fragment_container, verifyPhoneFragment!!)
                transaction.commit()
            }
        }
        addListener()
    }

    private fun addListener() {
        ivBack.click {
            onBack()
        }
    }

    private fun onBack() {
        hiddenInputMethod(this)
        // The toolbar back button goes through the override below, so it follows the same step
        // logic as the system back key.
        onBackPressed()
    }

    override fun onBackPressed() {
        // If verifyStep was never set, the value is null and falls to else, so the activity
        // finishes.
        when (stepViewModel.verifyStep.value) {
            2 -> {
                stepViewModel.verifyStep.value = 1
            }
            else -> finish()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // hide soft keyboard when touched other view
        hideInputWhenTouchOtherView(this, ev, mutableListOf())
        return super.dispatchTouchEvent(ev)
    }
}
