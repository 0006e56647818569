/*
 * Shows a vertically paged feed of video moments, loaded page by page from the timeline API, and
 * plays the video on the selected page. From each page the user can like, comment, follow, report,
 * block or delete. initView wires it up in a fixed order: empty view text, first request,
 * indicator, bottom bar, badges, pager, then refresh and EventBus registration. createRequest
 * builds the query from currentVideoPage and the sort held by VideoFilterManager, fills dataList
 * (the list passed to TiktokVideoPageAdapter), and starts playback through playPosition. EventBus
 * handlers edit dataList in place and notify the adapter; choosing a bottom tab or another
 * indicator title writes an index to PageManger and finishes this activity.
 */
package com.ralrofen.moment.tiktok_video.activity

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.blankj.utilcode.util.ActivityUtils
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarItemView
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.badgeview.QBadgeView
import com.ralrofen.common.data.VideoFilterManager
import com.ralrofen.common.data.entity.BadgeEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.FilterPopupWindow
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.UpdateProfileVideoEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.common.extend.CustomMasonTextWidthColorBar
import com.ralrofen.common.guide.GuideHelper
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.applyImmersion
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.WindowInsetsHelper
import com.ralrofen.libs.insets.fixInsetsByMargin
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.moment.R
import com.ralrofen.moment.event.MomentStateEvent
import com.ralrofen.moment.new_moment.AddMomentActivity2
import com.ralrofen.moment.tiktok_video.TiktokAddVideoGuide
import com.ralrofen.moment.tiktok_video.TiktokSwipeGuide
import com.ralrofen.moment.tiktok_video.adapter.TiktokIndicatorAdapter
import com.ralrofen.moment.tiktok_video.adapter.TiktokVideoAdapterHolder
import com.ralrofen.moment.tiktok_video.adapter.TiktokVideoPageAdapter
import com.ralrofen.moment.tiktok_video.dialog.TiktokCommentDialog
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.shizhefei.view.indicator.slidebar.ScrollBar
import com.shuyu.gsyvideoplayer.GSYVideoManager

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TiktokVideoActivity : BaseActivity() {

    private val loadingView by bind<DataLoadingView>(R.id.load_view)
    private val csToolbar by bind<ConstraintLayout>(R.id.cs_toolbar)
    private val ivFilter by bind<ImageView>(R.id.iv_filter)
    private val vpVideoPage by bind<ViewPager2>(R.id.vp_video_page)
    private val refreshLayout by bind<SmartRefreshLayout>(R.id.refresh_layout)
    private val indicatorView by bind<CustomMasonRecyclerIndicatorView>(R.id.indicator_view)
    private val navigation by bind<BottomNavigationView>(R.id.navigation)
    private val ivAddMoment by bind<ImageView>(R.id.iv_add_moment)
    /**
     * Backing list of the feed, passed to the pager adapter at construction. It is cleared on
     * refresh, appended on each successful page and pruned by the block and delete event handlers;
     * the adapter is notified after each change.
     */
    private var dataList = mutableListOf<TimeLineEntity>()
    /**
     * Created on first use by getVideoMomentPopWindow and reused for every later tap on the filter
     * icon.
     */
    private var videoMomentPopupWindow: PopupWindow? = null
    /**
     * One-based page number sent as "page". Refresh resets it to 1, load-more increments it before
     * the request, and a failed load-more decrements it again.
     */
    private var currentVideoPage = 1
    private var tiktokPageAdapter: TiktokVideoPageAdapter? = null
    /**
     * The five badges are assigned in initBadge, one per bottom bar item, and updated by the badge
     * observer registered in initNavBar.
     */
    private lateinit var discoverBadge: QBadgeView
    private lateinit var appCenterBadge: QBadgeView
    private lateinit var messageBadge: QBadgeView
    private lateinit var contactBadge: QBadgeView
    private lateinit var meBadge: QBadgeView

    /**
     * Set when a block event releases playback. onResume then restarts the current page and clears
     * the flag, so this happens once per block.
     */
    private var blockEventConsumption = false

    /**
     * Stops the guide from being shown twice in one activity instance when playPosition runs again
     * before the guide's done callback has saved the preference.
     */
    private var guideIsInit = false

    companion object {
        /**
         * Preference key that becomes true only after every guide step has finished.
         */
        const val TIKTOK_VIDEO_GUIDE = "TIKTOK_VIDEO_GUIDE"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_tiktok_video
    }

    /**
     * setEmptyView runs before the first request so the empty text already matches the stored
     * sort. The request starts before initViewPage creates the adapter, and its success handler
     * reaches the adapter only through null-safe calls.
     */
    override fun initView() {
        WindowInsetsHelper.initWindowFlag(this)
        fixInsetsByMargin(csToolbar)
        fixInsetsByMargin(navigation)
        window.applyImmersion()
        click(ivFilter) {
            showVideoPopLogic(it)
        }
        loadingView.loadingView.setBackgroundColor(Color.BLACK)
        click(ivAddMoment) {
            // The VIDEO_ONLY extra opens the moment composer restricted to video.
            ActivityUtils.startActivity(Intent(this, AddMomentActivity2::class.java).putExtra("VIDEO_ONLY", true))
        }
        setEmptyView()
        createRequest(false, true)
        initIndicator()
        initNavBar()
        initBadge()
        initViewPage()
        initRefresh()
        // Registers the @Subscribe handlers below; onDestroy unregisters them.
        EventBusHelper.register(this)
    }

    /**
     * Indexes 0 to 4 follow the menu order of the bottom bar, which initNavBar also uses when it
     * maps tabs to main page indexes.
     */
    private fun initBadge() {
        discoverBadge = QBadgeView(this@TiktokVideoActivity)
        bindNavBadgeView(0, discoverBadge)
        appCenterBadge = QBadgeView(this@TiktokVideoActivity)
        bindNavBadgeView(1, appCenterBadge)
        messageBadge = QBadgeView(this@TiktokVideoActivity)
        bindNavBadgeView(2, messageBadge)
        contactBadge = QBadgeView(this@TiktokVideoActivity)
        bindNavBadgeView(3, contactBadge)
        meBadge = QBadgeView(this@TiktokVideoActivity)
        bindNavBadgeView(4, meBadge)
    }

    /**
     * Looks up the item view through the menu item's id and anchors the badge near the top right
     * of the icon. Example: with an item 120 px wide, a 24 px icon sitting 8 px below the item
     * top, and dp2Px(9) = 27, the offsets are (60 - 24 - 27, 8 - 27) = (9, -19).
     */
    private fun bindNavBadgeView(index: Int, badge: QBadgeView) {
        val item: MenuItem = navigation.getMenu().getItem(index)
        val item1 = navigation.findViewById<View>(item.itemId)
        val item2: NavigationBarItemView = item1 as NavigationBarItemView
        val icon: ImageView =
            item2.findViewById(com.google.android.material.R.id.navigation_bar_item_icon_view)
        // Widths and screen positions are zero until layout, so the offset is computed in a posted
        // runnable; the styling below is applied at once.
        item2.post {
            val iconW = icon.width
            val rightX = item2.width / 2
            val xOffset = rightX - iconW
            val iconLocation = IntArray(2)
            val itemLocation = IntArray(2)
            icon.getLocationOnScreen(iconLocation)
            item2.getLocationOnScreen(itemLocation)
            val iconY = iconLocation[1]
            val itemY = itemLocation[1]
            val yHeight = iconY - itemY
            badge.bindTarget(item2)
            badge.setGravityOffset(
                (xOffset - dp2Px(9)).toFloat(), (yHeight - dp2Px(9)).toFloat(), false
            )
        }
        badge.setShowShadow(false)
        badge.setBadgeTextSize(badge.dimen(com.ralrofen.common.R.dimen.badge_text_size).toFloat(), false)
        badge.setBadgePadding(badge.dimen(com.ralrofen.common.R.dimen.badge_padding).toFloat(), false)
        badge.setBadgeBackground(badge.drawable(com.ralrofen.common.R.drawable.bg_badge))
        badge.setBadgeTextColor(badge.color(com.ralrofen.common.R.color.badge_text_color))
    }

    /**
     * The bottom bar's first child is its menu view. Each item gets the white indicator selector
     * and a long-click listener that returns true. Index 2 gets its own white message icon
     * selector, and every other icon is tinted white.
     */
    private fun initNavBar() {
        val item = navigation.getChildAt(0)
        if (item is ViewGroup) {
            item.children.forEachIndexed { index, view ->
                view.findViewById<View>(com.ralrofen.common.R.id.nav_line_view)
                    .setBackgroundResource(R.drawable.selector_tab_indicator_white)
                view.setOnLongClickListener { true }
                val icon = view.findViewById<ImageView>(
                    com.google.android.material.R.id.navigation_bar_item_icon_view
                )
                if (index == 2) {
                    icon.setImageResource(R.drawable.selector_tab_message_white)
                } else {
                    icon.imageTintList = ColorStateList.valueOf(Color.WHITE)
                }
            }
        }
        // Marks the app center tab as current. This happens before the selection listener is
        // attached, so it does not trigger the finish below.
        navigation.selectedItemId = com.ralrofen.common.R.id.navigation_app_center
        disableShiftMode(navigation)
        // Each tab resets isConversationTab, writes its main page index (0 to 4) and closes this
        // screen, so the actual switch happens on the screen underneath. Unknown ids return false.
        navigation.setOnItemSelectedListener {
            PageManger.getInstance().isConversationTab.value = false
            when (it.itemId) {
                com.ralrofen.common.R.id.navigation_spark -> {
                    PageManger.getInstance().mainPageByIndex.value = 0
                    finish()
                    true
                }

                com.ralrofen.common.R.id.navigation_app_center -> {
                    PageManger.getInstance().mainPageByIndex.value = 1
                    finish()
                    true
                }

                com.ralrofen.common.R.id.navigation_message -> {
                    PageManger.getInstance().mainPageByIndex.value = 2
                    finish()
                    true
                }

                com.ralrofen.common.R.id.navigation_contacts -> {
                    PageManger.getInstance().mainPageByIndex.value = 3
                    finish()
                    true
                }

                com.ralrofen.common.R.id.navigation_profile -> {
                    PageManger.getInstance().mainPageByIndex.value = 4
                    finish()
                    true
                }

                else -> false
            }
        }
        // The me badge is private-album requests plus photo requests. The contacts badge changes
        // only for the four listed observe types, and messages combine new and unread counts. The
        // app center count is read from the LiveData's current value, not from the lambda
        // argument.
        BadgeManager.getInstance().badgeLiveData.observe(this) { badgeEntity: BadgeEntity ->
            meBadge.setBadgeNumber(badgeEntity.newRequestedPriAlbum + badgeEntity.newRequestedPhoto)
            when (badgeEntity.observeType) {
                "all", "likedme", "matched", "visitedme" -> {
                    contactBadge.setBadgeNumber(badgeEntity.newLikedMe + badgeEntity.newVisitedMe + badgeEntity.newMatched)
                }
            }
            messageBadge.setBadgeNumber(badgeEntity.newMessage + badgeEntity.unReadCount)
            appCenterBadge.setBadgeNumber(BadgeManager.getInstance().badgeLiveData.value!!.newDriftCount)
        }
    }

    /**
     * Sets the label visibility mode and turns off shifting on every item. An exception inside the
     * try is logged, and any items not yet processed stay as they were.
     */
    fun disableShiftMode(view: BottomNavigationView) {
        val menuView = view.getChildAt(0) as BottomNavigationMenuView
        try {
            menuView.labelVisibilityMode = 1
            for (i in 0 until menuView.childCount) {
                val item = menuView.getChildAt(i) as BottomNavigationItemView
                item.setShifting(false)
            }
        } catch (e: Exception) {
            Log.e("NavigationView", "Unable to get shift mode field", e)
        }
    }

    /**
     * A white 2dp bar under the titles marks the current indicator tab. The starting item is the
     * index of the "videos" title in titleList; indexOf gives -1 if that title is missing.
     */
    private fun initIndicator() {
        indicatorView.setScrollBar(
            CustomMasonTextWidthColorBar(
                this, indicatorView, Color.WHITE, dp2Px(2), ScrollBar.Gravity.BOTTOM
            )
        )
        val adapter = TiktokIndicatorAdapter(this)
        indicatorView.setAdapter(TiktokIndicatorAdapter(this))
        indicatorView.currentItem = adapter.titleList.indexOf(string(com.ralrofen.common.R.string.videos))
        // Tapping the videos title returns false and stays here. Any other title hands its index
        // to goFeatTab, which leaves this screen, and returns true.
        indicatorView.setOnIndicatorItemClickListener { _: View, i: Int ->
            val name: String = adapter.titleList[i]
            if (name == string(com.ralrofen.common.R.string.videos)) {
                false
            } else {
                goFeatTab(i)
                true
            }
        }
        // Applied to each title during transitions. The current item gets full alpha and 16sp;
        // others get half alpha, and 16sp only when selectPercent is exactly 1.0, otherwise 15sp.
        // Every branch of the font choice resolves to hind_semibold.
        indicatorView.setOnTransitionListener { _, position, selectPercent ->
            val itemView = indicatorView.getItemView(position)!!
            val tvIndicator = itemView.findViewById<TextView>(com.ralrofen.common.R.id.tvIndicator)
            tvIndicator.setTextColor(Color.WHITE)
            val mainColor =
                if (indicatorView.currentItem == position) 1.0f else 0.5f
            tvIndicator.alpha = mainColor
            val typeface = ResourcesCompat.getFont(
                tvIndicator.context,
                if (indicatorView.currentItem == position) com.ralrofen.libs.R.font.hind_semibold else {
                    when (selectPercent) {
                        1.0f -> {
                            com.ralrofen.libs.R.font.hind_semibold
                        }

                        else -> {
                            com.ralrofen.libs.R.font.hind_semibold
                        }
                    }
                }
            )
            tvIndicator.typeface = typeface
            tvIndicator.textSize =
                if (indicatorView.currentItem == position) 16F else if (selectPercent == 1.0f) 16F else 15F
        }
    }

    /**
     * The indicator index is written to subPageByIndex and the activity finishes, so the tab opens
     * on the screen beneath.
     */
    private fun goFeatTab(position: Int) {
        PageManger.getInstance().subPageByIndex.value = position
        finish()
    }

    /**
     * Runs only while the preference is false and no guide has been started here. The flag is set
     * before show so repeated playback starts do not stack guides. The preference is written only
     * when all steps complete, so an unfinished guide comes back on a later visit.
     */
    private fun initGuide(targetView: View) {
        if (!SharedPreferenceUtil[TIKTOK_VIDEO_GUIDE, false]!! && !guideIsInit) {
            guideIsInit = true
            GuideHelper.with(this)
                .addProvider(TiktokSwipeGuide())
                .addProvider(TiktokAddVideoGuide(targetView))
                .setAllDoneCallback {
                    SharedPreferenceUtil.put(TIKTOK_VIDEO_GUIDE, true)
                }
                .show()
        }
    }

    /**
     * Pull-to-refresh and auto load-more are both off, so new pages come only from a manual
     * pull-up. The refresh listener still resets the page and reloads without the full-screen
     * loading view.
     */
    private fun initRefresh() {
        refreshLayout.run {
            setEnableScrollContentWhenLoaded(false)
            setEnableAutoLoadMore(false)
            setEnableRefresh(false)
            setRefreshHeader(BaseListRefreshHeader(refreshLayout.context))
            setRefreshFooter(BaseListRefreshFooter(refreshLayout.context))
            if (isRefreshing)
                finishRefresh()
            setOnRefreshListener {
                currentVideoPage = 1
                createRequest(true, false)
            }
            setOnLoadMoreListener {
                // The page is advanced before the request; createRequest's error path steps it
                // back if the load fails.
                currentVideoPage++
                createRequest(false, false)
            }
        }
    }


    /**
     * Callbacks are passed to the adapter in order. The comment dialog writes the new count into
     * dataList and refreshes that page. Visits are marked only when the bool resource allows it.
     * There is also the more menu and hashtag navigation using the entry key and value. Playback
     * progress is tracked only for type "18" moments, and the last callback is follow.
     */
    private fun initViewPage() {
        tiktokPageAdapter = TiktokVideoPageAdapter(dataList, { position, item ->
            TiktokCommentDialog(this, item.timelineId, item.commentsCount) { count ->
                dataList[position].commentsCount = count
                tiktokPageAdapter?.changeCommentCount(position)
            }.show()
        }, { userId, videoAttachId ->
            if (boolean_(com.ralrofen.common.R.bool.app_need_mark_video_visit)) {
                markVideoVideoVisited(userId, videoAttachId)
            }
        }, { _, item ->
            showBottomDialog(item)
        }, {
            go(
                "/moment/hashTagMoments",
                this,
            ) {
                withLong("moment/hashTagMoments/id", it.key)
                withString("moment/hashTagMoments/title", it.value)
            }
        }, { timeline, progress, currentPosition, duration ->
            // "18" is the video timeline type
            if (timeline.timelineType == "18") {
                trackPlayEvent(progress, currentPosition, duration)
            }
        }, {
            followUser(it)
        })
        vpVideoPage.overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        // Keeps one neighbouring page on each side bound, so the next video's holder usually
        // exists when playPosition looks it up.
        vpVideoPage.offscreenPageLimit = 1
        vpVideoPage.adapter = tiktokPageAdapter
        // Switches playback only when the player reports a valid play position with this adapter's
        // tag and the newly selected page differs from it. If nothing is playing (position below
        // 0), swiping starts nothing here.
        vpVideoPage.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                val playPosition = GSYVideoManager.instance().playPosition
                if (playPosition >= 0) {
                    if (GSYVideoManager.instance().playTag == "TiktokVideoAdapterHolder") {
                        if (position != playPosition) {
                            AnalysisHelper.logEvent("Videos_Page_Scroll")
                            GSYVideoManager.releaseAllVideos()
                            this@TiktokVideoActivity.playPosition(position)
                        }
                    }
                }
            }
        })
    }

    /**
     * Toggles follow: a status of 0 sends 1, and any other value sends 0. On success, every loaded
     * item by that user is updated and its page notified, since one user can have several videos
     * in the feed.
     */
    private fun followUser(bean: TimeLineEntity) {
        val followStatus = if (bean.followStatus == 0) 1 else 0
        if (followStatus == 0) {
            AnalysisHelper.logEvent("Videos_Sort_Following_Click")
            AnalysisHelper.logEvent("Videos_Page_Unfollow_Click")
        } else {
            AnalysisHelper.logEvent("Videos_Page_Follow_Click")
        }
        ApiService.getApi().flowTimeline(bean.userId, followStatus)
            .compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                dataList.forEach { item ->
                    if (item.userId == bean.userId) {
                        val position = dataList.indexOf(item)
                        dataList[position].followStatus = followStatus
                        tiktokPageAdapter?.changeFollowStatus(position)
                    }
                }
            }, onError = { throwable: ApiException ->
                ToastUtils.textToast(throwable.message)
            }, onComplete = {}))
    }


    /**
     * A video counts as your own only when its userId equals the logged-in user's; with no user it
     * is treated as someone else's. Your own videos offer delete; others offer report and block.
     * The builder chain continues with the cancel button from whichever branch ran.
     */
    private fun showBottomDialog(item: TimeLineEntity) {
        val isSelfVideo = item.userId == UserManager.getInstance().user?.userId
        val builder = MoreDialog.Builder(this)
        (if (isSelfVideo) {
            builder.addDeleteItem {
                deleteDialog(item)
            }
        } else {
            builder.addReportItem {
                report(item)
            }
            builder.addBlockItem {
                block(item)
            }
        }).cancelButton(typeface = ResourcesCompat.getFont(this, com.ralrofen.libs.R.font.mm_hind_semi_bold))
            .build().show()
    }

    /**
     * Confirmation with an empty title; only the right button deletes.
     */
    private fun deleteDialog(item: TimeLineEntity) {
        CustomAlertDialog(
            this,
            "",
            getString(R.string.delete_moment_dialog_content),
            leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            rightAction = {
                delete(item)
            }
        ).show()
    }

    /**
     * The item is not removed here. The success handler posts action 1003, which onEvent in this
     * same activity receives and uses to drop the item and notify the adapter.
     */
    private fun delete(timeLine: TimeLineEntity) {
        ApiService.getApi().deleteTimeline(timeLine.timelineId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<BooleanEntity>(this, onSuccess = {
                EventBusHelper.post(MomentStateEvent(timeLine, 1003))
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {}))
    }

    /**
     * The dialog collects a reason before calling the API. UpdateUserStateEvent is posted only
     * when the response result is true, and onUpdateUserStateEvent here then removes that user's
     * videos. The cached user info is removed on any successful response.
     */
    private fun block(item: TimeLineEntity) {
        BlockUserDialog(this, { reason ->
            ApiService.getApi().blockUser(item.userId, reason)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber<BooleanEntity>(this, onSuccess = {
                    if (it.result) {
                        EventBusHelper.post(
                            UpdateUserStateEvent(item.userId, isBlocked = 1)
                        )
                    }
                    UserManager.getInstance().removeUserInfo(item.userId)
                }, onError = {
                    ToastUtils.textToast(it.message)
                }))
        }, reportAction = {
            report(item)
        }).show()
    }


    /**
     * Opens the report screen with the moment and author ids; is_video is true only for type "18".
     */
    private fun report(item: TimeLineEntity) {
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
            withString("type_report", "6")
            withString("moment_id", item.timelineId)
            withBoolean("is_video", item.timelineType == "18")
        }
    }


    /**
     * Result and errors are both ignored; nothing in the feed changes.
     */
    private fun markVideoVideoVisited(userId: String, videoAttachId: String) {
        ApiService.getApi().markVideoVisited(userId, videoAttachId).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<BooleanEntity>(onSuccess = {}, onError = {}, onComplete = {}))
    }

    /**
     * Positions the popup at the icon's left edge, with its top 10dp above the icon's bottom
     * (screen top plus measured height minus 10dp). The window is dimmed to 0.9 alpha, and the
     * popup's dismiss listener restores 1.0.
     */
    private fun showVideoPopLogic(filterView: View) {
        val lt = IntArray(2)
        filterView.getLocationOnScreen(lt)
        getVideoMomentPopWindow().showAtLocation(
            filterView,
            Gravity.NO_GRAVITY,
            lt[0],
            lt[1] + filterView.measuredHeight - dp2Px(10)
        )
        val lp = this.window.attributes
        lp.alpha = 0.9f
        this.window.attributes = lp
    }

    /**
     * Built once. On selection while a load, refresh or full-screen loading is in progress, the
     * popup is told to show the stored sort again and no request is made. Otherwise the new sort
     * is saved to VideoFilterManager, the empty text is updated, and the feed reloads from page 1
     * with the loading view.
     */
    private fun getVideoMomentPopWindow(): PopupWindow {
        if (videoMomentPopupWindow == null) {
            videoMomentPopupWindow = FilterPopupWindow(
                this,
                VideoFilterManager.getInstance().videoSortList,
                VideoFilterManager.getInstance().videoFilter.sortTypeEntity,
                {
                    if (refreshLayout.isLoading || refreshLayout.isRefreshing || loadingView.currentState == "type_loading") {
                        (videoMomentPopupWindow as FilterPopupWindow).notifyChoosePosition(
                            VideoFilterManager.getInstance().videoFilter.sortTypeEntity
                        )
                    } else {
                        val videoFilter = VideoFilterManager.getInstance().videoFilter
                        videoFilter.sortTypeEntity = it
                        VideoFilterManager.getInstance().videoFilter = videoFilter
                        setEmptyView()
                        createRequest(true, true)
                    }
                }
            )
            videoMomentPopupWindow?.setOnDismissListener {
                val lp = this@TiktokVideoActivity.window.attributes
                lp.alpha = 1.0f
                this@TiktokVideoActivity.window.attributes = lp
            }
        }
        return videoMomentPopupWindow!!
    }

    /**
     * A refresh forces page 1 before the query is built. isShowLoading controls only the
     * full-screen loading, content and empty states. isRefresh decides whether the list is
     * replaced or appended to.
     */
    private fun createRequest(isRefresh: Boolean, isShowLoading: Boolean) {
        val options: MutableMap<String, String> = HashMap()
        if (isRefresh) {
            currentVideoPage = 1
        }
        options["page"] = currentVideoPage.toString()
        options["type"] = "18,33"
        options["offset"] = "30"
        // When watched videos are being marked, already watched ones are also excluded from
        // results.
        if (boolean_(com.ralrofen.common.R.bool.app_need_mark_video_visit)) options["excludeWatched"] = "1"

        // Sort values have the form "key:value" and are sent as an extra query parameter
        VideoFilterManager.getInstance().videoFilter.sortTypeEntity.run {
            // Example: "filter[follow]:1" adds options["filter[follow]"] = "1". Values with no
            // colon, or more than one, add nothing.
            if (value.isNotEmpty() && value.contains(":")) {
                val split = value.split(":")
                if (split.size == 2) options[split[0]] = split[1]
            }
        }

        if (isShowLoading) {
            loadingView.showLoading()
        }
        ApiService.getApi().getTimeLines(options).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<List<TimeLineEntity>>(onSuccess = {
                if (currentVideoPage == 1) {
                    // An empty first page shows the empty view whether or not loading was shown; a
                    // later empty page changes nothing.
                    if (it.isEmpty()) {
                        loadingView.showEmptyView()
                    } else {
                        if (isShowLoading) loadingView.showContentView()
                    }
                } else {
                    if (isShowLoading) loadingView.showContentView()
                }
                if (isRefresh) {
                    // On refresh the old list is cleared and playback released before new items
                    // are added, so no holder keeps playing a removed video.
                    dataList.clear()
                    tiktokPageAdapter?.notifyDataSetChanged()
                    GSYVideoManager.releaseAllVideos()
                }
                if (it.isNotEmpty()) {
                    dataList.addAll(it)
                    tiktokPageAdapter?.notifyDataSetChanged()
                    if (isRefresh)
                        // Only a refresh jumps back to the first page, without animation;
                        // load-more keeps the current page.
                        vpVideoPage.setCurrentItem(0, false)
                    // Posted so the pager has laid out the new items before playPosition looks up
                    // the holder.
                    vpVideoPage.post {
                        playPosition(vpVideoPage.currentItem)
                    }
                }
            }, onError = {
                if (!isRefresh && !isShowLoading && currentVideoPage > 1) {
                    // A failed load-more keeps the loaded feed and steps back so the next pull
                    // requests the same page again.
                    currentVideoPage--
                    refreshLayout.finishLoadMore(false)
                } else {
                    // Any failure on a first load, refresh or filter change replaces the feed with
                    // the error view; its retry reloads from page 1 with loading.
                    loadingView.showErrorView {
                        createRequest(true, true)
                    }
                }
            }, onComplete = {
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }))
    }

    /**
     * After a 50 ms delay, reads ViewPager2's internal RecyclerView (its first child) and starts
     * the player of the holder at that position. If the holder is not bound yet, nothing plays and
     * the guide is not offered. The guide uses the add-moment button as its target.
     */
    private fun playPosition(position: Int) {
        vpVideoPage.postDelayed({
            val recyclerView = vpVideoPage.getChildAt(0) as RecyclerView
            recyclerView.findViewHolderForAdapterPosition(position)?.run {
                (this as TiktokVideoAdapterHolder).player.startPlayLogic()
                initGuide(this@TiktokVideoActivity.ivAddMoment)
            }
        }, 50)
    }

    override fun onBackPressed() {
        // When a full-screen player is open, back leaves full screen instead of closing the
        // activity.
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        GSYVideoManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Resumes the paused player; after a block, the current page is restarted once.
        GSYVideoManager.onResume(false)
        if (blockEventConsumption) {
            playPosition(vpVideoPage.currentItem)
            blockEventConsumption = false
        }

    }

    /**
     * Acts only on blocks of a user who has at least one loaded video. It releases playback, flags
     * onResume to restart it, and removes every video by that user. If the list becomes empty, it
     * requests again with loading shown at the current page number, since isRefresh is false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (event.isBlocked == 1) {
            tiktokPageAdapter?.run {
                if (dataList.isNotEmpty()) {
                    val item = dataList.find { it.userId == event.userId }
                    if (item != null) {
                        GSYVideoManager.releaseAllVideos()
                        blockEventConsumption = true
                        this@TiktokVideoActivity.dataList.removeAll { it.userId == event.userId }
                        this@TiktokVideoActivity.tiktokPageAdapter!!.notifyDataSetChanged()
                        if (this@TiktokVideoActivity.tiktokPageAdapter!!.dataList.isEmpty()) {
                            createRequest(false, true)
                        }
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MomentStateEvent) {
        // Each branch matches the event's moment by timelineId. The return exits onEvent after the
        // first match, so only one loaded copy is updated.
        when (event.action) {
            // Copies the like count and liked flag, then refreshes that page.
            1001 -> {
                dataList.forEachIndexed { index, moment ->
                    if (moment.timelineId == event.timeLineEntity.timelineId) {
                        dataList[index].likedCnt = event.timeLineEntity.likedCnt
                        dataList[index].liked = event.timeLineEntity.liked
                        tiktokPageAdapter?.changeLikeStatus(index)
                        return
                    }

                }
            }

            // Copies the comment count, then refreshes that page.
            1002 -> {
                dataList.forEachIndexed { index, moment ->
                    if (moment.timelineId == event.timeLineEntity.timelineId) {
                        dataList[index].commentsCount = event.timeLineEntity.commentsCount
                        tiktokPageAdapter?.changeCommentCount(index)
                        return
                    }
                }
            }

            // Releases playback whenever the list is non-empty, even if the moment is not loaded.
            // It removes the moment and refetches with loading when nothing is left. Playback is
            // not restarted here.
            1003 -> {
                tiktokPageAdapter?.run {
                    if (dataList.isNotEmpty()) {
                        GSYVideoManager.releaseAllVideos()
                        val item =
                            this@TiktokVideoActivity.dataList.find { it.timelineId == event.timeLineEntity.timelineId }
                        if (item != null) {
                            this@TiktokVideoActivity.dataList.remove(item)
                        }
                        tiktokPageAdapter?.notifyDataSetChanged()
                        if (this@TiktokVideoActivity.tiktokPageAdapter!!.dataList.isEmpty()) {
                            createRequest(false, true)
                        }
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddMomentEvent(event: UpdateProfileVideoEvent) {
        ToastUtils.textToast(
            string(com.ralrofen.common.R.string.video_success),
            toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS
        )
        // Reloads from page 1 after a successful upload so the new video shows at the top.
        createRequest(true, true)
    }

    /**
     * Percent reached at the previous progress callback, used to detect crossing each milestone.
     */
    private var lastProgress = 0L

    // Logs playback start, the 25/50/75% milestones and completion
    private fun trackPlayEvent(progress: Long, currentPosition: Long, duration: Long) {
        // Any report within the first second logs a start and resets milestones, so replaying a
        // video tracks it again.
        if (currentPosition < 1000) {
            AnalysisHelper.logEvent("Video_Play_Start")
            lastProgress = 0
            return
        }
        // Returning here also keeps the division below from using a zero progress.
        if (progress == 0L) {
            lastProgress = 0
            return
        }
        // Each milestone fires only on the callback that crosses it, because lastProgress is still
        // below the threshold.
        if (progress >= 25 && lastProgress < 25) {
            AnalysisHelper.logEvent("Video_Play_25%")
        }
        if (progress >= 50 && lastProgress < 50) {
            AnalysisHelper.logEvent("Video_Play_50%")
        }
        if (progress >= 75 && lastProgress < 75) {
            AnalysisHelper.logEvent("Video_Play_75%")
        }
        val progressIncrement = progress - lastProgress
        lastProgress = progress
        // Milliseconds per percent (integer division) times percent gained gives the time covered
        // since the last callback. Example: position 30000, progress 60, last 55 gives 500 × 5 =
        // 2500. With duration 32000, only 2000 ms remain, so completion is logged.
        val playedTimes = currentPosition / progress * progressIncrement
        if (duration - currentPosition < playedTimes) {
            AnalysisHelper.logEvent("Video_Play_Complete")
        }
    }


    override fun onDestroy() {
        // Unregistered first so no event handler touches the adapter or player during teardown;
        // all players are released last.
        EventBusHelper.unregister(this)
        super.onDestroy()
        GSYVideoManager.releaseAllVideos()
    }


    /**
     * The follow sort "filter[follow]:1" gets the no-followed-videos text and hides the upload
     * prompt. Any other sort gets the generic text and a visible prompt that opens the composer in
     * video-only mode. It is called before requests that can change the sort, so the text matches.
     */
    fun setEmptyView() {
        loadingView.emptyView.run {
            val isFollowEmpty =
                VideoFilterManager.getInstance().videoFilter.sortTypeEntity.value == "filter[follow]:1"
            if (isFollowEmpty) {
                findViewById<TextView>(R.id.tv_content).text =
                    string(R.string.content_no_followed_video)
            } else {
                findViewById<TextView>(R.id.tv_content).text = string(R.string.content_no_video)
            }
            findViewById<TextView>(R.id.tv_tiktok_video_empty).run {
                visible(!isFollowEmpty)
                click(this) {
                    ActivityUtils.startActivity(
                        Intent(this@TiktokVideoActivity, AddMomentActivity2::class.java).putExtra(
                            "VIDEO_ONLY", true
                        )
                    )
                }
            }
        }
    }

}
