/*
 * Builds a paged moment list whose source follows its arguments, with poll rows and all other rows
 * drawn by separate providers. Row actions (detail, report, delete, block, more) are private
 * methods handed to the providers. Their results come back through MomentStateEvent, which updates
 * or removes the row in place. Subclasses override only createRequest or momentType and keep the
 * rows, actions and event handling.
 */
package com.ralrofen.moment.ui.merge

import android.view.View
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.MomentFilterManager
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.guide.GuideHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.CompMoment
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.moment.R
import com.ralrofen.moment.event.MomentStateEvent
import com.ralrofen.moment.event.UploadMomentEvent
import com.ralrofen.moment.service.PostMomentService
import com.ralrofen.moment.ui.moments.MomentPollProvider
import com.ralrofen.moment.ui.moments.MomentsNormalProvider
import com.ralrofen.moment.widget.MomentMoreActionProvider
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The moments list: everyone's (sorted by the saved moment sort), one user's ("key_profile_id"),
 * or one hashtag's ("moment/hashTagMoments/id"). Polls get their own row; a moment posted by
 * PostMomentService refreshes the list and asks the parent page to show it.
 */
open class AllFragment : BaseListFragment<TimeLineEntity>() {
    /**
     * Set by the parent page and called when a newly posted moment should be shown.
     */
    private var parentPageChange: (() -> Unit)? = null
    /**
     * The argument is read as any type via toString; a missing or non-numeric value gives 0, which
     * means no profile.
     */
    protected val profileId get() = arguments?.get("key_profile_id")?.toString()?.toIntOrNull() ?: 0
    /**
     * Open so a subclass can pick the row type without an argument.
     */
    protected open val momentType get() = arguments?.getInt("key_moment_type") ?: 0
    private val hashTagId get() = arguments?.getLong("moment/hashTagMoments/id") ?: 0L

    fun appendParentPageChange(block: () -> Unit) {
        parentPageChange = block
    }

    override val layoutResId: Int get() = R.layout.fragment_moments

    override fun initListView() {}

    /** Everyone's moments (the App Center's MOMENTS page) show the "+" menu: a moment (0) or a poll (1). */
    override fun initView(root: View) {
        super.initView(root)
        // The check is on the exact class, so subclasses such as VideoFragment never show the "+"
        // button even for everyone's list.
        root.findViewById<View>(R.id.clAddMoment).visible(javaClass == AllFragment::class.java && profileId == 0 && hashTagId == 0L)
        root.findViewById<View>(R.id.imgAddMoment).click { add ->
            GuideHelper.with(requireActivity()).withLifecycle(this).addProvider(MomentMoreActionProvider(add) {
                go(if (it == 0) CompMoment.AddMoment.PATH else CompMoment.AddMoment.POLL_PATH, requireContext())
            }).show()
        }
    }

    override fun createAdapter(): BaseQuickAdapter<TimeLineEntity, BaseViewHolder> =
        object : BaseProviderMultiAdapter<TimeLineEntity>() {
            init {
                // Both providers share the detail and more actions, so a poll row and a normal row
                // open the same screens.
                addItemProvider(MomentsNormalProvider(true, ::goDetail, ::report, ::delete, ::block, {
                    go("/moment/hashTagMoments") {
                        withLong("moment/hashTagMoments/id", it.key)
                        withString("moment/hashTagMoments/title", it.value)
                    }
                }, { item, progress ->
                    go("/moment/playVideo") {
                        withString("key_moment_entity", JsonUtil.toJson(item))
                        withLong("key_video_progress", progress)
                    }
                }, momentType, ::more))
                addItemProvider(MomentPollProvider(::more, ::goDetail))
            }

            // Polls use item type 3 and all other moments type 1, matching the provider order
            // above.
            override fun getItemType(data: List<TimeLineEntity>, position: Int): Int =
                if (data[position].timelineType == TimeLineEntity.TYPE_POLL) 3 else 1
        }

