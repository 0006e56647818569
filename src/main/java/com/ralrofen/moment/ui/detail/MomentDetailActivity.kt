/*
 * Fetches the moment by id, shows it as the only row of a one-item list, and keeps that row in
 * step with MomentStateEvent. The loaded entity is held in timeLine; the comment dialog, the event
 * handler and the row callbacks all work on it. Deleting posts 1003 so other lists drop the
 * moment, then closes this screen.
 */
package com.ralrofen.moment.ui.detail

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.moment.R
import com.ralrofen.moment.event.MomentStateEvent
import com.ralrofen.moment.tiktok_video.dialog.TiktokCommentDialog
import com.ralrofen.moment.ui.moments.MomentPollProvider
import com.ralrofen.moment.ui.moments.MomentsNormalProvider
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * One moment ("key_moment_id"), loaded from the server, and its comments: the comment list opens
 * at once with "key_show_keyboard" and from the moment's comment button.
 */
class MomentDetailActivity : BaseActivity() {
    private val rvList by bind<RecyclerView>(R.id.rv_list)
    /**
     * Null until the request succeeds; showComments does nothing before then.
     */
    private var timeLine: TimeLineEntity? = null
    private val adapter = object : BaseProviderMultiAdapter<TimeLineEntity>() {
        init {
            // The row's detail callback only opens comments when its flag is true, since this
            // screen already is the detail. The slots AllFragment fills with block and more get
            // empty lambdas here.
            addItemProvider(MomentsNormalProvider(true, { _, comment -> if (comment) showComments() }, ::report, ::delete, {}, {
                go("/moment/hashTagMoments") {
                    withLong("moment/hashTagMoments/id", it.key)
                    withString("moment/hashTagMoments/title", it.value)
                }
            }, { item, progress ->
                go("/moment/playVideo") {
                    withString("key_moment_entity", JsonUtil.toJson(item))
                    withLong("key_video_progress", progress)
                }
            }, 0, {}))
            addItemProvider(MomentPollProvider({}, { _, comment -> if (comment) showComments() }))
        }

        // Polls use item type 3 and every other moment type 1.
        override fun getItemType(data: List<TimeLineEntity>, position: Int): Int =
            if (data[position].timelineType == TimeLineEntity.TYPE_POLL) 3 else 1
    }

    override fun getLayoutId(): Int = R.layout.activity_moment_detail

    override fun initView() {
        // Registered before the load, so events are received from the start; it is unregistered in
        // onDestroy.
        EventBusHelper.register(this)
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = adapter
        // A missing id is sent as "".
        val id = intent.getStringExtra("key_moment_id") ?: ""
        ApiService.api.getTimelineById(id).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                timeLine = it
                adapter.setList(listOf(it))
                if (intent.getBooleanExtra("key_show_keyboard", false)) showComments()
            }, {
                ToastUtils.textToast(it.message)
                // A failed load shows the error and closes, since there is nothing to show.
                finish()
            }))
    }

    private fun showComments() {
        val item = timeLine ?: return
        // The dialog reports the new comment count. It is written onto the shared entity and
        // posted as 1002 so every list redraws, this screen included via onEvent.
        TiktokCommentDialog(this, item.timelineId, item.commentsCount) { count ->
            item.commentsCount = count
            EventBusHelper.post(MomentStateEvent(item, 1002))
        }.show()
    }

    private fun report(item: TimeLineEntity) {
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
            withString("type_report", "6")
            withString("moment_id", item.timelineId)
        }
    }

    private fun delete(item: TimeLineEntity) {
        ApiService.api.deleteTimeline(item.timelineId).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // Posted before finishing, so the lists remove the row while this screen goes
                // away.
                EventBusHelper.post(MomentStateEvent(item, 1003))
                finish()
            }, { ToastUtils.textToast(it.message) }))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MomentStateEvent) {
        // Only the event for this screen's own entity redraws the single row at index 0. 1003 is
        // skipped because delete closes the screen itself.
        if (event.timeLineEntity == timeLine && event.action != 1003) adapter.notifyItemChanged(0)
    }

    override fun onDestroy() {
        // Unregistered before super so no event reaches a destroyed activity.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
