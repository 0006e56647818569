/*
 * Shows one user's posts as a swipeable set of tabs, with a pager of fragments under a title
 * indicator. The tab titles and the fragment list are built separately from the same boolean
 * resource flags, in the same order, so position N means the same tab in both.
 * initBeforeSetContent reads the intent extras and builds the fragments before initView binds them
 * to the pager and picks the start tab. EventBus delivers two events on the main thread: one
 * closes the screen when the shown user is blocked, the other may clear the cached timeline.
 */
package com.ralrofen.moment.ui.moments

import android.content.Intent
import androidx.core.os.bundleOf
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.event.UpdateProfileMomentsEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.extend.updateNewTips
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.moment.R
import com.ralrofen.moment.ui.companion.CompanionFragment
import com.ralrofen.moment.ui.merge.AllFragment
import com.ralrofen.moment.ui.merge.LuxuryFragment
import com.ralrofen.moment.ui.merge.VideoFragment
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.R as LibsR

class UserMomentActivity : BaseActivity() {

    private val viewPager by bind<ViewPager2>(R.id.vp)
    private val indicatorView by bind<CustomMasonRecyclerIndicatorView>(R.id.indicatorView)

    /**
     * Indexed in parallel with titleList, and onPageSelected reads titleList by pager position, so
     * a tab added here must be added to titleList at the same position.
     */
    private val fragments = mutableListOf<BaseFragment>()
    private var isSelf: Boolean = false
    private var name: String = ""
    private var profileId: Int = 0

    /**
     * Uses the same flag order as initFragments. For example, with blog and companion on and video
     * and luxury off, it yields [blogs, moments, companion] to match [blog list, AllFragment,
     * CompanionFragment].
     */
    private val titleList: List<String> by lazy {
        mutableListOf<String>().apply {
            if (boolean_(CommonR.bool.app_has_blog)) {
                add(string(CommonR.string.blogs_upper))
            }
            add(string(CommonR.string.moments_upper))
            if (boolean_(CommonR.bool.moment_need_video_tab)) {
                add(string(R.string.label_videos))
            }
            if (boolean_(CommonR.bool.moment_need_luxury_tab)) {
                add(string(R.string.label_luxury_title))
            }
            if (boolean_(CommonR.bool.has_companion_event)) {
                add(string(CommonR.string.label_companion_tab))
            }
        }
    }
    /**
     * Both flags are read from the intent in initViewPager.
     */
    private var goToBlog: Boolean = false
    private var goToEvent: Boolean = false

    /**
     * Running sum of every UpdateProfileMomentsEvent count received since the screen was created.
     */
    private var momentsCount = 0

    /**
     * Runs before the layout is set, so the fragments exist before initView binds them. A missing
     * profile extra leaves profileId at 0. With no logged-in user the right side of the comparison
     * is null, so isSelf is false.
     */
    override fun initBeforeSetContent() {
        EventBusHelper.register(this)
        profileId = intent.getIntExtra("key_profile_id", 0)
        name = intent.getStringExtra("key_title_name").orEmpty()
        val user = UserManager.getInstance().user
        isSelf = profileId == user?.userId?.toInt()
        initFragments()
    }

