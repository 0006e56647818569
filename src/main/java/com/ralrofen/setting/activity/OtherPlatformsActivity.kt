/*
 * Static screen that shows its layout under a toolbar with a back arrow and an upper-case title.
 */
package com.ralrofen.setting.activity

import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R

class OtherPlatformsActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_other_platforms

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }

        // Places an empty title in the theme color, then sets the string resource, which shows in
        // capitals.
        toolbar.center("", com.ralrofen.common.R.color.text_theme).run {
            isAllCaps = true
            setText(R.string.label_other_platforms_title)
        }

    }

}
