/*
 * Shows the moments for one hashtag. It reads the hashtag id and title from the intent extras into
 * fields, puts the title in the toolbar centre, and hosts an AllFragment in the container that
 * receives the same two values as arguments. initView depends on the fields that
 * initBeforeSetContent fills. When a new intent arrives, onNewIntent reads the extras again,
 * replaces the title and swaps in a fresh fragment.
 */
package com.ralrofen.moment.ui.tag

import android.content.Intent
import androidx.core.os.bundleOf
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.toolbar.ToolbarView
import com.ralrofen.moment.R
import com.ralrofen.moment.ui.merge.AllFragment

class HashTagMomentActivity : BaseActivity() {

    /**
     * Stays 0 when the launching intent has no id extra.
     */
    private var hashTagId = 0L
    private var hashTagTitle = ""

    override fun getLayoutId(): Int = R.layout.activity_hashtag_moment

    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        hashTagTitle = intent.getStringExtra("moment/hashTagMoments/title") ?: ""
        hashTagId = intent.getLongExtra("moment/hashTagMoments/id", 0L)
    }

    override fun initView() {
        toolbar.apply {
            left(com.ralrofen.common.R.drawable.icon_back).click {
                finish()
            }
            center(hashTagTitle, com.ralrofen.common.R.color.text_theme)
            initFragment()
        }
    }

    private fun initFragment() {
        val allFragment = AllFragment()
        allFragment.arguments = bundleOf(
            "moment/hashTagMoments/id" to hashTagId,
            "moment/hashTagMoments/title" to hashTagTitle
        )
        // Using replace means a repeat call from onNewIntent removes the previous fragment from
        // the container.
        supportFragmentManager.beginTransaction().replace(R.id.container, allFragment).commit()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            hashTagTitle = intent.getStringExtra("moment/hashTagMoments/title") ?: ""
            hashTagId = intent.getLongExtra("moment/hashTagMoments/id", 0L)
            toolbar.apply {
                // Clears the previous title before the new one is set.
                mCenterContainer.removeAllViews()
                center(hashTagTitle, com.ralrofen.common.R.color.text_theme)
                initFragment()
            }
        }
    }
}
