/*
 * Activity that only shows a one-pixel window pinned to the top-start corner, logs its creation,
 * and finishes itself after a 300 ms delay.
 */
package com.ralrofen.common.notification

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.utils.Flog

class NotificationSpringboardActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // TOP or START anchors the window at the top-left corner in left-to-right layouts.
        window.setGravity(Gravity.TOP or Gravity.START)
        window.attributes.width = 1
        window.attributes.height = 1
        Flog.e("NotificationSpringboardActivity-onCreate")
        // Handler() with no argument binds to the current thread's looper, here the main thread,
        // so finish runs on the UI thread.
        Handler().postDelayed({
            Flog.e(
                "NotificationSpringboardActivity-finish"
            )
            finish()
        }, 300)
    }

    /**
     * MainTabActivity 是否存活
     */
    @Suppress("unused")
    private fun isMainActivityExit(): Boolean {
        val postcard: Postcard = ARouter.getInstance().build("/main/mainTab")
        LogisticsCenter.completion(postcard)
        val destination: Class<*> = postcard.destination
        return ActivityStackManager.getInstance().containActivity(destination.name)
    }
}
