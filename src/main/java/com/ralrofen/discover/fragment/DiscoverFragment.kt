/*
 * Two child fragments share one container, and show hides the current one before showing or adding
 * the other. Both are added under fixed tags, so after a recreation the lazy fields pick up the
 * restored fragments instead of making new ones. The sub page LiveData switches pages only while
 * the discover tab is the main page.
 */
package com.ralrofen.discover.fragment

import com.alibaba.android.arouter.launcher.ARouter
import android.view.View
import android.widget.TextView
import com.ralrofen.common.manager.PageManger
import com.ralrofen.discover.R
import com.ralrofen.discover.provider.IFilterProvider
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click

/**
 * Tab - Discover: the browse lists and the spark cards, one shown at a time. The filter and sort
 * buttons act on the page shown. "/discover/browse" and "/spark/spark" sub pages pick the page.
 */
class DiscoverFragment : BaseFragment() {

    private val tvBrowse: TextView by bind(R.id.tvBrowse)
    private val tvSpark: TextView by bind(R.id.tvSpark)
    private val ivFilter: View by bind(R.id.ivFilter)
    private val ivSort: View by bind(R.id.ivSort)

    private val browseFragment by lazy { childFragmentManager.findFragmentByTag("browse") as? BrowseFragment ?: BrowseFragment() }
    private val sparkFragment by lazy {
        childFragmentManager.findFragmentByTag("spark") as? BaseFragment
            ?: ARouter.getInstance().build("/spark/spark").navigation() as BaseFragment
    }
    private lateinit var current: BaseFragment

    override val layoutResId: Int get() = R.layout.fragment_discover

    override fun initView(root: View) {
        // Browse is added only on first creation, because after a restore the manager already
        // holds the children. commitNow puts it in place before current is chosen.
        if (childFragmentManager.fragments.isEmpty()) {
            childFragmentManager.beginTransaction().add(R.id.flDiscoverContent, browseFragment, "browse").commitNowAllowingStateLoss()
        }
        // Spark is current only when it was restored and is not hidden, and otherwise browse is
        // current.
        current = if (childFragmentManager.findFragmentByTag("spark")?.isHidden == false) sparkFragment else browseFragment
        tvBrowse.click { show(browseFragment) }
        tvSpark.click { show(sparkFragment) }
        ivFilter.click {
            // A page other than browse that is not an IFilterProvider ignores the button.
            if (current === browseFragment) browseFragment.doFilter(it) else (current as? IFilterProvider)?.showFilter(it)
        }
        ivSort.click {
            if (current === browseFragment) browseFragment.doSortBy(it) else (current as? IFilterProvider)?.showSortBy(it)
        }
        tvBrowse.isSelected = current === browseFragment
        tvSpark.isSelected = current === sparkFragment
        PageManger.instance.subPage.observe(this) {
            if (PageManger.instance.mainPage.value != "/discover/tabDiscover") return@observe
            when (it) {
                "/discover/browse" -> show(browseFragment)
                "/spark/spark" -> show(sparkFragment)
            }
        }
    }

    private fun show(page: BaseFragment) {
        if (page === current) return
        childFragmentManager.beginTransaction().apply {
            hide(current)
            // A page not yet added is added with its tag, so that a later restore finds it.
            if (page.isAdded) show(page) else add(R.id.flDiscoverContent, page, if (page === browseFragment) "browse" else "spark")
        }.commitAllowingStateLoss()
        // current and the tab selection change at once, though the transaction itself commits
        // later.
        current = page
        tvBrowse.isSelected = page === browseFragment
        tvSpark.isSelected = page === sparkFragment
    }
}
