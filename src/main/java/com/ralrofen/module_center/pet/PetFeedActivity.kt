/*
 * Shows a paged, sortable feed of photos requested with type "12", lets the user upvote, downvote,
 * delete, block and report them, and opens upload and detail screens. initView registers on the
 * EventBus, sets up sorting and refresh, builds the adapter and its empty view, then loads page 1.
 * Every request goes through request, which builds the query from sort and currentPage and then
 * either replaces or extends adapter.data. The EventBus subscribers patch or reload that same list
 * when other screens change likes, comments, uploads, deletions or block state. The activity
 * unregisters from the bus in onDestroy.
 */
package com.ralrofen.module_center.pet

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.TypePhotoFeedEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CancelLikeUserPhotoEvent
import com.ralrofen.common.event.DeletePhotoEvent
import com.ralrofen.common.event.LikeUserPhotoEvent
import com.ralrofen.common.event.PhotoUploadSuccessEvent
import com.ralrofen.common.event.ShowOffYourStatusChangeEvent
import com.ralrofen.common.event.ShowOffYourStatusForProfileChangeEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.PostFloatButton
import com.ralrofen.module_center.R
import com.ralrofen.module_center.showoff.ShowOffYourPicsAdapter
import com.ralrofen.module_center.showoff.undoLike
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.LinkedHashMap

/**
 * The activity keeps three pieces of mutable state: adapter.data holds the visible items,
 * currentPage is the next page to load, and sort is the chosen sort entry. The network callbacks
 * and the event handlers read and change all three.
 */
class PetFeedActivity : BaseActivity() {

    /**
     * These constants are values for the EVENT_BUTTON parameter of the analytics events logged on
     * this page.
     */
    companion object {
        private const val EVENT_SORT = "Sortby_Menu"
        private const val EVENT_COMMENT = "Comment_Icon"
        private const val EVENT_LIKE = "Like_Icon"
        private const val EVENT_UPLOAD_ICON = "Upload_Icon"
        private const val EVENT_UPLOAD_BUTTON = "Upload_Button"

        private const val EVENT_VIEW_PHOTO = "Pet_Photo"
        private const val EVENT_BUTTON = "Button_Name"
        private const val EVENT_USER = "User_Main_Photo"
    }

