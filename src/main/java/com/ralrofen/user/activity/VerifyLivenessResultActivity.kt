/*
 * Shows the outcome of a liveness check under a toolbar with a back button and a title, and picks
 * its body fragment from the launching intent.
 */
package com.ralrofen.user.activity

import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import com.ralrofen.user.fragment.VerifyLivenessNormalResultFragment
import com.ralrofen.user.fragment.VerifyLivenessResultPicErrorFragment

class VerifyLivenessResultActivity : BaseActivity() {
  override fun getLayoutId(): Int {
    return R.layout.activity_verify_liveness_result
  }

  override fun initView() {
    val toolbar = getToolbar()
    toolbar.left(com.ralrofen.common.R.drawable.icon_back)
      .click { finish() }
    toolbar.center(string(R.string.label_verify_by_selfie_video))
    val resultPicError = intent.getStringExtra("livenessResultErrorPic")
    // A non-empty "livenessResultErrorPic" selects the picture-error fragment. A null or empty
    // value falls back to the normal result fragment.
    val fragment =
      when (!resultPicError.isNullOrEmpty()){
        true -> VerifyLivenessResultPicErrorFragment()
        else -> VerifyLivenessNormalResultFragment()
      }
    // All intent extras become the fragment's arguments, so either fragment gets the same result
    // extras.
    fragment.arguments = intent.extras
    supportFragmentManager.beginTransaction().replace(R.id.fr_root, fragment).commitNowAllowingStateLoss()
  }

}
