/*
 * Shows a paged, refreshable list of companion events, either as the main feed or inside a user's
 * profile, and reacts to events posted elsewhere in the app. initView works out the feed type and
 * the invite-type filter from the arguments. createRequest picks the API call from those values,
 * and onSuccess decides whether more pages follow. Row actions either open routed screens and
 * dialogs or call the API, and the API results come back as EventBus events. The @Subscribe
 * handlers find the matching row by companionId, change it in place and redraw only that row. The
 * fragment registers with EventBus in initView and unregisters in onDestroy, so the handlers only
 * run between those two calls.
 */
package com.ralrofen.moment.ui.companion

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.CompanionAttendEntity
import com.ralrofen.common.data.entity.CompanionEntity
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.VerifyForEventDialog
import com.ralrofen.common.event.CompanionCommentEvent
import com.ralrofen.common.event.CompanionJoinEvent
import com.ralrofen.common.event.CompanionPostEvent
import com.ralrofen.common.event.CompanionReviewEvent
import com.ralrofen.common.event.CompanionStateChangeEvent
import com.ralrofen.common.event.LikeTimeLineBlogEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.CompanionTypeManager
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.moment.R
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.R as LibsR

import io.reactivex.Flowable

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CompanionFragment : BaseListFragment<CompanionEntity>() {

    /**
     * The three values are compared only with feedType; they are not request parameters.
     */
    companion object {
        const val isOtherFeed = 10001
        const val isCommonFeed = 10002
        const val isSelfFeed = 10003
    }

    private val addCompanion: ImageView by bind(R.id.imgAddCompanion)
    private val backToTopBtn: ImageView by bind(R.id.backToTop)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)

    /**
     * Zero means the main feed; any other value is the profile owner's id, compared with the
     * logged-in user's id as a string.
     */
    private var profileId = 0
    private var feedType = isCommonFeed
    /**
     * Compared by text with localized label strings in initView and createEmptyView, so it has to
     * hold the exact label text to match.
     */
    private var funEventStatus = ""
    /**
     * Sent as the inviteType request parameter; zero means no attend, host or past filter was
     * chosen.
     */
    private var mineInviteType = 0

    override val layoutResId: Int = R.layout.fragment_companion

    override fun initListView() {
    }



    /**
     * Read from a boolean resource once, on first access; it decides whether invite types are
     * mapped and which endpoint createRequest uses.
     */
    private val isNewFunEvent: Boolean by lazy {
        boolean(CommonR.bool.fun_event_logic_optimization)
    }

    override fun initView(rootView: View) {
        // Paired with the unregister call in onDestroy; the @Subscribe handlers below depend on
        // this registration.
        EventBusHelper.register(this)

        profileId = arguments?.getInt("key_profile_id", 0) ?: 0
        funEventStatus = arguments?.getString("key_event_status") ?: ""
        // Uses the logged-in user with a non-null assertion, so a profile feed expects a signed-in
        // user to exist.
        feedType = if (profileId == 0) {
            // 主界面的 feed
            isCommonFeed
        } else if (profileId.toString() == UserManager.getInstance().user!!.userId) {
            // user main 里面的自己的 feed
            isSelfFeed
        } else {
            // user main 里面的其他人的 feed
            isOtherFeed
        }

        // Without the flag, mineInviteType stays 0, and createRequest then relies only on the
        // saved search type.
        if (isNewFunEvent) {
            // Maps the status label to the numeric invite type sent to the server, for example the
            // hosting label gives 3; an unknown or empty label gives 0.
            mineInviteType =  when(funEventStatus) {
                string(CommonR.string.label_attending) -> {
                    4
                }
                string(CommonR.string.label_hosting) -> {
                    3
                }
                string(CommonR.string.label_past) -> {
                    5
                }
                else -> {
                    0
                }
            }
        }

        // Stays hidden until onSuccess decides, from the loaded list and the feed type, whether to
        // show it.
        addCompanion.invisible()

        addCompanion.click {
            createCompanion()
        }

        backToTopBtn.gone()

        rvLists = findViewById(CommonR.id.rv_list) as RecyclerView
        rvLists.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // An offset of zero means the list is at the top, so the back-to-top button is
                // hidden; any downward offset shows it again.
                if (rvList.computeVerticalScrollOffset() <= 0) {
                    //  未滚动或滚动到顶部
                    backToTopBtn.visible(false)
                } else {
                    //   非顶部
                    backToTopBtn.visible(true)
                }
                // Logged once per settle, when scrolling comes to rest, not for every scroll
                // callback.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //统计滚动停止
                    AnalysisHelper.logEvent("Events_Page_Scroll")
                }
            }
        })

        backToTopBtn.click {
            rvList.scrollToPosition(0)
            // Hidden at once, because the scroll listener only updates the button on the next
            // scroll-state change.
            backToTopBtn.gone()
        }

        // Other users' feeds get an empty View as the no-more footer, so nothing shows at the end
        // of their list.
        noMoreTextView = if (feedType == isOtherFeed) View(activity) else UIHelper.inflate(context,
            R.layout.companion_no_more_footer)
        // Kept after feedType and noMoreTextView are assigned; createAdapter, createEmptyView and
        // onLoadNoMore all read those values.
        super.initView(rootView)
    }

    override fun createAdapter(): BaseQuickAdapter<CompanionEntity, BaseViewHolder> =
        CompanionAdapter(
            feedType,
            true,
            ::deleteAction,
            { model ->
                val user = UserManager.getInstance().user
                // Gold users skip verification only when the resource flag is on; everyone else
                // goes through the verified check below.
                if (boolean(CommonR.bool.gold_skip_verify_on_event)
                    && user != null
                    && user.isGold
                ) {
                    goToJoinPage(model)
                } else {
                    // A verified value of 1 allows joining, 2 shows the pending-review dialog, and
                    // any other value, including a missing user, shows the verification prompt.
                    when (UserManager.getInstance().user?.verified) {
                        1 -> {
                            goToJoinPage(model)
                        }
                        2 -> {
                            CustomAlertDialog.getPendingStateDialog(this.requireContext(), this).show()
                        }
                        else -> {
                            VerifyForEventDialog(this.requireContext(), "", string(CommonR.string.content_verify_for_request_event)).show()
                        }
                    }
                }
            },
            ::blockAction,
            ::reportAction,
            ::inviteAction,
            ::acceptInvite,
            {
                // Opens the attendee dialog for the event, with flags telling it whether the
                // viewer owns the event and whether it has expired.
                CompanionUserDialog(
                    requireActivity() as Context,
                    childFragmentManager,
                    it.companionId,
                    lifecycle,
                    it.isSelf(),
                    it.isExpired(),
                    it.userId
                ).show()
            },
            {
                // Passing true opens the add screen as a duplicate of this event; the next lambda
                // passes false to edit it instead.
                editEvent(it, true)
            },
            {
                editEvent(it, false)
            },
            {
                go("/moment/companionDiscuss") {
                    withSerializable("KEY_COMPANION", it)
                    withBoolean("KEY_FROM_NOTIFICATION", false)
                    withString("KEY_COMPANION_OWNER_USER_ID", it.userId)
                }
            }
        ).apply {
            // Child clicks only fire for views registered here, so a new clickable row view has to
            // be added both here and in the when below.
            addChildClickViewIds(
                R.id.tv_comment_count,
                R.id.iv_message
            )
            setOnItemChildClickListener { adapter, view, position ->
                val item = adapter.getItem(position) as CompanionEntity
                when (view.id) {
                    R.id.tv_comment_count -> {
                        // The comment count and the message icon open the same comment dialog for
                        // the event.
                        CompanionCommentDialog(this@CompanionFragment.requireActivity() as BaseActivity, item.companionId).show()
                    }
                    R.id.iv_message -> {
                        CompanionCommentDialog(this@CompanionFragment.requireActivity() as BaseActivity, item.companionId).show()
                    }
                }
            }
        }


    private fun editEvent(data: CompanionEntity, isDuplicate: Boolean) {
        go("/moment/addCompanion", requireContext()) {
            // The entity goes to the add screen as a JSON string, not as a Serializable, unlike
            // the join and discuss routes.
            withString("KEY_EDIT_COMPANION_ENTITY", JsonUtil.toJson(data))
            withBoolean("KEY_IS_CREATE_DUPLICATE", isDuplicate)
        }
    }

    private fun goToJoinPage(data: CompanionEntity) {
        // Joins directly only when both the profile and the gender are unhidden; a null user fails
        // both checks and gets the dialog.
        if (UserManager.getInstance().user?.hidden == 0
            && UserManager.getInstance().user?.hiddenGender == 0
        ) {
            joinAction(data)
        } else { //弹窗
            // The dialog's callback runs joinAction, so confirming there continues to the same
            // join screen.
            CustomAlertDialog.getHiddenProfileDialog(requireActivity(), this) {
                joinAction(data)
            }.show()
        }
    }

    private fun blockAction(item: CompanionEntity) {
        // The first lambda gets the value chosen in the dialog and sends it with the block
        // request; the trailing lambda sends the user to the report screen.
        BlockUserDialog(requireContext(), {
            ApiService.getApi()
                .blockUser(item.userId, it)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    // UpdateUserStateEvent is posted only when the server reports success;
                    // onUpdateUserStateEvent in this fragment then removes that user's rows.
                    if (it.result) {
                        EventBusHelper.post(
                            UpdateUserStateEvent(
                                userId = item.userId,
                                isBlocked = 1
                            )
                        )
                    }
                    // Runs on every successful response, even when the result flag is false.
                    UserManager.getInstance().removeUserInfo(item.userId)
                }, {
                    ToastUtils.textToast(it.message)
                }))
        }) {
            reportAction(item)
        }.show()

    }

    private fun inviteAction(item: CompanionEntity) {
        go("/message/topicInviteActivity") {
            withString("CHAT_INVITE_TITLE", "INVITE OTHERS TO ATTEND THIS EVENT")
            withString("COMPANION_ID_INVITE", item.companionId)
            withBoolean("COMPANION_IS_INVITE_TYPE", true)
        }
    }

    private fun reportAction(item: CompanionEntity) {
        go(
            "/setting/report_feedback",
            requireContext()
        ) {
            withString("user_id", item.userId)
            // Fixed report category for companion events, sent together with the event id so the
            // report screen can link both.
            withString("type_report", "11")
            withString("companion_id", item.companionId)
        }
    }

    private fun deleteAction(item: CompanionEntity) {
        CustomAlertDialog(requireContext(),
            "",
            string(CommonR.string.companion_delete_content),
            leftText = getString(LibsR.string.label_CANCEL),
            rightText = getString(CommonR.string.label_YES),
            canceledOutSide = false,
            rightAction = {
                delete(item)
            }).show()
    }

    /**
     * Removes the event both by matching companionId and by the object itself, then redraws the
     * whole list.
     */
    private fun delete(item: CompanionEntity) {
        ApiService.getApi()
            .deleteCompanion(item.companionId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                this.adapter.data.removeAll { it.companionId == item.companionId }
                this.adapter.remove(item)
                adapter.notifyDataSetChanged()
                if (adapter.data.isEmpty()) {
                    // When the last row goes, the list is reloaded from page 1 so the empty view
                    // or fresh data replaces it.
                    this.srlContent.autoRefresh()
                    this.httpRequest(1)

                }
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {}))
    }

    private fun joinAction(item: CompanionEntity) {
        go("/moment/requestCompanion", requireContext()) {
            withSerializable("KEY_COMPANION", item)
        }
    }

    /**
     * Accepts as the current user; on success it posts CompanionStateChangeEvent with button state
     * 2 and an attendee holding only the user's avatar, which onCompanionJoinEvent below appends
     * to the row.
     */
    private fun acceptInvite(item: CompanionEntity) {
        ApiService.getApi()
            .acceptRequestCompanion(item.companionId, UserManager.getInstance().user?.userId.toString())
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                EventBusHelper.post(
                    CompanionStateChangeEvent(
                        item.companionId, 2, CompanionAttendEntity(
                            profile = ListUserEntity(avatar = UserManager.getInstance().user?.avatar ?: "")
                        )
                    )
                )

            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {}))
    }

    override fun createRequest(): Flowable<HttpResult<List<CompanionEntity>>> {
        // The no-more footer is dropped before each request; onSuccess or onLoadNoMore adds it
        // back when the last page arrives.
        adapter.removeFooterView(noMoreTextView)

        // profileId 0 is the main feed. Search type "3" or a selected tab with a non-zero
        // mineInviteType uses the attend/host lists.
        return if (profileId == 0) {
            // With the flag off and search type "3", the current user's own id goes to
            // setCompanionDetail; with the flag on, getCompanionList is filtered by
            // mineInviteType.
            if (CompanionTypeManager.getInstance().getCompanionSearchType().value == "3"
                || mineInviteType != 0) {
                if (isNewFunEvent) {
                    ApiService.getApi().getCompanionList(page = pageNum, inviteType = mineInviteType.toString())
                } else {
                    ApiService.getApi().setCompanionDetail(UserManager.getInstance().user?.userId.toString(), pageNum, inviteType = mineInviteType.toString())
                }
            } else {
                // With no tab filter, the saved search type value itself is sent as inviteType.
                ApiService.getApi().getCompanionList(page = pageNum, inviteType = CompanionTypeManager.getInstance().getCompanionSearchType().value)
            }
        } else {
            // Profile feeds always load that profile's events, filtered by mineInviteType, which
            // is 0 unless a status label matched.
            ApiService.getApi().setCompanionDetail(profileId.toString(), pageNum, inviteType = mineInviteType.toString())
        }
    }

    /**
     * Does nothing until the adapter exists, so an early call from a parent screen is ignored
     * instead of failing.
     */
    fun refresh() {
        if (isAdapterInitialized) {
            if (adapter.data.isEmpty()) {
                // An empty list shows the loading view inside the adapter; a list that already has
                // rows keeps them, scrolls to the top and shows the overlay loader until onSuccess
                // or onFailed hides it.
                adapter.setEmptyView(loadingView)
                httpRequest(1)
            } else {
                rvList.scrollToPosition(0)
                dataLoading.showLoading()
                httpRequest(1)
            }
        }
    }

    override fun onLoadNoMore() {
        // Removing the footer before adding it keeps it from appearing twice when both this and
        // onSuccess run.
        srlContent.setEnableLoadMore(false)
        adapter.removeFooterView(noMoreTextView)
        adapter.addFooterView(noMoreTextView)
    }

    private lateinit var rvLists: RecyclerView
    private lateinit var noMoreTextView: View

    override fun onSuccess(list: List<CompanionEntity>, page: Int) {
        // Hides the overlay that refresh showed before the base class binds the new page.
        dataLoading.showContentView()
        super.onSuccess(list, page)
        if (feedType == isOtherFeed) {
            addCompanion.invisible()
        } else {
            // On the main and own feeds the add button appears only once dataList holds at least
            // one event; other users' feeds never show it.
            addCompanion.visible(dataList.isNotEmpty())
        }

        // A page shorter than 30 items is treated as the last one, for example 12 rows turn off
        // load-more and add the footer.
        if (list.size < 30) {
            srlContent.setEnableLoadMore(false)
            adapter.removeFooterView(noMoreTextView)
            adapter.addFooterView(noMoreTextView)
        }
    }

    override fun onFailed(page: Int) {
        dataLoading.showContentView()
        super.onFailed(page)
    }

    private fun createCompanion() {
        // Same verified rule as joining: 1 opens the create screen, 2 shows the pending dialog,
        // and anything else prompts verification with a title and content text.
        when (UserManager.getInstance().user?.verified) {
            1 -> {
                go("/moment/addCompanion", this.requireContext())
            }
            2 -> {
                CustomAlertDialog.getPendingStateDialog(this.requireContext(), this).show()
            }
            else -> {
                VerifyForEventDialog(
                    this.requireContext(),
                    string(CommonR.string.title_verify_for_event),
                    string(CommonR.string.content_verify_for_event),
                    true
                ).show()
            }
        }
    }

    override fun createEmptyView(): View {
        val view = UIHelper.inflate(this.context, R.layout.layout_companion_empty)
        val tvBlack = view.findViewById<CustomUnderlineTextView>(R.id.tv_black)
        // Other users' empty feeds show only a message, with no title and no action link.
        if (isOtherFeed == feedType) {
            view.findViewById<TextView>(R.id.tv_empty_view_message).text = string(CommonR.string.companion_empty_content_other)
            tvBlack.gone()
            val textView = view.findViewById<View>(R.id.tv_empty_view_title)
            textView.gone()
        } else if (isCommonFeed == feedType) {
            val tvEmpty = tvBlack
            tvEmpty.visible()
            val textTitle = view.findViewById<View>(R.id.tv_empty_view_title)
            textTitle.gone()
            // Attending and past tabs offer a link that resets the search type to "All" / "0" and
            // switches the app's sub-page to the events path.
            if (funEventStatus == string(CommonR.string.label_attending) || funEventStatus == string(CommonR.string.label_past)) {
                view.findViewById<TextView>(R.id.tv_empty_view_message).text = string(CommonR.string.companion_empty_self_attending)
                tvBlack.text = string(CommonR.string.label_discover_new_events)
                tvEmpty.click {
                    CompanionTypeManager.getInstance().saveCompanionSearchType(FilterSortTypeEntity("All", "0"))
                    PageManger.getInstance().subPage.value = "/tabAppCenter/subEventPath"
                }
            } else if (funEventStatus == string(CommonR.string.label_hosting)) {
                view.findViewById<TextView>(R.id.tv_empty_view_message).text = string(CommonR.string.companion_empty_self_hosting)
                //点击创建一个新 Event
                tvEmpty.click {
                    createCompanion()
                }
            } else {
                view.findViewById<TextView>(R.id.tv_empty_view_message).text = string(CommonR.string.companion_empty_content)
                tvEmpty.click {
                    createCompanion()
                }
            }
        } else {
            // The user's own profile feed shows the own-empty message and an add-events link that
            // also runs createCompanion.
            val tvEmpty = tvBlack
            tvEmpty.visible()
            view.findViewById<TextView>(R.id.tv_empty_view_message).text = string(CommonR.string.companion_empty_self)
            tvEmpty.click {
                createCompanion()
            }
            tvBlack.text = string(CommonR.string.add_events)
        }
        return view
    }

    //这里进行更新用户操作
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Set when at least one row is removed, so page 1 is reloaded only when blocking emptied
        // the list.
        var isAnythingDelete = false
        // 这里刷新下
        if (event.isBlocked == 0) {
            // An unblock reloads page 1 so the user's events come back; that reload starts before
            // the removal checks below.
            httpRequest(1)
        }
        if (adapter.data.isEmpty()) {
            return
        }
        val thisDataList = adapter.data.filter { it.userId == event.userId }
        if (thisDataList.isEmpty()) return

        for (item in thisDataList) {
            // The index is looked up again for each item because every removal shifts the
            // positions of the items after it.
            val deleteIndex = adapter.data.indexOf(item)
            // Rows are removed only for a block, and only when canBlockDelete() allows it; the
            // adapter row and the dataList entry at that index are both dropped.
            if (deleteIndex > -1 && event.isBlocked == 1 && canBlockDelete()) {
                deleteItem(deleteIndex)
                dataList.removeAt(deleteIndex)
                isAnythingDelete = true
            }
        }

        if (isAnythingDelete && dataList.isEmpty()) {
            this.httpRequest(1)
        }

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCompanionLikeEvent(event: LikeTimeLineBlogEvent) {
        // Filled as a side effect of the firstOrNull lookup on the next line.
        var model: CompanionEntity? = null
        if (adapter.data.isEmpty()) return

        // Returns early when the row's liked == 1 state already equals event.liked, so a repeated
        // event does not change the count twice; if no row matches and the event is an unlike, it
        // also returns.
        if (adapter.data.firstOrNull { it.companionId == event.timeLineBlogId }?.apply { model = this }
                ?.liked == 1 == event.liked ?: return) return

        if (model?.companionId == event.timeLineBlogId) {
            model?.apply {
                // A like sets liked to 1 and adds one to likedCnt; an unlike sets it to 0 and
                // subtracts one, for example 5 becomes 4.
                if (event.liked) {
                    liked = 1
                    likedCnt = likedCnt.plus(1)
                } else {
                    liked = 0
                    likedCnt = likedCnt.minus(1)
                }

                // Only the changed row is redrawn, at its current index in the adapter data.
                adapter.notifyItemChanged(adapter.data.indexOf(this))

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCompanionCommentEvent(event: CompanionCommentEvent) {
        var model: CompanionEntity? = null
        if (adapter.data.isEmpty()) return

        adapter.data.firstOrNull { it.companionId == event.companionId }?.apply { model = this }

        if (model?.companionId == event.companionId) {
            model?.apply {
                if (event.isAdd) {
                    // event.count is added or subtracted as given, so a removal of 3 turns 10
                    // comments into 7.
                    commentsCnt = commentsCnt.plus(event.count)
                } else {
                    commentsCnt = commentsCnt.minus(event.count)
                }

                adapter.notifyItemChanged(adapter.data.indexOf(this))

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCompanionJoinEvent(event: CompanionJoinEvent) {
        var model: CompanionEntity? = null
        if (adapter.data.isEmpty()) return

        adapter.data.firstOrNull { it.companionId == event.companionId }?.apply { model = this }

        if (model?.companionId == event.companionId) {
            model?.apply {
                // An expired event is marked as re-host requested; an active one is marked as
                // asked.
                if (isExpired()) {
                    isReHost = 1
                    adapter.notifyItemChanged(adapter.data.indexOf(this))
                } else {
                    isAsked = 1
                    adapter.notifyItemChanged(adapter.data.indexOf(this))
                }
            }
            // The success toast appears only when the event is in this list, so fragments without
            // that row stay silent.
            ToastUtils.textToast(
                CommonR.string.message_sent_upper,
                toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS,
                textSize = 15f,
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCompanionPostEvent(event: CompanionPostEvent) {
        // A new post triggers a pull-to-refresh animation and a page-1 reload, then a toast about
        // the review.
        this.srlContent.autoRefresh()
        this.httpRequest(1)
        ToastUtils.textToast("Your event will be reviewed within one day.", toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCompanionJoinEvent(event: CompanionStateChangeEvent) {
        var model: CompanionEntity? = null
        if (adapter.data.isEmpty()) return

        adapter.data.firstOrNull { it.companionId == event.companionId }?.apply { model = this }

        if (model?.companionId == event.companionId) {
            model?.apply {
                // A negative buttonState leaves the button status as it is, so an event can add an
                // attendee without changing the button.
                if (event.buttonState >= 0) {
                    buttonStatus = event.buttonState
                }
                if (event.attendEntity != null) {
                    // The count goes up even when attendees is null and the entity cannot be
                    // appended.
                    attendeesNum += 1
                    attendees?.add(event.attendEntity!!)
                }

                adapter.notifyItemChanged(adapter.data.indexOf(this))
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCompanionReviewEvent(event: CompanionReviewEvent) {
        var model: CompanionEntity? = null
        if (adapter.data.isEmpty()) return

        adapter.data.firstOrNull { it.companionId == event.companionId }?.apply { model = this }

        if (model?.companionId == event.companionId) {
            model?.apply {
                // The matching event is removed from the list; nothing is reloaded, even if that
                // leaves the list empty.
                adapter.remove(this)
            }
        }
    }


    //最后在onDestroy方法释放
    override fun onDestroy() {
        // Unregistered before the base class is destroyed, which ends EventBus delivery to this
        // fragment.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
