/*
 * Shows the about screen: a toolbar whose back icon finishes the activity, an upper-case title,
 * and an AboutFragment in the layout's container.
 */
package com.ralrofen.setting.activity

import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R
import com.ralrofen.setting.fragment.AboutFragment

class AboutActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_about

    override fun initView() {
        toolbar.also {
            it.left(com.ralrofen.common.R.drawable.icon_back).click {
                finish()
            }
            // The title starts empty, then is upper-cased and filled from a string resource.
            val title = it.center("", com.ralrofen.common.R.color.text_theme)
            title.isAllCaps = true
            title.setText(com.ralrofen.common.R.string.setting_title_about)
        }
        // commit only schedules the add, so the fragment attaches asynchronously.
        supportFragmentManager.beginTransaction()
            .add(R.id.container, AboutFragment())
            .commit()
    }

}
