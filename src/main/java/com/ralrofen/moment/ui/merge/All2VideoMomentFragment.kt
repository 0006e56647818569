/*
 * Hosts a two-tab pager, all moments and videos, under a top tab indicator. initView builds the
 * child fragments, binds the pager to titles and fragments, then sets the indicator adapter, its
 * colour and font transitions and its listeners, and finally observes sub-page routing. Selecting
 * the videos tab does not keep that tab: it routes to a separate video page and resets both pager
 * and indicator to the first tab. currentPosition follows the pager so getCurrentFragment can
 * return the visible child, and activity results are forwarded to every child.
 */
package com.ralrofen.moment.ui.merge

import android.animation.ArgbEvaluator
import android.content.Intent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.moment.R
import com.shizhefei.view.indicator.Indicator
import com.shizhefei.view.indicator.RecyclerIndicatorView

class All2VideoMomentFragment : BaseFragment() {

    private val viewPager by bind<ViewPager2>(R.id.vp)
    private val indicatorView by bind<RecyclerIndicatorView>(R.id.ivTop)
    /**
     * Index 0 is AllFragment and index 1 is VideoFragment, matching the order of titleList.
     */
    private val fragments = mutableListOf<BaseFragment>()
    /**
     * Built on first access; the videos title sits at index 1, which the select listener finds
     * through indexOf.
     */
    private val titleList by lazy { mutableListOf<String>().apply {
        add(string(R.string.label_all_moment))
        add(string(R.string.label_videos))
    } }
    /**
     * Written by the pager callback and read by getCurrentFragment; it starts at 0, the first tab.
     */
    private var currentPosition = 0

    override val layoutResId: Int = R.layout.fragment_all2video_moment

    override fun initView(root: View) {
        // The fragments must exist before initViewPager passes them in, and initIndicator runs
        // after binding, so its adapter and listeners are set last.
        initFragments()
        initViewPager()
        initIndicator()
        initSubpageObserver()
    }

    private fun initSubpageObserver() {
        // Tied to this fragment's lifecycle. A sub-page of /moment/video moves the pager to index
        // 1 only while the main page is /tabAppCenter/appCenter; any other combination is ignored.
        PageManger.getInstance().subPage.observe(this) {
            if(PageManger.getInstance().mainPage.value != "/tabAppCenter/appCenter") return@observe
            if (it == "/moment/video") {
                viewPager.currentItem = 1
            }
        }
    }

    private fun initViewPager() {
        // Both states use size 15, so only colour and font set the selected tab apart.
        viewPager.bindTitle2Indicator(
            indicatorView, titleList, fragments, childFragmentManager, lifecycle,
            unSelectColor = com.ralrofen.common.R.color.color_888888,
            layoutId = com.ralrofen.common.R.layout.item_tab_title_fisrt_level,
            unSelectTextSize = 15,
            selectTextSize = 15,
            selectFont = com.ralrofen.libs.R.font.mm_hind_medium
        )
        // Keeps currentPosition in step with every page change, swipes included.
        viewPager.registerOnPageChangeCallback(object :ViewPager2.OnPageChangeCallback(){
            override fun onPageSelected(position: Int) {
                currentPosition = position
            }
        })
    }

