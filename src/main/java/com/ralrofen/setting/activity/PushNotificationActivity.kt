/*
 * Hosts NewNotificationFragment for push notification settings. Tapping the toolbar title scrolls
 * that fragment to the top.
 */
package com.ralrofen.setting.activity

import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R
import com.ralrofen.setting.fragment.NewNotificationFragment

class PushNotificationActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_push_notification
    }

    /**
     * Looks up a restored fragment first, so after recreation the title click reaches the visible
     * fragment rather than a new, unattached one.
     */
    private val fragment by lazy {
        supportFragmentManager.findFragmentById(R.id.container) as? NewNotificationFragment ?: NewNotificationFragment()
    }

    override fun initView() {
        toolbar.left(CommonR.drawable.icon_back).click { finish() }
        toolbar.center("", CommonR.color.text_theme).apply {
            isAllCaps = true
            setText(R.string.label_push_notifications)
            click {
                fragment.scrollToTop()
            }
        }
        // Only a fresh instance needs adding here. This commit runs asynchronously.
        if (!fragment.isAdded) {
            supportFragmentManager.beginTransaction().add(R.id.container, fragment).commit()
        }
    }
}
