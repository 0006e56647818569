/*
 * Hosts one gallery fragment in the container below a top bar whose back icon is padded for the
 * top window inset. The back icon leaves the screen, and tapping the title asks the fragment to
 * scroll back to its top.
 */
package com.ralrofen.module_center.datinggallery

import android.widget.ImageView
import android.widget.TextView

import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.insets.WindowInsetsHelper
import com.ralrofen.libs.insets.fixInsetsByPadding
import com.ralrofen.module_center.R

class DatingGalleryActivity : BaseActivity() {
    /**
     * Reuses a fragment the manager already holds in the container, such as one restored after
     * recreation, so a second copy is not built.
     */
    private val fragment: DatingGalleryFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.container) as? DatingGalleryFragment ?: DatingGalleryFragment()
    }
    private val back: ImageView by bind(R.id.back)
    private val tvTopTitle: TextView by bind(R.id.tvTopTitle)

    override fun getLayoutId(): Int = R.layout.activity_dating_gallery

    override fun initView() {
        WindowInsetsHelper.initWindowFlag(this)
        back.fixInsetsByPadding(top = true)
        back.click {
            onBackPressed()
        }
        tvTopTitle.click {
            fragment.goToTop()
        }
        // Adds the fragment only when it is not yet attached, so a restored fragment is not
        // stacked under a duplicate.
        if (!fragment.isAdded) {
            supportFragmentManager.beginTransaction().add(R.id.container, fragment).commit()
        }
    }
}
