/*
 * Hosts the FAQ fragment under the toolbar. The back arrow closes the screen, and tapping the
 * title scrolls the list to the top.
 */
package com.ralrofen.setting.activity

import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.setting.R
import com.ralrofen.setting.fragment.FaqFragment

class HelpFaqActivity : BaseActivity() {
    /**
     * Reuses a FaqFragment already in the container, such as one restored after recreation;
     * otherwise it creates a new one.
     */
    private val fragment: FaqFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.container) as? FaqFragment ?: FaqFragment()
    }

    override fun getLayoutId() = R.layout.activity_help_faq

    override fun initView() {

        toolbar.run {
            this.left(com.ralrofen.common.R.drawable.icon_back).click {
                finish()
            }
            this.center(string(com.ralrofen.common.R.string.setting_title_help)).click {
                fragment.goListTop()
            }

        }
        // Adds the fragment synchronously, and only when it is not already attached, so no
        // duplicate is created.
        if (!fragment.isAdded) {
            supportFragmentManager.beginTransaction().add(R.id.container, fragment)
                .commitNowAllowingStateLoss()
        }
    }
}
