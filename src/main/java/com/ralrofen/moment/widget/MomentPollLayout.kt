/*
 * Shows the poll attached to a timeline entry as a list of options plus a remaining-time label.
 * setData stores the entry and rebuilds the list, its adapter and the label. Tapping an option
 * sends a vote through the current activity with a loading indicator. On success the returned
 * options and times are copied into the stored entry, the view is rebuilt and a MomentPollEvent
 * carrying that entry is posted. The adapter reads isDetailStyle only when it is built, so
 * setIsDetailStyle must be called before setData to affect it.
 */
package com.ralrofen.moment.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.MomentPollEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.moment.R
import com.ralrofen.moment.event.MomentPollEvent
import com.ralrofen.moment.ui.moments.MomentPollItemAdapter
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class MomentPollLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private val layoutRoot: ConstraintLayout by bind(R.id.poll_layout_root)
    private val rvPoll: RecyclerView by bind(R.id.rv_poll_list)
    private val tvPollLeft: TextView by bind(R.id.tv_poll_left)

    private var pollMomentEntity: TimeLineEntity? = null
    private var pollAdapter: MomentPollItemAdapter? = null

    private var isDetailStyle = false

    init {
        UIHelper.inflate(context, R.layout.layout_moment_poll, this)
    }

    private fun initPollView() {
        rvPoll.isNestedScrollingEnabled = false
        rvPoll.layoutManager = LinearLayoutManager(context)
        // This runs on every setData and after every successful vote, so the check stops a new
        // spacing decoration from being stacked each time.
        if (rvPoll.itemDecorationCount <= 0) {
            rvPoll.addLinearItemDecoration(
                space = 10.dp2Px(),
                includeStart = false,
                includeEnd = false
            )
        }
        // A null entry gives false here, so the adapter treats the poll as still open.
        val isFinished = pollMomentEntity?.pollLeftTime == 0L
        // A fresh adapter is built on each call and replaces the previous one, carrying the
        // current finished state and style.
        pollAdapter = MomentPollItemAdapter(
            isPollEnd = isFinished,
            isDetailStyle = isDetailStyle,
            clickPollItem = { requestPollMoment(it) })
        rvPoll.adapter = pollAdapter

        pollMomentEntity?.let {
            tvPollLeft.text =
                if (it.pollLeftTime == 0L) "Final results" else createTime(it.pollLeftTime * 1000)
            pollAdapter?.setList(it.pollOptions)
        }
    }

    fun setData(data: TimeLineEntity) {
        pollMomentEntity = data
        initPollView()
    }

    fun setIsDetailStyle(isDetail: Boolean) {
        isDetailStyle = isDetail
        // Only the non-detail case changes the views, so passing true later does not restore the
        // background, gravity or text size.
        if (!isDetail) {
            layoutRoot.background = null
            tvPollLeft.gravity = Gravity.START
            tvPollLeft.textSize = 16f
        }
    }

    /**
     * Picks the largest unit the time strictly exceeds and floors by integer division. For
     * example, 90,000,000 ms gives "1 day left", while exactly 86,400,000 ms is not above a day
     * and gives "24 hours left". Anything up to one minute returns an empty label.
     */
    private fun createTime(time: Long): String {
        val day = 1.toDuration(DurationUnit.DAYS).inWholeMilliseconds
        val hour = 1.toDuration(DurationUnit.HOURS).inWholeMilliseconds
        val minute = 1.toDuration(DurationUnit.MINUTES).inWholeMilliseconds
        return if (time > day)
            "${time / day} day${if (time / day > 1) "s" else ""} left"
        else if (time > hour)
            "${time / hour} hour${if (time / hour > 1) "s" else ""} left"
        else if (time > minute)
            "${time / minute} minute${if (time / minute > 1) "s" else ""} left"
        else
            ""
    }

    private fun requestPollMoment(entity: MomentPollEntity) {
        // With no current activity the tap does nothing. The request runs off the main thread, and
        // its result is handled on the main thread.
        ActivityStackManager.instance.currentActivity()?.let {
            ApiService.api.voteTimeline(entity.optionId, entity.timelineId).compose(
                RxUtil.ioMain()
            ).compose(it.withLoading())
                .subscribe(HttpResultSubscriber(onSuccess = { result ->
                    pollMomentEntity?.let { moment ->
                        moment.pollOptions = result.pollOptions
                        // The stored entry is updated in place so the rebuilt view and the posted
                        // event both carry the new values.
                        moment.pollLeftTime = result.pollLeftTime
                        moment.pollEndTime = result.pollEndTime
                    }
                    initPollView()
                    EventBusHelper.post(MomentPollEvent(pollMomentEntity!!))
                }))
        }
    }
}
