/*
 * A menu screen with a back button and an all-caps Notifications title. Each of its two rows
 * routes to either the push or the in-app notification settings screen.
 */
package com.ralrofen.setting.activity

import android.view.View
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R

class ChooseNotificationSettingActivity : BaseActivity(){
    override fun getLayoutId(): Int = R.layout.activity_choose_notification_setting

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        // center() creates the title with an empty string, and the text is then set from the
        // resource.
        toolbar.center("", com.ralrofen.common.R.color.text_theme).run {
            isAllCaps = true
            setText(R.string.label_Notifications)
        }

        findViewById<View>(R.id.raPushNotification).click {
            go("/setting/pushNotification")
        }

        findViewById<View>(R.id.raInAppNotification).click {
            go("/setting/inAppPushNotification")
        }
    }

}
