/*
 * Hosts one RequestPublicPhotoFragment in the lnlContent container. The toolbar's back icon closes
 * the screen, and tapping the centred title calls the fragment's goToTop.
 */
package com.ralrofen.user.activity

import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import com.ralrofen.user.fragment.RequestPublicPhotoFragment

/**
 * 请求公开照片
 */
class RequestPublicPhotoActivity : BaseActivity() {
    /**
     * Created lazily and reused, so the title click and the fragment transaction both refer to the
     * same instance.
     */
    private val fragment by lazy {
        RequestPublicPhotoFragment()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_request_public_photo
    }

    override fun initView() {
        toolbar.left(CommonR.drawable.icon_back).click {
            finish()
        }
        toolbar.center(string(R.string.label_public_photo_request)).click {
            fragment.goToTop()
        }
        // A replace here leaves only this fragment in lnlContent.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.lnlContent, fragment)
            .commitAllowingStateLoss()
    }
}
