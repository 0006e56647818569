/*
 * Shows one SharedPhotoFragment under a toolbar: the back icon closes the page, and tapping the
 * title scrolls the fragment's list to the top.
 */
package com.ralrofen.user.activity

import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import com.ralrofen.user.fragment.SharedPhotoFragment

/**
 * 管理私密相册访问: hosts the list of members my private album is shared with.
 */
class ManagePhotoAccessActivity : BaseActivity() {

    /**
     * Lazy, so the title click and the transaction below use the same fragment instance.
     */
    private val fragment by lazy { SharedPhotoFragment() }

    override fun getLayoutId(): Int {
        return R.layout.activity_manage_photo_access
    }

    override fun initView() {
        toolbar.left(CommonR.drawable.icon_back).click {
            finish()
        }
        toolbar.center(string(R.string.manage_access)).click {
            fragment.onScrollTop()
        }
        // Allowing state loss means the commit does not throw if the activity's state was already
        // saved.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.lnlContent, fragment)
            .commitAllowingStateLoss()
    }
}