    override fun createRequest(): Flowable<HttpResult<List<TimeLineEntity>>> {
        val profile = profileId.takeIf { it != 0 }
        // A hashtag id wins over a profile id; only with neither is the saved sort used.
        return when {
            hashTagId != 0L -> ApiService.api.getTimeLinesByPostHashTag(page = pageNum, hashTagId = hashTagId)
            profile != null -> ApiService.api.getTimeLines(profile, pageNum)
            else -> {
                // Asks for 30 items a page; the profile timeline types are wrapped in brackets to
                // form a list.
                val params = hashMapOf("page" to "$pageNum", "offset" to "30", "type" to "[${com.ralrofen.common.util.UserHelper.getProfileTimelineTypes()}]")
                // A sort value "key:value" is sent as one more query parameter, e.g. gender:2.
                val split = MomentFilterManager.getInstance().momentFilerEntity.sortTypeEntity.value.split(":")
                // A value with no colon, or more than one, adds nothing.
                if (split.size == 2) params[split[0]] = split[1]
                ApiService.api.getTimeLines(params)
            }
        }
    }

    /**
     * Ignored until the adapter exists. It then scrolls to the top and reloads from the first
     * page.
     */
    fun refresh() {
        if (!isAdapterInitialized) return
        rvList.scrollToPosition(0)
        httpRequest(START_PAGE_NUM)
    }

    /**
     * showKeyboard true opens the detail screen with its comment list already showing.
     */
    private fun goDetail(item: TimeLineEntity, showKeyboard: Boolean) {
        go("/moment/momentDetail", requireContext()) {
            withString("key_moment_id", item.timelineId)
            withBoolean("key_show_keyboard", showKeyboard)
        }
    }

    private fun report(item: TimeLineEntity) {
        go("/setting/report_feedback", requireContext()) {
            withString("user_id", item.userId)
            withString("type_report", "6")
            withString("moment_id", item.timelineId)
        }
    }

    private fun delete(item: TimeLineEntity) {
        // On success the row is not removed here; the 1003 event removes it from every list that
        // shows it, this one included.
        ApiService.api.deleteTimeline(item.timelineId).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                com.ralrofen.libs.utils.EventBusHelper.post(MomentStateEvent(item, 1003))
            }, { ToastUtils.textToast(it.message) }))
    }

    private fun block(item: TimeLineEntity) {
        BlockUserDialog(requireContext(), { reason ->
            ApiService.api.blockUser(item.userId, reason).compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    // The user-state event is posted only when the server reports success, but the
                    // cached user info is removed either way.
                    if (it.result) com.ralrofen.libs.utils.EventBusHelper.post(UpdateUserStateEvent(item.userId, 0, 1))
                    UserManager.getInstance().removeUserInfo(item.userId)
                }, { ToastUtils.textToast(it.message) }))
        }, reportAction = { report(item) }).show()
    }

    /**
     * Your own moment offers delete only; anyone else's offers report and block.
     */
    private fun more(item: TimeLineEntity) {
        val builder = MoreDialog.Builder(requireContext())
        (if (item.userId == UserManager.getInstance().user?.userId) builder.addDeleteItem { delete(item) }
        else builder.addReportItem { report(item) }.addBlockItem { block(item) }).cancelButton().build().show()
    }

    /** 1001 like and 1002 comment redraw the row, 1003 removes it. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MomentStateEvent) {
        if (!isAdapterInitialized) return
        // Found by equality with the event's entity; a moment not in this list is ignored.
        val index = adapter.data.indexOf(event.timeLineEntity)
        if (index < 0) return
        if (event.action == 1003) {
            adapter.removeAt(index)
        } else {
            // The event's instance replaces the stored one so later lookups and redraws use it.
            adapter.data[index] = event.timeLineEntity
            // Adapter positions count header views, so the header count is added to the data
            // index.
            adapter.notifyItemChanged(index + adapter.headerLayoutCount)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UploadMomentEvent) {
        // Only the lists with no profile and no hashtag react. Subclasses with those arguments
        // unset react too.
        if (event.cacheMoment.state == PostMomentService.STATE_SUCCESS && profileId == 0 && hashTagId == 0L) {
            // The parent switches pages before the reload, so the new moment appears on the page
            // the user is shown.
            parentPageChange?.invoke()
            refresh()
        }
    }
}