    private val tvSort: TextView by bind(R.id.tv_sort)
    private val tvAdd: TextView by bind(R.id.tv_add)
    private val tvSortTip: TextView by bind(R.id.tv_sort_tips)
    private val addMenu: PostFloatButton by bind(R.id.iv_add_menu)
    private val smartRefresh: SmartRefreshLayout by bind(R.id.smartRefresh)
    private val recyclerView: RecyclerView by bind(R.id.dataList)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)

    private lateinit var adapter: ShowOffYourPicsAdapter
    /**
     * currentPage is the page a load-more asks for. It becomes 2 after a refresh that returns
     * items and goes up by one after each non-empty append. An empty page leaves it as it is, so
     * the next load-more asks for the same page again.
     */
    private var currentPage = 1
    /**
     * sort is assigned in initSortRefresh, and request reads it. Calling request before
     * initSortRefresh would throw because the lateinit property is not yet set.
     */
    private lateinit var sort: FilterSortTypeEntity
    private val filter = PetFeedFilter()

    override fun getLayoutId(): Int {
        return R.layout.activity_pet_list
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(string(R.string.label_pet_feed_title))

        EventBusHelper.register(this)
        // The order matters. initSortRefresh sets sort before request(true) reads it, and
        // initRvList creates the adapter that setEmptyView uses.
        initSortRefresh()
        initRvList()
        setEmptyView()
        request(true)

        AnalysisHelper.logEvent("PetPhotos_Feed_Page_View")
    }

    private fun initSortRefresh() {
        // The default comes from the filter, and tvSort shows the key of that entry.
        sort = filter.defaultFilter()
        tvSort.text = sort.key

        listOf(tvSort, tvSortTip).clicks {
            showFilter(tvSortTip)
            AnalysisHelper.logEvent("PetPhotos_Feed_Page_Buttons_Clicks", mapOf(EVENT_BUTTON to EVENT_SORT))
        }
        tvAdd.click {
            AnalysisHelper.logEvent("PetPhotos_Feed_Page_Buttons_Clicks", mapOf(EVENT_BUTTON to EVENT_UPLOAD_BUTTON))
            toAlbum()
        }
        addMenu.click {
            AnalysisHelper.logEvent("PetPhotos_Feed_Page_Buttons_Clicks", mapOf(EVENT_BUTTON to EVENT_UPLOAD_ICON))
            toAlbum()
        }

        setRefreshHeaderAndFooter()
        // A pull-to-refresh always asks for page 1. A load-more asks for currentPage.
        smartRefresh.setOnRefreshListener {
            request(true)
        }
        smartRefresh.setOnLoadMoreListener {
            request(false)
        }
    }

    private fun toAlbum() {
        go("/user/managePhoto") {
            // The value 12 matches the "type" sent in request and the photoType checked by the
            // delete and upload event handlers.
            withInt("photo_type", 12)
        }
        AnalysisHelper.logEvent("PetAlbum_Page_View_From_Feed")
    }

    private fun initRvList() {
        // The adapter callbacks are positional. In order they are reply (ignored), like, dislike,
        // block, report, delete, view photo and user tap.
        adapter = ShowOffYourPicsAdapter(
            { _, _ -> },  //reply item
            { position -> //like / cancel like
                AnalysisHelper.logEvent("PetPhotos_Feed_Page_Buttons_Clicks", mapOf(EVENT_BUTTON to EVENT_LIKE))
                onLikeBtnClick(position)
            },
            { position -> //dislike
                onDisLikeBtnClick(position)
            },
            { block(it) },
            { report(it) },
            {
                val content = string(com.ralrofen.common.R.string.post_delete_photo_tips)
                val yesStr = string(com.ralrofen.common.R.string.label_YES)
                val noStr = string(com.ralrofen.common.R.string.label_cancel)
                // The photo is deleted only when the user taps the confirm (right) button.
                CustomAlertDialog(
                    context = this,
                    content = content,
                    leftText = noStr,
                    rightText = yesStr,
                    rightAction = { delete(it) }
                ).show()
            },
            {
                AnalysisHelper.logEvent("PetPhotos_Feed_Page_Buttons_Clicks", mapOf(EVENT_BUTTON to EVENT_VIEW_PHOTO))
            },
            {
                AnalysisHelper.logEvent("PetPhotos_Feed_Page_Buttons_Clicks", mapOf(EVENT_BUTTON to EVENT_USER))
            }
        )
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            // The detail screen gets the whole item plus a flag that enables deleting. Its edits
            // come back through showOffYourStatusChangeEvent.
            go("/tabAppCenter/showOffYourPicsDetails") {
                withSerializable("KEY_SHOW_OFF_YOUR_PICS_DETAILS", item)
                withBoolean("KEY_HAS_DELETE_ACTION", true)
            }
            AnalysisHelper.logEvent("PetPhotos_Feed_Page_Buttons_Clicks", mapOf(EVENT_BUTTON to EVENT_COMMENT))
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun setEmptyView() {
        val empty = UIHelper.inflate(this, R.layout.layout_pet_feed_empty_view)
        empty.findViewById<View>(R.id.bt_upload).click {
            toAlbum()
        }
        adapter.setEmptyView(empty)
        // onChanged fires on notifyDataSetChanged, which hides the floating add button whenever
        // the list is empty. The empty view has its own upload button.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                addMenu.visible(!adapter.data.isEmpty())
            }
        })
        // This blanks the title text of the loading view's empty state.
        dataLoading.emptyView.findViewById<TextView>(R.id.tvNoticeTitle).text = ""
    }

    /**
     * On success the item is removed from the list and from the cached user's album. On error only
     * a toast is shown and the list is left unchanged.
     */
    private fun delete(item: TypePhotoFeedEntity) {
        val attachId = item.attachId
        ApiService.getApi().deletePhoto(attachId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                adapter.remove(item)
                deleteSelfPhoto(attachId)
            }, onError = {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * leftAction passes its argument on to blockUser. UpdateUserStateEvent is posted only when the
     * server returns result true, and this activity's own subscriber then refreshes the feed. The
     * cached user info is removed on any successful response.
     */
    private fun block(item: TypePhotoFeedEntity) {
        BlockUserDialog(
            context = this,
            leftAction = {
                ApiService.getApi().blockUser(item.userData.userId, it)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this@PetFeedActivity, onSuccess = {
                        if (it.result) {
                            EventBusHelper.post(
                                UpdateUserStateEvent(
                                    userId = item.userData.userId,
                                    isBlocked = 1
                                )
                            )
                        }
                        UserManager.getInstance().removeUserInfo(item.userData.userId)
                    }, onError = {
                        ToastUtils.textToast(it.message)
                    }))
            },
            reportAction = { report(item) },
        ).show()
    }

    private fun report(item: TypePhotoFeedEntity) {
        go(
            "/setting/report_feedback",
            this@PetFeedActivity
        ) {
            // The report screen is given only the photo owner's user id, not the photo.
            withString("user_id", item.userData.userId)
        }
    }

    /**
     * The like is applied to the list before the request is sent, and it is rolled back only if
     * the request fails. An upvote also clears an existing downvote: liked 0,
     * likeCnt 5, downLiked 1, downVoteCnt 3 becomes liked 1, likeCnt 6, downLiked 0, downVoteCnt
     * 2.
     */
    private fun onLikeBtnClick(position: Int) {
        val item = adapter.getItem(position)
        // A photo that is not liked gets "upVote", and a liked one gets "cancel". For example,
        // liked 1 with likeCnt 6 becomes liked 0 with likeCnt 5.
        val btnType = if (item.liked == 0) "upVote" else "cancel"
        // The downvote state is captured before the list is changed, so the rollback in onError
        // can restore a downvote that the upvote cleared.
        val hadDownVote = item.downLiked == 1

        // Every entry with the same attachId is updated, not only the one at position.
        adapter.data.forEach {
            if (it.attachId == item.attachId) {
                if (btnType == "upVote") {
                    it.liked = 1
                    it.likeCnt++

                    if (it.downLiked == 1) {
                        it.downLiked = 0
                        it.downVoteCnt--
                    }
                } else {
                    it.liked = 0
                    it.likeCnt--
                }
            }
        }
        adapter.notifyDataSetChanged()

        ApiService.getApi().likeUserPhoto(
            item.userData.userId,
            item.attachId,
            btnType
        )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = {
                val currentUser = UserManager.getInstance().user
                if (currentUser != null && item.userData.userId == currentUser.userId) {
                    val album = currentUser.petAlbum.firstOrNull {
                        it.attachId == item.attachId
                    }
                    if (album != null) {
                        if (btnType == "upVote") {
                            album.liked = 1
                            album.likeCnt++
                        } else {
                            album.liked = 0
                            album.likeCnt--
                        }
                    }
                }
            }, onError = {
                // Roll back the like state that was applied before the request
                adapter.data.forEach {
                    // The rollback uses btnType and hadDownVote from before the request, not the
                    // current item values.
                    if (it.attachId == item.attachId) it.undoLike(btnType, hadDownVote)
                }
                adapter.notifyDataSetChanged()
                ToastUtils.textToast(it.message)
            }, onComplete = {
                dismissLoading()
            }))
    }

    /**
     * Unlike onLikeBtnClick, this changes the list only after the server succeeds, with the
     * loading indicator shown. For example, downLiked 0, downVoteCnt 3, liked 1, likeCnt 6 becomes
     * downLiked 1, downVoteCnt 4, liked 0, likeCnt 5. A "cancel" takes downVoteCnt from 4 back to
     * 3.
     */
    private fun onDisLikeBtnClick(position: Int) {
        val item = adapter.getItem(position)
        val btnType = if (item.downLiked == 0) "downVote" else "cancel"
        ApiService.getApi().likeUserPhoto(
            item.userData.userId,
            item.attachId,
            btnType
        )
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, onSuccess = {
                adapter.data.forEach {
                    if (it.attachId == item.attachId) {
                        if (btnType == "downVote") {
                            it.downLiked = 1
                            it.downVoteCnt++

                            if (it.liked == 1) {
                                it.liked = 0
                                it.likeCnt--
                            }
                        } else {
                            it.downLiked = 0
                            it.downVoteCnt--
                        }
                    }
                }
                adapter.notifyDataSetChanged()
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
                dismissLoading()
            }))
    }

    private fun setRefreshHeaderAndFooter() {
        // Any refresh still in progress is finished before the header and footer are replaced.
        if (smartRefresh.isRefreshing) {
            smartRefresh.finishRefresh()
        }
        smartRefresh.setRefreshHeader(BaseListRefreshHeader(this))
        smartRefresh.setRefreshFooter(BaseListRefreshFooter(this))
    }

    private fun showFilter(view: View) {
        // The popup lists the filter's options and marks the current sort. Its callback receives
        // the chosen entry.
        val data = filter.filterData()
        AppCenterFilterPopup(this,
            view,
            data,
            sort,
            { it ->
                val isChange = it.key != sort.key
                tvSort.text = it.key
                sort = it
                // The chosen sort is saved through the filter, so defaultFilter can return it next
                // time.
                filter.saveFilter(sort)

                request(true, isChange)
            }).show()
    }

    /**
     * isRefresh asks for page 1 and replaces the list. isChange also clears the list first and
     * scrolls to the top after loading. With both false, the call asks for currentPage and
     * appends.
     */
    private fun request(isRefresh: Boolean = false, isChange: Boolean = false) {
        if (isChange) {
            // Clearing the list before loading makes the isEmpty check below show the full loading
            // view.
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            currentPage = 1
        }
        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }
        val para = LinkedHashMap<String, String>()
        // For example, after a refresh that returned items, currentPage is 2. The next load-more
        // sends page "2", and if that returns items, currentPage becomes 3.
        para["page"] = if (isRefresh) "1" else currentPage.toString()
        para["offset"] = "20"
        para["type"] = "12"
        // When myPost is set, the sort value is left out and "self" is sent instead.
        if (!TextUtils.isEmpty(sort.value) && !sort.myPost) {
            para["sort"] = sort.value
        }
        if (sort.myPost) {
            para["self"] = "1"
        }
        ApiService.getApi().getTypePhotoFeedList(para)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = {
                if (isRefresh || isChange) {
                    // setList replaces all items. The append branch adds to adapter.data directly
                    // and depends on the notifyDataSetChanged that follows.
                    adapter.setList(it)
                    currentPage = 1
                    if (isChange) {
                        recyclerView.scrollToPosition(0)
                    }
                } else {
                    adapter.data.addAll(it)
                }
                adapter.notifyDataSetChanged()
                dataLoading.showContentView()
                if (it.isNotEmpty()) {
                    if (isRefresh || isChange) {
                        currentPage = 2
                    } else {
                        currentPage++
                    }
                }
            }, onError = {
                if (adapter.data.isEmpty()) {
                    dataLoading.showErrorView {
                        request(true, true)
                    }
                }
            }, onComplete = {
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }))
    }

    /**
     * Nothing happens when there is no cached user or album. Every album entry with the given
     * attachId is removed.
     */
    private fun deleteSelfPhoto(attachId: String) {
        UserManager.getInstance().user?.petAlbum?.removeAll {
            it.attachId == attachId
        }
    }

    /**
     * A block or user-state change reloads the feed through the refresh listener, unless the list
     * is already empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        smartRefresh.autoRefresh()
        if (adapter.data.isEmpty()) {
            smartRefresh.finishRefresh()
            smartRefresh.finishLoadMore()
        }
    }

    /**
     * Each entry that matches the edited item's attachId is replaced by the item sent from the
     * detail screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun showOffYourStatusChangeEvent(event: ShowOffYourStatusChangeEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        adapter.data.forEachIndexed { index, entity ->
            if (entity.attachId == event.detailItem.attachId) {
                adapter.setData(index, event.detailItem)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeletePhotoSuccessEvent(event: DeletePhotoEvent) {
        // Only deletions with photoType 12 matter here. The feed reloads and the cached album
        // drops the photo.
        if (event.photoType == 12) {
            smartRefresh.autoRefresh()
            deleteSelfPhoto(event.attachId)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoUploadSuccessEvent(event: PhotoUploadSuccessEvent) {
        // A successful upload with photoType 12 reloads the feed so the new photo appears.
        if (event.photoType == 12) {
            smartRefresh.autoRefresh()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LikeUserPhotoEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        adapter.data.forEachIndexed { index, entity ->
            if (entity.attachId == event.attachId) {
                entity.liked = 1
                entity.likeCnt++
                adapter.setData(index, entity)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CancelLikeUserPhotoEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        adapter.data.forEachIndexed { index, entity ->
            if (entity.attachId == event.attachId) {
                entity.liked = 0
                entity.likeCnt--
                adapter.setData(index, entity)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ShowOffYourStatusForProfileChangeEvent) {
        if (adapter.data.isEmpty()) {
            return
        }
        adapter.data.forEachIndexed { index, entity ->
            if (entity.attachId == event.attachId) {
                entity.commentCnt = event.commentCnt
                entity.comments = event.comments
                adapter.setData(index, entity)
            }
        }
    }

    override fun onDestroy() {
        // This unregisters before super.onDestroy, matching the register call in initView.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
