package com.ralrofen.setting.activity

import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.setting.R
import com.ralrofen.setting.fragment.AdviceFilterFragment
import com.ralrofen.common.R as CommonR

/**
 * Dating advice (route /setting/advice, from the App Center): hosts AdviceFilterFragment, the
 * advice list by category with its add button.
 */
class AdviceActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_advice

    override fun initView() {
        toolbar.left(CommonR.drawable.icon_back).click { finish() }
        toolbar.center(string(CommonR.string.app_center_dating_advice), CommonR.color.text_theme)
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, AdviceFilterFragment()).commitNowAllowingStateLoss()
        }
    }
}
