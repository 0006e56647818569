/*
 * Shows a tabbed screen of three member lists: blocked, hidden from search and hidden from
 * messages. initView sets up the toolbar and reads the starting page from the launching intent. It
 * then fills the fragment and title lists and only after that binds them to the pager and its
 * title indicator, so the lists must be filled first.
 */
package com.ralrofen.setting.activity

import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.setting.R
import com.ralrofen.setting.fragment.BlockListFragment
import com.ralrofen.setting.fragment.HideFromMessageFragment
import com.ralrofen.setting.fragment.HideFromSearchListFragment
import com.shizhefei.view.indicator.RecyclerIndicatorView

class BlockListActivity : BaseActivity() {
    private val ivTop by bind<RecyclerIndicatorView>(R.id.ivTop)
    private val vpContent by bind<ViewPager2>(R.id.vp_content)

    /**
     * Runs parallel to pageTitles: the fragment at each index is the page shown under the title at
     * that same index.
     */
    private val fragments: ArrayList<BaseFragment> = arrayListOf()
    private val pageTitles: ArrayList<String> = arrayListOf()

    /**
     * Page to open first; -1 means the pager is left on its default page.
     */
    private var jumpPage: Int = -1


    override fun getLayoutId(): Int = R.layout.activity_blocked_list
    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(
            string(com.ralrofen.common.R.string.setting_title_block_member),
            com.ralrofen.common.R.color.text_theme
        )

        // A missing extra gives 0, the blocked list, so jumpPage is only -1 here if the caller
        // passed -1.
        jumpPage = intent.getIntExtra("jumpPage", 0)

        initFragments()
        initViewPager()
    }

    private fun initFragments() {
        // Clearing both lists first stops them from holding duplicate pages if this runs again.
        fragments.clear()
        pageTitles.clear()

        fragments.add(BlockListFragment())
        pageTitles.add(getString(com.ralrofen.common.R.string.label_blocked_members))

        fragments.add(HideFromSearchListFragment())
        pageTitles.add(getString(com.ralrofen.common.R.string.label_hidden_members))

        fragments.add(HideFromMessageFragment())
        pageTitles.add(getString(com.ralrofen.common.R.string.label_hidden_message))

    }

    private fun initViewPager() {
        vpContent.bindTitle2Indicator(
            this.ivTop, pageTitles.toList(), fragments, supportFragmentManager, lifecycle,
            layoutId = com.ralrofen.common.R.layout.item_tab_title_with_scroll_bar,
            unSelectFont = com.ralrofen.libs.R.font.mm_hind_semi_bold,
            selectFont = com.ralrofen.libs.R.font.mm_hind_semi_bold,
            unSelectColor = com.ralrofen.common.R.color.color_888888
        )
        // This runs after binding, so the pager already has its pages; for example, an extra of 2
        // opens the hidden message tab.
        if (jumpPage != -1) {
            vpContent.currentItem = jumpPage
        }
    }
}
