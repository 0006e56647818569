/*
 * Offers to set up a pattern lock. Set now opens the pattern setup route, while Later and the back
 * key open the main tab instead. Both paths pass on the key_from_register flag read from the
 * launching intent.
 */
package com.ralrofen.setting.activity

import android.view.View

import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R

/**
 *  引导设置手势锁
 */
class PatternLockGuideActivity : BaseActivity() {

    private var isFromRegister = false // 是否从注册流程引导而来

    override fun getLayoutId() = R.layout.activity_pattern_lock_guide

    override fun initView() {
        isFromRegister = intent.getBooleanExtra("key_from_register", false)

        findViewById<View>(R.id.btnLater).click {
            goToMainPage()
        }

        findViewById<View>(R.id.btnSetNow).click {
            go("/setting/setting_lock_pattern") {
                withBoolean("is_open_main", true)
                withBoolean("key_from_register", isFromRegister)
            }
        }
    }

    /**
     * Does not call super, so back never simply closes this screen; it always goes to the main
     * tab.
     */
    override fun onBackPressed() {
        goToMainPage()
    }

    private fun goToMainPage() {

        // Opens the main tab with no transition animation and passes finish as the callback.
        go("/main/mainTab", this, {
            finish()
        }) {
            withTransition(0, 0)
            withBoolean("key_from_register", isFromRegister)
        }
    }

}