    private fun initFragments() {
        fragments.clear()
        if (boolean_(CommonR.bool.app_has_blog)) {
            val hasBlogFollowFeat = boolean_(CommonR.bool.has_blog_follow)
            // The router result is cast directly, so any result that is not a BaseFragment throws
            // a ClassCastException here.
            val blogListFragment = go("/blog/list") as BaseFragment
            blogListFragment.arguments = bundleOf(
                "key_profile_id" to profileId,
                "hasFollowFeat" to hasBlogFollowFeat,
                "key_has_other_blog" to false
            )
            fragments.add(blogListFragment)
        }

        val allFragment = AllFragment().also {
            it.arguments = bundleOf("key_profile_id" to profileId)
            // The callback moves the pager only when the page shown now is not an AllFragment.
            it.appendParentPageChange {
               if (fragments[viewPager.currentItem] !is AllFragment) {
                   viewPager.currentItem = fragments.indexOf(it)
               }
            }
        }

        fragments.add(allFragment)

        if (boolean_(CommonR.bool.moment_need_video_tab)) {
            val videoFragment = VideoFragment().also {
                it.arguments = bundleOf(
                    "key_profile_id" to profileId,
                    "key_moment_type" to 1
                )
                it.appendParentPageChange {
                    if (fragments[viewPager.currentItem] !is AllFragment) {
                        viewPager.currentItem = fragments.indexOf(it)
                    }
                }
            }
            fragments.add(videoFragment)
        }

        if (boolean_(CommonR.bool.moment_need_luxury_tab)) {
            val luxuryFragment = LuxuryFragment().also {
                it.arguments = bundleOf(
                    "key_profile_id" to profileId,
                    "key_moment_type" to 2
                )
            }
            fragments.add(luxuryFragment)
        }

        if (boolean_(CommonR.bool.has_companion_event)) {
            val companionFragment = CompanionFragment().also { it.arguments = bundleOf("key_profile_id" to profileId) }
            fragments.add(companionFragment)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_user_moment_list
    }

    /**
     * The pager is set up first, then the toolbar. Your own profile gets the "my posts" title.
     * Another user gets the formatted title, uppercased in the default locale. If the name is
     * empty and it is not your own profile, no centre title is set.
     */
    override fun initView() {
        initViewPager()

        toolbar.left(CommonR.drawable.icon_back)?.click { finish() }
        if (isSelf) {
            toolbar.center(
                string(CommonR.string.label_my_posts),
                CommonR.color.text_theme
            )
        } else if (name.isNotEmpty()) {
            toolbar.center(
                string(CommonR.string.label_xx_posts, name).uppercase(Locale.getDefault()),
                CommonR.color.text_theme,
                )
        }
        // Posted to the indicator's message queue so the badge update runs after the current setup
        // work has finished.
        indicatorView.post {
            updateIndicatorText()
        }
    }

    private fun initViewPager() {
        viewPager.bindTitle2Indicator(
            indicatorView, titleList, fragments, supportFragmentManager, lifecycle,
            layoutId = CommonR.layout.item_tab_title_fisrt_level_with_scrollbar,
            unSelectTextSize = 15,
            selectTextSize = 15,
            unSelectFont = LibsR.font.mm_hind_semi_bold,
            selectFont = LibsR.font.mm_hind_semi_bold,
        )
        // The indicator is hidden only when all four flags are off, which leaves the moments tab
        // as the only page.
        if (!boolean_(CommonR.bool.app_has_blog) &&
            !boolean_(CommonR.bool.moment_need_video_tab) &&
            !boolean_(CommonR.bool.moment_need_luxury_tab) &&
            !boolean_(CommonR.bool.has_companion_event)
        ) {
            indicatorView.gone()
        }
        goToBlog = intent.getBooleanExtra("key_go_to_blog", false)
        goToEvent = intent.getBooleanExtra("key_go_to_event", false)
        // goToEvent takes priority over goToBlog. Because the companion tab is always appended
        // last, size - 1 selects it.
        if (goToEvent) {
            if (boolean_(CommonR.bool.has_companion_event) && fragments.isNotEmpty()) {
                viewPager.currentItem = fragments.size - 1
            }
        } else {
            // This only applies when the blog tab exists. Index 0 is then the blog tab and index 1
            // is moments. Without the blog tab, the pager stays on its first page, which is
            // moments.
            if (boolean_(CommonR.bool.app_has_blog) && fragments.isNotEmpty()) {
                if (goToBlog) {
                    viewPager.currentItem = 0
                } else {
                    viewPager.currentItem = 1
                }
            }
        }
        // Selecting the companion tab stores the flag and refreshes its badge. The match is made
        // by title text, not by fragment type.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                val title = titleList[position]
                if (title == string(CommonR.string.label_companion_tab)) {
                    SharedPreferenceUtil.put("show_companion_new", true)
                    updateIndicatorText()
                }
            }
        })
    }

    /**
     * The stored flag defaults to false, so the "new" tip stays on the companion tab until the tab
     * has been selected once. After that the stored true value hides it on every later launch.
     */
    private fun updateIndicatorText() {
        if (boolean_(CommonR.bool.has_companion_event)) {
            val index = titleList.indexOf(string(CommonR.string.label_companion_tab))
            if (index >= 0) {
                val needShowNew = SharedPreferenceUtil.get("show_companion_new", false)
                if (!needShowNew) {
                    indicatorView.updateNewTips(index, true)
                } else {
                    indicatorView.updateNewTips(index, false)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every fragment receives the result, not only the one that started the request.
        fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    /**
     * The event's userId is a String, so profileId is converted before the comparison. The screen
     * closes only when this profile's isBlocked is exactly 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun stateEvent(event: UpdateUserStateEvent) {
        if (event.userId != profileId.toString()) {
            return
        }
        if (event.isBlocked == 1) {
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun profileMomentsEvent(event: UpdateProfileMomentsEvent) {
        // The counts add up across events. For example, +1 then -1 brings the sum back to 0. A
        // single event with count 0 also leaves it at 0.
        momentsCount += event.count
        // The cached lastTimeline is replaced with an empty list only on your own profile, and
        // only when the sum is exactly zero.
        if (isSelf && momentsCount == 0) {
            //先清除缓存数据
            UserManager.getInstance().user?.lastTimeline = arrayListOf()
        }
    }
}
