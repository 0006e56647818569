/*
 * Shows the payment history screen, with a back arrow and an all-caps title in the toolbar and a
 * PaymentHistoryFragment placed in the container.
 */
package com.ralrofen.setting.activity

import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R
import com.ralrofen.setting.fragment.PaymentHistoryFragment

class PaymentHistoryActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_payment_history
    }
    private val fragment by lazy { PaymentHistoryFragment() }
    override fun initView() {
        toolbar.left(CommonR.drawable.icon_back).click { finish() }
        toolbar.center("", CommonR.color.text_theme).apply {
            isAllCaps = true
            setText(CommonR.string.setting_title_payments)
        }
        // After the activity is recreated, the fragment manager already holds the restored
        // fragment, so adding again would stack a duplicate. The lazy instance is only created on
        // first launch.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            supportFragmentManager.beginTransaction().add(R.id.container,fragment).commit()
        }
    }
}
