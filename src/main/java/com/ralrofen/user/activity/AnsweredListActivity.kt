/*
 * Shows the user's answered list by hosting one AnsweredFragment under a toolbar with a back
 * button and a title.
 */
package com.ralrofen.user.activity

import androidx.core.os.bundleOf
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.user.R
import com.ralrofen.user.fragment.AnsweredFragment

class AnsweredListActivity : BaseActivity() {
  override fun getLayoutId() = R.layout.activity_answered_list

  override fun initView() {
    getToolbar().let {
      it.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
      it.center(getString(R.string.string_my_answered))
    }
    // The fragment gets is_second_edition set to true, and it is added, not replaced, into
    // R.id.container on each initView call.
    supportFragmentManager.beginTransaction()
        .add(R.id.container, AnsweredFragment().also { it.arguments = bundleOf("is_second_edition" to true) })
        .commit()
  }

  override fun onDestroy() {
    super.onDestroy()
  }
}