    private fun initIndicator() {

        indicatorView.adapter = object : Indicator.IndicatorAdapter() {

            override fun getCount(): Int {
                return titleList.size
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                // Reuses convertView when given; otherwise inflates the first-level tab layout
                // without attaching it to parent.
                val tabView : View = convertView
                    ?: LayoutInflater.from(indicatorView.context)
                        .inflate(com.ralrofen.common.R.layout.item_tab_title_fisrt_level, parent, false)
                tabView.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator).let {
                    it.text = titleList[position]
                    (parent as LinearLayout).gravity = Gravity.CENTER
                    it.isAllCaps = true
                    // At bind time only the tab at the indicator's current item gets the bold
                    // font; the transition listener sets fonts while switching.
                    if (indicatorView.currentItem == position) {
                        it.typeface = ResourcesCompat.getFont(it.context, com.ralrofen.libs.R.font.mm_hind_bold)
                    }
                }
                return tabView
            }
        }
        indicatorView.setOnTransitionListener { view, position, progress ->
            val indicatorView = this.indicatorView
            // Progress blends the colours: at 0 the text is color_888888, at 1 it is text_theme,
            // and at 0.5 it is an even mix. The background moves from text_sub_theme to text_theme
            // in the same way.
            val selectColor = ArgbEvaluator().evaluate(
                    progress, indicatorView.color(com.ralrofen.common.R.color.color_888888), indicatorView.color(com.ralrofen.common.R.color.text_theme)
            ) as Int
            val bgColor = ArgbEvaluator().evaluate(
                progress, indicatorView.color(com.ralrofen.common.R.color.text_sub_theme), indicatorView.color(com.ralrofen.common.R.color.text_theme)
            ) as Int
            indicatorView.getItemView(position)!!.let {
                val textView = it.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator)
                textView.setTextColor(selectColor)
                textView.typeface = ResourcesCompat.getFont(
                        textView.context,
                        when {
                            // Bold when this tab is the current one or the transition has fully
                            // arrived at exactly 1.0; otherwise medium.
                            indicatorView.currentItem == position -> com.ralrofen.libs.R.font.mm_hind_bold
                            progress.toDouble() == 1.0 -> com.ralrofen.libs.R.font.mm_hind_bold
                            else -> com.ralrofen.libs.R.font.mm_hind_medium
                        })
                val select = indicatorView.currentItem == position
                val size = 15f
                textView.setTextSize(size)
            }
            // The count label and the scroller are looked up null-safely, so a tab view without
            // them is left unchanged.
            indicatorView.getItemView(position)?.also {
                it.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicatorNum)?.let { num->
                    num.setTextColor(selectColor)
                    num.typeface = ResourcesCompat.getFont(
                        num.context,
                        when {
                            indicatorView.currentItem == position -> com.ralrofen.libs.R.font.mm_hind_bold
                            progress.toDouble() == 1.0 -> com.ralrofen.libs.R.font.mm_hind_bold
                            else -> com.ralrofen.libs.R.font.mm_hind_medium
                        })
                    val select = indicatorView.currentItem == position
                    val size = 15f
                    num.setTextSize(size)
                }
            }

            indicatorView.getItemView(position)?.also {
                it.findViewById<View>(com.ralrofen.common.R.id.indicatorScroller)?.let { scroller->
                    scroller.setBackgroundColor(bgColor)
                }
            }
        }
        indicatorView.setOnIndicatorItemClickListener { clickItemView: View?, position: Int -> false }
        indicatorView.setOnItemSelectListener { selectItemView, select, pre ->
            // The videos tab opens the video page and the pager stays on the first tab
            if (select == titleList.indexOf(string(R.string.label_videos))) {
                go("/moment/tiktokVideo")
                // Both are set back to 0 so the pager and the indicator agree on the first tab.
                viewPager.currentItem = 0
                indicatorView.currentItem = 0
            }
        }
    }

    fun getCurrentFragment(): BaseFragment? {
        // Returns null when currentPosition is past the list; for example, with fragments still
        // empty and currentPosition 0, the check 0 > 0 fails.
        return if (fragments.size > currentPosition) fragments[currentPosition] else null
    }

    private fun initFragments() {
        // Clearing first keeps the list at exactly two entries if initView runs again.
        fragments.clear()
        fragments.add(AllFragment().apply {
            arguments = bundleOf(
                    "key_profile_id" to 0
            )
            // The callback moves the pager to this child's index, 0, unless the current page is
            // already an AllFragment.
            appendParentPageChange {
                if (fragments[viewPager.currentItem] !is AllFragment) {
                    viewPager.currentItem = fragments.indexOf(this)
                }
            }
        })
        fragments.add(VideoFragment().apply {
            arguments = bundleOf(
                    "key_profile_id" to 0
            )
            // Same as above for the videos child, whose index is 1.
            appendParentPageChange {
                if (fragments[viewPager.currentItem] !is VideoFragment) {
                    viewPager.currentItem = fragments.indexOf(this)
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each child gets every result whatever its request code, so a child has to ignore codes
        // it did not start.
        fragments.forEach {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }
}
