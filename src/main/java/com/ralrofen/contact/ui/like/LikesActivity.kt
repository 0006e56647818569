/*
 * Shows three user lists (liked me, matches, my likes) as pages of a ViewPager2 tied to a tab
 * indicator. The start page comes from the "init_index" extra. Later page switches follow
 * PageManger's subPage, but only while mainPage is the contact tab. BadgeManager counts are
 * written onto tabs 0 and 1, and every page selection raises a flag in the shared
 * TabIndexChangedViewModel. initFragments must fill the list before it is bound.
 */
package com.ralrofen.contact.ui.like

import androidx.activity.viewModels
import androidx.core.os.bundleOf
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.extend.updateText
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.PageManger
import com.ralrofen.contact.R
import com.ralrofen.contact.ui.like.viewmodel.TabIndexChangedViewModel
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.shizhefei.view.indicator.RecyclerIndicatorView

class LikesActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_likes

    private val viewPager by lazy {
        findViewById<ViewPager2>(R.id.vp)
    }
    private val ivTop by lazy {
        findViewById<RecyclerIndicatorView>(R.id.ivTop)
    }

    private val indexChangedViewModel by viewModels<TabIndexChangedViewModel>()

    private val titleList by lazy {
        arrayOf(string(R.string.contacts_liked_me), string(R.string.matches_upper), string(R.string.my_likes_upper))
    }
    /**
     * Positions must match titleList order (0 liked me, 1 matches, 2 my likes), because the route
     * mapping and badge updates address pages by index.
     */
    private val fragments = mutableListOf<BaseFragment>()

    override fun initView() {
        initToolbar()
        // Runs before binding, since the same list instance is handed to bindTitle2Indicator.
        initFragments()
        viewPager.bindTitle2Indicator(
            ivTop,
            titleList.toList(),
            fragments,
            supportFragmentManager,
            lifecycle,
            selectFont = com.ralrofen.libs.R.font.mm_hind_medium,
            layoutId = R.layout.contact_tab_layout_title,
            selectTextSize = 15,
            unSelectTextSize = 15,
            unSelectColor = com.ralrofen.common.R.color.color_888888,
        ) //初始化ViewPager2和Indicator

        // With no extra, the default 0 opens the liked-me page.
        var index = intent.getIntExtra("init_index", 0)

        viewPager.currentItem = index

        PageManger.instance.subPage.observe(this) {
            val mainPage = PageManger.instance.mainPage.value
            // Routes arriving while another main page is active are dropped, not queued.
            if(mainPage != "/contact/contactTab") return@observe
            // An unknown route leaves the current page unchanged.
            when (it) {
                "/contact/matchTab" -> {
                    viewPager.currentItem = 1
                }
                "/contact/likesMeTab" -> {
                    viewPager.currentItem = 0
                }
                "/contact/myLikesTab" -> {
                    viewPager.currentItem = 2
                }
            }
        }

        // Posting delays the badge observer until after initView returns and the indicator's
        // queued work has run.
        ivTop.post {
            BadgeManager.instance.badgeLiveData.observe(this) {
                // "all" updates both counted tabs, while "likedme" and "matched" update one each.
                // Other types are ignored, and tab 2 never gets a count.
                when (it.observeType) {
                    "all" -> {
                        ivTop.updateText(0, it.likedMeWithoutMatched, 0, "", true)
                        ivTop.updateText(1, it.newMatched, 0, "", true)
                    }
                    "likedme" -> {
                        ivTop.updateText(0, it.likedMeWithoutMatched, 0, "", true)
                    }
                    "matched" -> {
                        ivTop.updateText(1, it.newMatched, 0, "", true)
                    }
                }
            }
        }
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                // Always writes true, so observers see no difference between pages and are only
                // told that some page change happened.
                indexChangedViewModel.indexChanged.value = true

            }
        })

    }

    private fun initFragments() {
        // Clearing keeps the list at three entries if initView runs again.
        fragments.clear()

        fragments.add(ContactLikeMeFragment().apply {
            // Only the liked-me page gets this argument.
            arguments = bundleOf("OPEN_FROM" to "OPEN_FROM_SPARK")
        })
        fragments.add(MatchesFragment())
        fragments.add(MyLikesFragment())

    }

    private fun initToolbar() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            onBackPressed()
        }
        toolbar.center(getString(com.ralrofen.common.R.string.likes_upper))
    }
}
