/*
 * Shows a paged list of one profile's friendly jokes, fetched as timeline entries, and routes
 * open, report, delete and block actions from each row to the methods below. initView reads the
 * intent extras, wires the list, refresh layout and scroll-to-top button, loads page one and
 * registers on the event bus; onDestroy unregisters it. requestData fills the adapter and advances
 * currentPage, while the bus handlers patch adapter.data in place when entries are deleted, liked,
 * commented on or their authors blocked. After a successful load or a MomentStateEvent,
 * updateFriendlyJokes sends the first joke's text and myJokesCount to the stored user (own profile
 * only) and to other screens.
 */
package com.ralrofen.module_center.joke

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.EditProfileContentDialog
import com.ralrofen.common.event.BisexualJokesStateEvent
import com.ralrofen.common.event.UpdateFriendlyJokeEvent
import com.ralrofen.common.event.UpdateJokesEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int_
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import com.ralrofen.moment.event.MomentStateEvent
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.shuyu.gsyvideoplayer.GSYVideoManager
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserFriendlyJokesActivity : BaseActivity() {

    private val fab: ImageButton by bind(R.id.fab)
    private val appBarLayout: AppBarLayout by bind(R.id.appbar_layout)
    private val smartRefresh: SmartRefreshLayout by bind(R.id.smartRefresh)
    private val recyclerView: RecyclerView by bind(R.id.dataList)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val addMenu: ImageView by bind(R.id.iv_add_menu)
    private val tvTitle: TextView by bind(R.id.tv_title)

    private lateinit var adapter: JokeListAdapter
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    /**
     * Next page to ask for on load-more. A refresh always asks for page 1 and, if rows came back,
     * sets this to 2, so after pages 1 and 2 have loaded it holds 3.
     */
    private var currentPage = 1
    /**
     * Read from the intent, 0 when the extra is absent; matched against the logged-in user's id
     * for isSelf and against blocked users in stateEvent.
     */
    private var profileId = 0
    private var name: String = ""
    /**
     * Overwritten in initView with the extra or an empty string, then passed unchanged to the
     * report screen.
     */
    private var reportUserInfo: String = " "
    private var isSelf = false
    /**
     * Starts from the stored user's friendlyJokeCnt, goes down by one on each delete event, and is
     * replaced by the server's count after an edit or by the count in UpdateJokesEvent.
     */
    private var myJokesCount = 0
    /**
     * Read on first use; initView reads it at once, so the !! makes the screen fail to open when
     * no user is stored.
     */
    private val userInfo: UserEntity by lazy {
        UserManager.getInstance().user!!
    }

    override fun getLayoutId(): Int = R.layout.activity_user_friendly_jokes

    override fun initView() {
        profileId = intent.getIntExtra("key_profile_id", 0)
        name = intent.getStringExtra("key_title_name").toString()
        reportUserInfo = intent.getStringExtra("user_info").orEmpty()
        // With no stored user the left side is null, which never equals an Int, so isSelf is
        // false.
        isSelf = UserManager.getInstance().user?.userId?.toInt() == profileId
        addMenu.visible(isSelf)
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        // The owner sees the fixed toolbar title; anyone else sees tvTitle built from the
        // uppercased profile name.
        if (isSelf) {
            tvTitle.gone()
            toolbar.center(com.ralrofen.common.R.string.app_center_friendly_jokes.string())
        } else {
            tvTitle.visible()
            tvTitle.text = getString(R.string.user_friendly_jokes, name.uppercase())

        }
        myJokesCount = userInfo.friendlyJokeCnt
        // The add menu opens the edit screen by route rather than showing a dialog here.
        listOf(addMenu).clicks {
            "/tabAppCenter/edit_friendly_jokes".go()
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The four callbacks open the detail screen, open the report screen, ask before deleting
        // and ask before blocking.
        adapter = JokeListAdapter(::goDetail, ::report, ::deleteDialog, ::block)
        // The adapter shows this view in place of rows whenever its data list is empty.
        adapter.setEmptyView(createEmptyView())
        recyclerView.adapter = adapter
        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        smartRefresh.setOnRefreshListener {
            requestData(true)
        }
        smartRefresh.setOnLoadMoreListener {
            requestData(false)
        }
        // Jumps to the top, hides the button at once rather than waiting for the scroll listener,
        // and re-expands the collapsed app bar with animation.
        fab.click {
            recyclerView.scrollToPosition(0)
            fab.visible(false)
            appBarLayout.setExpanded(true, true)
        }
        autoVisPinButton()
        // Page one is loaded here; because the adapter is still empty, requestData shows the
        // full-screen loading view.
        requestData(true)
        EventBusHelper.register(this)
    }

    private fun showAddDialog() {
        val title = com.ralrofen.common.R.string.edit_profile_friendly_jokes.string()
        val hint = com.ralrofen.common.R.string.edit_profile_friendly_jokes_hint.string()
        val maxLength = int_(com.ralrofen.common.R.integer.experience_condition_max_limit)
        val minLength = int_(com.ralrofen.common.R.integer.experience_condition_min_limit)
        EditProfileContentDialog(
            this,
            title,
            maxLength,
            minLength,
            "",
            hint,
            0,
            17,
            {
                // The typed text is written to the cached user before the request; editMySelfJokes
                // then replaces the whole user with the server's copy on success.
                userInfo.friendlyJoke = it
                editMySelfJokes(it)
            },
            null,
            false,
            true
        ).show()
    }

    /**
     * Ties the button to the list's vertical scroll offset: hidden at offset 0, shown at any
     * offset above it.
     */
    private fun autoVisPinButton() {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (recyclerView.computeVerticalScrollOffset() <= 0) {
                    fab.visible(false)
                } else {
                    fab.visible(true)
                }

            }
        })

    }

    /**
     * Reuses the shared empty layout with its icon and title hidden, shows the no-jokes text, and
     * turns the reload button into a link to the edit screen.
     */
    private fun createEmptyView(): View {
        val view = UIHelper.inflate(this, R.layout.layout_joke_empty_view)
        view.findViewById<View>(R.id.ivIcon).gone()
        view.findViewById<View>(R.id.tvEmptyTitle).gone()
        val emptyContentTV = view.findViewById<TextView>(R.id.tvEmptyContent)
        emptyContentTV.visible()
        emptyContentTV.text = R.string.label_no_jokes.string()
        val buttonTypeTV = view.findViewById<CustomUnderlineTextView>(R.id.btReload)
        buttonTypeTV.text = "ADD A JOKE"

        buttonTypeTV.click {
            "/tabAppCenter/edit_friendly_jokes".go()
        }
        return view
    }

    /**
     * An active refresh is finished before the header and footer are swapped.
     */
    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        if (smartRefresh.isRefreshing) {
            smartRefresh.finishRefresh()
        }
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
    }

    /**
     * Sends the single profile field; on success the server's user replaces the stored one, its
     * count becomes myJokesCount and is broadcast, and autoRefresh fires the refresh listener,
     * which calls requestData(true).
     */
    private fun editMySelfJokes(content: String) {
        val params = mapOf(
            "user[friendlyJoke]" to content,
        )
        ApiService.api.updateProfile(params).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                UserManager.getInstance().user = it
                myJokesCount = it.friendlyJokeCnt
                EventBusHelper.post(UpdateFriendlyJokeEvent(it.friendlyJoke, myJokesCount))
                smartRefresh.autoRefresh()
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * Refresh asks for page 1, load-more for currentPage; the other filters are fixed strings sent
     * as they are.
     */
    private fun requestData(refresh: Boolean = true) {
        val params = mutableMapOf<String, String>()

        if (refresh) {
            params["page"] = 1.toString()
        } else {
            params["page"] = currentPage.toString()
        }
        params["type"] = "15"
        params["profId"] = profileId.toString()
        params["offset"] = "30"
        params["filter[time]"] = "1"
        // The full-screen loader appears only when no rows are shown, so pull-to-refresh and
        // load-more keep the current rows visible.
        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }

        ApiService.api.getTimeLines(params)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = {

                if (it.isNotEmpty()) {
                    // The page only advances when rows arrived; an empty load-more leaves
                    // currentPage alone, so the next attempt asks for the same page again.
                    if (refresh) {
                        currentPage = 2
                    } else {
                        currentPage++
                    }
                }
                if (refresh) {
                    // A refresh drops the old rows; addData at data.size then appends the new
                    // ones, so load-more extends the list.
                    adapter.data.clear()
                }
                adapter.addData(adapter.data.size, it)

                if (adapter.data.isEmpty()) {
                    // With no rows the add menu is hidden even for the owner and the adapter's
                    // empty view takes over; otherwise only the owner sees it.
                    addMenu.gone()
                    dataLoading.showContentView()
                } else {
                    addMenu.visible(isSelf)
                    dataLoading.showContentView()
                }
                updateFriendlyJokes()
            }, onError = {

                if (adapter.data.isEmpty()) {
                    // With nothing on screen the error view offers a retry that reloads page 1;
                    // with rows already shown, the failure leaves them in place.
                    dataLoading.showErrorView {
                        requestData(true)
                    }
                } else {
                    dataLoading.showContentView()
                }

            }, onComplete = {
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }))
    }

    /**
     * Action 1003 is a deletion, posted by delete after the server confirms it; any other action
     * copies the posted entry's comment and like state onto the matching row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MomentStateEvent) {
        val action = event.action
        if (action == 1003) {
            // Goes down on every 1003 event, whether or not the deleted entry was in this list.
            myJokesCount--
            adapter.data.removeAll {
                it.timelineId == event.timeLineEntity.timelineId
            }

            // If no row is left whose userId differs from "-2", the remaining rows are cleared
            // too, so those rows alone never count as content.
            adapter.data.find {
                it.userId != "-2"
            } ?: adapter.data.clear()

            adapter.notifyDataSetChanged()

            // An emptied list reloads page 1 instead of showing the empty view straight away.
            if (adapter.data.isEmpty()){
                requestData(true)
            }
        } else {
            for (entity in adapter.data) {
                if (entity.timelineId == event.timeLineEntity.timelineId) {
                    entity.comments = event.timeLineEntity.comments
                    entity.liked = event.timeLineEntity.liked
                    entity.likers = event.timeLineEntity.likers
                    entity.likedCnt = event.timeLineEntity.likedCnt
                    entity.commentsCount = event.timeLineEntity.commentsCount
                    // Comments whose atCommentId matches a deleted id are removed after the copy.
                    if (event.deleteCommentIds.isNotEmpty()) {
                        for (s in event.deleteCommentIds) {
                            entity.comments.removeAll {
                                it.atCommentId == s
                            }
                        }
                    }

                    // For action 1001 only the heart and like count of a bound row are set in
                    // place, at the data index plus the header count; if the row is not bound
                    // nothing is redrawn, and if its views are missing the method returns before
                    // updateFriendlyJokes.
                    if (event.action == 1001) {
                        val headerLayoutCount = adapter.headerLayoutCount
                        val viewByPosition =
                            adapter.getViewByPosition(
                                headerLayoutCount + adapter.data.indexOf(entity), R.id.clOtherInfo
                            )
                        if (viewByPosition != null) {
                            val ivLikeAnim = viewByPosition.findViewById<LikeAnimView>(R.id.iv_heart)
                            val tvLikeCount = viewByPosition.findViewById<TextView>(R.id.tv_like_count)
                            if (ivLikeAnim != null && tvLikeCount != null) {
                                ivLikeAnim.isSelected = entity.liked == 1
                                // A count below 1 hides the label instead of showing 0.
                                if (entity.likedCnt < 1) {
                                    tvLikeCount.invisible()
                                } else {
                                    tvLikeCount.text = entity.likedCnt.formatter()
                                    tvLikeCount.visible()
                                }
                            } else {
                                return
                            }
                        }

                    } else {
                        // Other actions rebind the whole row at its header-offset position.
                        val headerLayoutCount = adapter.headerLayoutCount
                        adapter.notifyItemChanged(
                            headerLayoutCount + adapter.data.indexOf(
                                entity
                            )
                        )
                    }
                    // Only the first row with this timelineId is updated.
                    break
                }
            }
        }
        updateFriendlyJokes()
    }

    /**
     * When a user is blocked their entries are removed, then their comments are stripped from the
     * remaining entries and commentsCount is lowered by the number removed; e.g. a post with 5
     * comments, 2 by that user, goes to 3. Ignored when the list is empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (adapter.data.isEmpty()) return
        if (event.isBlocked == 1) {
            adapter.data.removeAll {
                it.userId == event.userId
            }

            adapter.notifyDataSetChanged()

            var hasAnyChange = false
            for (entity in adapter.data) {
                var count = 0
                for (t in entity.comments) {
                    if (t.userId == event.userId) {
                        count++
                    }
                }
                if (count > 0) {
                    entity.comments.removeAll {
                        it.userId == event.userId
                    }
                    entity.commentsCount -= count
                    hasAnyChange = true
                }
            }
            if (hasAnyChange) adapter.notifyDataSetChanged()

            // If blocking emptied the list, page 1 is requested again.
            if (adapter.data.isEmpty()){
                requestData(true)
            }

        }
    }

    /**
     * The whole entry is passed to the detail screen as JSON, with a flag saying whether the
     * keyboard should open.
     */
    private fun goDetail(timeLineEntity: TimeLineEntity, showSoftKey: Boolean) {
        "/tabAppCenter/jokes_details".go {
            withString("jokes_info", JsonUtil.toJson(timeLineEntity))
            withBoolean("show_key_board", showSoftKey)
        }

    }

    /**
     * Confirming shows the loader; delete's onComplete dismisses it.
     */
    private fun deleteDialog(item: TimeLineEntity) {
        CustomAlertDialog(
            this,
            leftText = getString(R.string.delete_joke_dialog_content),
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            rightAction = {
                showLoading()
                delete(item)

            },
        ).show()
    }

    /**
     * Success does not touch the list here; the posted 1003 event reaches onEvent and any other
     * subscribers, which remove the entry.
     */
    private fun delete(timeLine: TimeLineEntity) {
        ApiService.api.deleteTimeline(timeLine.timelineId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = {
                EventBusHelper.post(MomentStateEvent(timeLine, 1003))
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
                dismissLoading()
            }))
    }

    /**
     * The dialog supplies the report value sent with the block request. The block event is posted
     * only when the server's result is true, but the cached user info is removed on any successful
     * response. The dialog's report action opens the report screen instead.
     */
    private fun block(item: TimeLineEntity) {
        BlockUserDialog(this, { report ->
            ApiService.api.blockUser(
                item.userId,
                report
            ).compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(
                    HttpResultSubscriber(
                        this,
                        onSuccess = {
                            if (it.result) {
                                EventBusHelper.post(
                                    UpdateUserStateEvent(item.userId, isBlocked = 1)
                                )
                            }
                            UserManager.getInstance().removeUserInfo(item.userId)
                        },
                        onError = {
                            ToastUtils.textToast(it.message)
                        }
                    )
                )
        }, reportAction = {
            report(item)
        }).show()
    }

    /**
     * Opens the report screen for this entry with a fixed report type and the profile info taken
     * from the intent.
     */
    private fun report(item: TimeLineEntity) {
        "/setting/report_feedback".go(this) {
            withString("user_id", item.userId)
            withString("type_report", "6")
            withString("moment_id", item.timelineId)
            withBoolean("is_video", false)
            withBoolean("is_show_chats", true)
            withString("user_info", reportUserInfo)
        }
    }

    /**
     * Video playback pauses and resumes with the activity.
     */
    override fun onPause() {
        super.onPause()
        GSYVideoManager.onPause()
    }

    override fun onResume() {
        super.onResume()
        GSYVideoManager.onResume(false)
    }

    /**
     * Unregisters from the bus before releasing players so no handler runs against a closing
     * screen.
     */
    override fun onDestroy() {
        EventBusHelper.unregister(this)
        GSYVideoManager.releaseAllVideos()
        super.onDestroy()
    }

    /**
     * A second subscriber to the block event: if the blocked user is the owner of the profile
     * shown, the screen closes.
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
    fun jokeStateEvent(event: BisexualJokesStateEvent) {
        val entity = adapter.data.find {
            it.timelineId == (event.comment?.timelineId ?: "")
        }

        if (entity != null) {
            val comment = event.comment
            if (comment != null) {
                // A deleted comment is removed by commentId and the count lowered by one; a new
                // comment is put first and the count raised by one.
                if (event.deleteComment) {
                    entity.comments.removeIf { it.commentId == event.comment!!.commentId }
                    entity.commentsCount -= 1
                } else {
                    entity.comments.add(0, event.comment!!)
                    entity.commentsCount += 1
                }
            }
            // A liked value of -1 leaves like state alone; 0 lowers likedCnt by one and 1 raises
            // it, while any other value only sets liked.
            if (event.liked != -1) {
                entity.liked = event.liked
                if (event.liked == 0) {
                    entity.likedCnt -= 1
                } else if (event.liked == 1) {
                    entity.likedCnt += 1
                }
            }
            // The row is refreshed at its raw data index, without adding the header count.
            val indexOfFirst = adapter.data.indexOfFirst { it.timelineId == entity.timelineId }
            if (indexOfFirst > -1 && indexOfFirst < adapter.data.size) {
                adapter.notifyItemChanged(indexOfFirst)
            }
        }
    }

    /**
     * Takes the first row's timelineDes, or an empty string for an empty list. It is saved to the
     * stored user only on one's own profile, but the event is posted for every profile.
     */
    private fun updateFriendlyJokes() {
        var text = ""
        if (adapter.data.isNotEmpty()) {
            text = adapter.data[0].timelineDes
        }
        if (isSelf) {
            UserManager.getInstance().user?.also {
                it.friendlyJoke = text
                it.friendlyJokeCnt = myJokesCount
            }
            UserManager.getInstance().saveUser()
        }
		EventBusHelper.post(UpdateFriendlyJokeEvent(text, myJokesCount))
    }

	/**
	 * Takes the count from the event and reloads page 1; the load's success then sends that count
	 * through updateFriendlyJokes.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun updateJokeEvent(event: UpdateJokesEvent) {
		myJokesCount = event.count
        requestData(true)
    }

    /**
     * If a video is in full screen, Back only leaves full screen and the activity stays open.
     */
    override fun onBackPressed() {
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }
        super.onBackPressed()
    }
}
