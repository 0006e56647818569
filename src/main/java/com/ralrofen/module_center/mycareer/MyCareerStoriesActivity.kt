/*
 * Shows a career stories screen by hosting one MyCareerStoriesFragment and passing it the profile
 * user id and preview flag from the launching intent. initView registers with EventBusHelper and
 * onDestroy unregisters, so a FinishCareerEvent closes the screen only while it is alive.
 */
package com.ralrofen.module_center.mycareer

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.event.FinishCareerEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MyCareerStoriesActivity : BaseActivity() {

    private val backBtn by bind<ImageView>(R.id.ivFinish)
    private val tvTitle by bind<TextView>(R.id.tvTitle)
    private val subTitle by bind<TextView>(R.id.sub_title)

    /**
     * Lazy so the transaction and both title click handlers share the same instance, letting
     * goToTop reach the fragment actually added.
     */
    private val fragment: MyCareerStoriesFragment by lazy { MyCareerStoriesFragment() }
    private var userId = ""

    private var isPreview = false

    override fun getLayoutId(): Int {
        return R.layout.activity_my_career_stories
    }

    override fun initView() {
        // A missing extra becomes an empty id rather than null.
        userId = intent.getStringExtra("profile_user_id").orEmpty()
        isPreview = intent.getBooleanExtra("Preview", false)
        backBtn.click {
            finish()
        }
        // commitAllowingStateLoss lets the replace go ahead even after state was saved, at the
        // cost of it possibly being lost on restore.
        supportFragmentManager.beginTransaction().replace(R.id.my_career_content
            , fragment.apply {
                arguments = Bundle().apply {
                    putString("profile_user_id", userId)
                    putBoolean("Preview", isPreview)
                }
            }).commitAllowingStateLoss()

        EventBusHelper.register(this)

        // Large font scale: swap the title for the compact subtitle
        if (UserManager.instance.userSetFontScale > 1f) {
            tvTitle.visible(false)
            subTitle.visible(true)
        }

        tvTitle.click { fragment.goToTop() }
        subTitle.click { fragment.goToTop() }
    }


    /**
     * MAIN mode delivers the event on the UI thread, where finish is called.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FinishCareerEvent) {
        finish()
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
