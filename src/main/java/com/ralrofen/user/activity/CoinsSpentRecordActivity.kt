/*
 * Shows CoinsSpentRecordFragment in the container under a toolbar with a back button and an
 * all-caps spent-record title.
 */
package com.ralrofen.user.activity

import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.user.R
import com.ralrofen.user.fragment.CoinsSpentRecordFragment

class CoinsSpentRecordActivity : BaseActivity() {

    /**
     * Lazy, so a new fragment is built only when the container is empty and the add below runs.
     */
    private val fragment by lazy {
        CoinsSpentRecordFragment()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_coins_spent_record
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        // The empty placeholder is replaced at once by the title resource and shown in all caps.
        toolbar.center("", com.ralrofen.common.R.color.text_theme).apply {
            setAllCaps(true)
            setText(R.string.title_spent_record)
        }
        // The fragment is added when the view is initialised, unless one is already restored in the container.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, fragment).commit()
        }
    }

}
