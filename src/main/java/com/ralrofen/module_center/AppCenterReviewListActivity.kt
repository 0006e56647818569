/*
 * Shows the ratings and reviews for one app center item: a header with the rounded average score,
 * the rating count and a per-star bar chart, followed by a paged list of reviews loaded from
 * ApiService. Every successful page response replaces appCenterReviewEntity. Its countInfo is the
 * summary that the header, the bar adapter and the local add, delete, edit and block handlers all
 * read and change in place. Local changes recompute the average through updateReviewInfo, redraw
 * the header and post UpdateAppReviewListEvent. Added reviews, edits and user blocks from other
 * screens arrive as EventBus events, so the activity registers at the end of initView and
 * unregisters in onDestroy.
 */
package com.ralrofen.module_center

import android.content.Intent
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.AppCenterReviewDetailEntity
import com.ralrofen.common.data.entity.AppCenterReviewEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.AddAppCenterReviewEvent
import com.ralrofen.common.event.ChangeAppReviewEvent
import com.ralrofen.common.event.UpdateAppReviewListEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.willy.ratingbar.ScaleRatingBar
import java.math.BigDecimal
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AppCenterReviewListActivity : BaseActivity() {
    companion object {
        /**
         * Intent extra key carrying the item id; goToRateAppCenterPage and the edit action write
         * the same literal text rather than this constant.
         */
        const val APP_CENTER_ITEM_ID = "APP_CENTER_ITEM_ID"
    }

    /**
     * Item whose reviews are shown; it stays 0 when the launching intent has no extra, and the
     * event handlers ignore events for any other id.
     */
    private var appCenterId = 0
    private val commentRv: RecyclerView by bind(R.id.recycler)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val smartRefresh: SmartRefreshLayout by bind(R.id.smartRefresh)
    /**
     * Header views, assigned when setHeaderView inflates the header; they are lateinit, so nothing
     * may touch them before initReviewList runs.
     */
    private lateinit var tvScore: TextView
    private lateinit var tvRatingCount: TextView
    private lateinit var tvWriteComment: TextView
    private lateinit var rvRateScore: RecyclerView
    private lateinit var tvEmptyTip: TextView
    private val emptyAdd: TextView by bind(R.id.emptyAdd)
    private val tvWrite: TextView by bind(R.id.tv_review_empty_button)
    private val emptyView: ConstraintLayout by bind(R.id.review_empty_view)

    /**
     * One-based page number sent to the list request; load-more increments it, refresh resets it
     * to 1, and a failed load-more steps it back.
     */
    private var page = 1
    /**
     * Last server response, replaced on every successful page and then edited in place by the add,
     * remove and edit handlers; AppCenterRateScoreAdapter reads its scoreGroupCnt directly to size
     * the bars.
     */
    private var appCenterReviewEntity = AppCenterReviewDetailEntity()
    private val appCenterRateScoreAdapter by lazy { AppCenterRateScoreAdapter() }
    private val appCenterReviewAdapter by lazy { AppCenterReviewAdapter() }

    override fun getLayoutId() = R.layout.activity_app_center_review_list

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }

        toolbar.center(string(R.string.label_rating_and_review))

        appCenterId = intent.getIntExtra(APP_CENTER_ITEM_ID, 0)

        dataLoading.showLoading()

        // Must come before initRateScoreList, which uses rvRateScore, and before tvWriteComment
        // gets its click handler below.
        initReviewList()

        initRateScoreList()

        initRefreshView()

        getAppCenterReviewList()

        // All three open the same rating screen: the header button and the two buttons in the
        // empty state.
        listOf(tvWriteComment, emptyAdd, tvWrite).clicks {
            goToRateAppCenterPage()
        }

        // Registration comes after the views exist because the handlers touch the adapters and the
        // header views.
        EventBusHelper.register(this)
    }

    private fun goToRateAppCenterPage() {
        val intent = Intent(this, RateAppCenterActivity::class.java)
        intent.putExtra("APP_CENTER_ITEM_ID", appCenterId)
        // Tells RateAppCenterActivity it was opened for a new review; the edit action sends
        // OPEN_FROM_REVIEW_EDIT plus the review instead.
        intent.putExtra("RATE_APP_CENTER_OPEN_FROM", "OPEN_FROM_APP_CENTER_LIST")
        startActivity(intent)
    }

    private fun initReviewList() {
        commentRv.layoutManager = LinearLayoutManager(this).also {
            it.orientation = RecyclerView.VERTICAL
        }

        commentRv.addLinearItemDecoration(space = 20.dp2Px())

        commentRv.adapter = appCenterReviewAdapter

        setHeaderView()
    }

    private fun setHeaderView() {
        // Inflated without a parent and handed to the adapter as its header, so the review
        // adapter's itemCount counts it as one row; an itemCount of 1 later means no reviews are
        // shown.
        val inflate = LayoutInflater.from(this).inflate(R.layout.app_center_review_header, null)
        tvScore = inflate.findViewById(R.id.tvScore)
        tvRatingCount = inflate.findViewById(R.id.tvRatingCount)
        tvWriteComment = inflate.findViewById(R.id.tvWriteComment)
        rvRateScore = inflate.findViewById(R.id.rvRateScore)
        tvEmptyTip = inflate.findViewById(R.id.tvEmptyTip)

        appCenterReviewAdapter.addHeaderView(inflate)
    }

    private fun initRateScoreList() {
        // The score rows sit inside the list header, so they don't scroll on their own
        rvRateScore.layoutManager = object : LinearLayoutManager(this@AppCenterReviewListActivity) {
            override fun canScrollVertically(): Boolean = false
        }
        rvRateScore.addLinearItemDecoration(space = 1.dp2Px())
        rvRateScore.adapter = appCenterRateScoreAdapter
    }

    private fun initRefreshView() {
        // Both listeners share getAppCenterReviewList, and page decides whether the result is
        // appended or replaces the list.
        smartRefresh.setOnLoadMoreListener {
            page += 1
            getAppCenterReviewList()
        }

        smartRefresh.setOnRefreshListener {
            page = 1
            getAppCenterReviewList()
        }
    }

    private fun getAppCenterReviewList() {
        ApiService.api.getAppCenterReviewList(appCenterId.toString(), page)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                this@AppCenterReviewListActivity,
                { data ->
                    dataLoading.showContentView()

                    appCenterReviewEntity = data
                    showTopInfo()

                    // Pages after the first are appended; the first page replaces the whole list,
                    // which also covers pull-to-refresh and autoRefresh reloads.
                    if (page > 1) {
                        appCenterReviewAdapter.addData(data.list)
                    } else {
                        appCenterReviewAdapter.setList(data.list)
                        // The server can report reviews while returning an empty first page; then
                        // the header shows a tip with the count instead of the empty view. For
                        // example, reviewCnt 1 picks the singular resource and 3 picks the plural
                        // one, each formatted with the count.
                        if (appCenterReviewEntity.countInfo.reviewCnt > 0 && appCenterReviewAdapter.data.isEmpty()) {
                            tvEmptyTip.visible()

                            if (appCenterReviewEntity.countInfo.reviewCnt > 1) {
                                val tip = String.format(string(R.string.label_empty_app_center_reviews_tip),
                                    appCenterReviewEntity.countInfo.reviewCnt)
                                tvEmptyTip.text = tip
                            } else {
                                val tip = String.format(string(R.string.label_empty_app_center_review_tip),
                                    appCenterReviewEntity.countInfo.reviewCnt)
                                tvEmptyTip.text = tip
                            }
                        } else {
                            tvEmptyTip.gone()
                            // Only when the server reports zero reviews and nothing is listed does
                            // the whole screen switch to the loading view's empty state.
                            if (appCenterReviewEntity.countInfo.reviewCnt == 0 && appCenterReviewAdapter.data.isEmpty()) {
                                dataLoading.showEmptyView()
                            }
                        }
                    }

                    // The header alone gives itemCount 1, so the empty view shows and the refresh
                    // layout hides; any review row flips both.
                    emptyView.visible(appCenterReviewAdapter.itemCount == 1)
                    smartRefresh.visible(appCenterReviewAdapter.itemCount > 1)
                }, {
                    // Undoing the increment from load-more makes the next load-more ask for the
                    // same page again.
                    if (page > 1) {
                        page -= 1
                    }
                }, onComplete = {
                    smartRefresh.finishRefresh()
                    smartRefresh.finishLoadMore()
                    dismissLoading()
                }))
    }

    private fun showTopInfo() {
        // Rounds half up to one decimal before display: 3.25 shows as 3.3, and 4 shows as "4.0"
        // because the result goes back through Double.
        tvScore.text = BigDecimal.valueOf(appCenterReviewEntity.countInfo.avgScore).setScale(1, BigDecimal.ROUND_HALF_UP).toDouble().toString()

        // The plural label is used only for counts above 1, so both 0 and 1 get the singular text.
        if (appCenterReviewEntity.countInfo.reviewCnt > 1) {
            tvRatingCount.text = "${appCenterReviewEntity.countInfo.reviewCnt} Ratings"
        } else {
            tvRatingCount.text = "${appCenterReviewEntity.countInfo.reviewCnt} Rating"
        }

        // Each entry of scoreGroupCnt becomes one bar row, so row i holds the count for score i +
        // 1.
        appCenterRateScoreAdapter.setList(appCenterReviewEntity.countInfo.scoreGroupCnt)

        // The write button hides once the current user has reviewed; delete sets isReviewed to 0
        // and a local add sets it to 1 before this runs again.
        tvWriteComment.visible(appCenterReviewEntity.countInfo.isReviewed == 0)
    }

    /**
     * Takes one review of the given score out of the cached summary: reviewCnt drops by one but
     * not below zero, and the bucket at score - 1 drops if it exists and is positive, so a score
     * of 3 decrements scoreGroupCnt[2].
     */
    private fun removeReviewAction(score: Int) {
        if (appCenterReviewEntity.countInfo.reviewCnt > 0) {
            appCenterReviewEntity.countInfo.reviewCnt--
        }
        if (score - 1 < appCenterReviewEntity.countInfo.scoreGroupCnt.size
            && appCenterReviewEntity.countInfo.scoreGroupCnt[score - 1] > 0) {
            appCenterReviewEntity.countInfo.scoreGroupCnt[score - 1]--
        }

        updateReviewInfo()
    }

    /**
     * Counts one more review of the given score; the bucket at score - 1 is bumped only when that
     * index fits the list.
     */
    private fun addReviewAction(score: Int) {
        appCenterReviewEntity.countInfo.reviewCnt++
        if (score - 1 < appCenterReviewEntity.countInfo.scoreGroupCnt.size) {
            appCenterReviewEntity.countInfo.scoreGroupCnt[score - 1]++
        }

        updateReviewInfo()
    }

    /**
     * Recomputes avgScore from the buckets as the sum of (index + 1) times count, divided by
     * reviewCnt. With scoreGroupCnt [0, 1, 0, 0, 2] and reviewCnt 3 that is (2 + 10) / 3 = 4.0; a
     * zero reviewCnt gives 0.0 instead of dividing.
     */
    private fun updateReviewInfo() {
        var tempScore = 0
        appCenterReviewEntity.countInfo.scoreGroupCnt.forEachIndexed { index, reviewCnt ->
            tempScore += (index + 1) * reviewCnt
        }
        if (appCenterReviewEntity.countInfo.reviewCnt > 0) {
            appCenterReviewEntity.countInfo.avgScore = tempScore * 1.0 / appCenterReviewEntity.countInfo.reviewCnt
        } else {
            appCenterReviewEntity.countInfo.avgScore = 0.0
        }

        showTopInfo()

        // Sends the new average and count for this item to other subscribers so their views can
        // match this screen.
        EventBusHelper.post(UpdateAppReviewListEvent().apply {
            avgScore = appCenterReviewEntity.countInfo.avgScore
            appCenterItemId = appCenterId
            reviewCount = appCenterReviewEntity.countInfo.reviewCnt
        })
    }

    /**
     * Called after the row has already flipped the like state and count; likeType 1 means the tap
     * liked and 2 means it unliked, and the same request is sent for both.
     */
    private fun likeComment(likeType: Int, item: AppCenterReviewEntity) {
        ApiService.api.likeAppCenterReview(item.reviewId)
            .compose(RxUtil.ioMain())
            .compose(withLoading()).subscribe(
                HttpResultSubscriber(
                    null,
                    {
                        // On success only isVoted is set again, matching what the tap already did.
                        when (likeType) {
                            1 -> {
                                item.isVoted = 1
                            }
                            2 -> {
                                item.isVoted = 0
                            }
                        }
                    },
                    {
                        // On failure the tap's change is reversed in the item and the whole list
                        // is redrawn, since the row's views were changed directly.
                        when (likeType) {
                            1 -> {
                                item.voteCnt--
                                item.isVoted = 0
                            }
                            2 -> {
                                item.voteCnt++
                                item.isVoted = 1
                            }
                        }
                        appCenterReviewAdapter.notifyDataSetChanged()
                    }
                ))

    }

    /**
     * Binds one review row; its click handlers reach back into the activity for liking, editing,
     * deleting, blocking and reporting.
     */
    inner class AppCenterReviewAdapter : BaseQuickAdapter<AppCenterReviewEntity, BaseViewHolder>(R.layout.item_app_center_review) {

        override fun convert(holder: BaseViewHolder, item: AppCenterReviewEntity) {
            val ivAvatar = holder.getView<ImageView>(R.id.iv_avatar)
            val tvUsername = holder.getView<TextView>(R.id.tvUsername)
            val simpleRatingBar = holder.getView<ScaleRatingBar>(R.id.simpleRatingBar)
            val tvContent = holder.getView<TextView>(R.id.tvContent)
            val ivMore = holder.getView<ImageView>(R.id.ivMore)
            val ivDelete = holder.getView<ImageView>(R.id.ivDelete)
            val ivEdit = holder.getView<ImageView>(R.id.iv_edit)
            val ivLike = holder.getView<ImageView>(R.id.ic_like)
            val tv_like_count = holder.getView<TextView>(R.id.tv_like_count)

            // The count label hides when the count is zero or below.
            tv_like_count.text = item.voteCnt.toString()
            if (item.voteCnt > 0) {
                tv_like_count.visible()
            } else {
                tv_like_count.gone()
            }

            // A tap changes the view, the item and the count label at once, then sends the
            // request; likeComment rolls the item back if it fails.
            ivLike.isSelected = item.isVoted == 1
            ivLike.click {
                needVerify(ivLike.context) {
                    ivLike.isSelected = !ivLike.isSelected
                    var likeType = 0
                    if (ivLike.isSelected) {
                        likeType = 1
                        item.isVoted = 1
                        item.voteCnt++
                    } else {
                        likeType = 2
                        item.isVoted = 0
                        item.voteCnt--
                    }

                    if (item.voteCnt > 0) {
                        tv_like_count.text = item.voteCnt.toString()
                        tv_like_count.visible()
                    } else {
                        tv_like_count.gone()
                    }

                    likeComment(likeType, item)
                }
            }

            // Items where needHidden is true show the built-in circle drawable instead of their
            // avatar.
            ivAvatar.load(if (item.needHidden()) com.ralrofen.common.R.drawable.svg_man_circle else item.avatar, "option_circle")
            ivAvatar.click {
                goProfile(userId = item.userId, from = "app_center_review")
            }

            tvUsername.text = item.username
            simpleRatingBar.rating = item.score

            if (item.content.isNotEmpty()) {
                tvContent.text = item.content
                tvContent.visible()
            } else {
                tvContent.gone()
            }


            // The current user's own review gets edit and delete; other reviews get the more menu
            // with block and report.
            if (item.userId == UserManager.getInstance().user?.userId) {
                ivDelete.visible()
                ivEdit.visible()
                ivMore.gone()
            } else {
                ivDelete.gone()
                ivEdit.gone()
                ivMore.visible()
            }

            ivEdit.click {
                val intent = Intent(context, RateAppCenterActivity::class.java)
                intent.putExtra("APP_CENTER_ITEM_ID", appCenterId)
                intent.putExtra("RATE_APP_CENTER_OPEN_FROM", "OPEN_FROM_REVIEW_EDIT")
                // Passes the review itself so the rating screen can edit it; the change comes back
                // here as ChangeAppReviewEvent.
                intent.putExtra("EDIT_REVIEW_ENTITY", item)
                startActivity(intent)
            }

            ivDelete.click {
                // Delete runs only after confirmation, and the item's position is looked up at
                // that moment, not when the row was bound.
                CustomAlertDialog(
                    context = this@AppCenterReviewListActivity,
                    content = string(R.string.label_delete_app_center_review_tip),
                    leftText = string(com.ralrofen.common.R.string.label_cancel),
                    rightText = string(com.ralrofen.common.R.string.label_delete),
                    rightAction = {
                        deleteReview(getItemPosition(item))
                    }
                ).show()
            }

            ivMore.click {
                val moreDialog = MoreDialog.Builder(context)
                moreDialog.addBlockItem {
                    goBlock(item)
                }
                moreDialog.addReportItem {
                    goReport(item)
                }
                moreDialog.cancelButton()
                    .build().show()

            }
        }

    }

    /**
     * position is an index into the adapter's data list, which does not include the header.
     */
    private fun deleteReview(position: Int) {
        val item = appCenterReviewAdapter.data[position]

        ApiService.api.deleteAppCenterReview(item.reviewId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(
                this@AppCenterReviewListActivity,
                {
                    // After the server delete the user counts as not having reviewed, so the
                    // header refresh reached through removeReviewAction brings back the write
                    // button.
                    appCenterReviewEntity.countInfo.isReviewed = 0
                    removeReviewAction(item.score.toInt())
                    appCenterReviewAdapter.removeAt(position)
                    // Same empty-state rule as after loading: only the header left means the empty
                    // view shows.
                    emptyView.visible(appCenterReviewAdapter.itemCount == 1)
                    smartRefresh.visible(appCenterReviewAdapter.itemCount > 1)
                }, {
                    ToastUtils.textToast(it.message)
                }
            ))
    }

    private fun goBlock(item: AppCenterReviewEntity) {
        // The dialog's first callback receives the chosen reason; its report action goes to the
        // same report screen as the more menu.
        BlockUserDialog(this@AppCenterReviewListActivity, { reason ->
            ApiService.api.blockUser(item.userId, reason)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this@AppCenterReviewListActivity,
                    {
                        if (it.result) {
                            // This activity also subscribes to UpdateUserStateEvent, so a
                            // successful block removes that user's reviews here through
                            // onUpdateUserStateEvent. The cached user info is removed whatever
                            // result says.
                            EventBusHelper.post(UpdateUserStateEvent(item.userId, isBlocked = 1))
                        }
                        UserManager.getInstance().removeUserInfo(item.userId)
                    },
                    {
                        ToastUtils.textToast(it.message)
                    }
                ))
        }, reportAction = {
            goReport(item)
        }).show()
    }

    private fun goReport(item: AppCenterReviewEntity) {
        // Opens the report screen by route, passing only the review author's user id.
        go("/setting/report_feedback", this, params = {
            withString("user_id", item.userId)
        })
    }

    /**
     * Draws one bar per star level from the score counts set in showTopInfo.
     */
    inner class AppCenterRateScoreAdapter : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_app_center_rate) {

        override fun convert(holder: BaseViewHolder, item: Int) {
            val ivStarOne = holder.getView<ImageView>(R.id.ivStarOne)
            val ivStarTwo = holder.getView<ImageView>(R.id.ivStarTwo)
            val ivStarThree = holder.getView<ImageView>(R.id.ivStarThree)
            val ivStarFour = holder.getView<ImageView>(R.id.ivStarFour)
            val ivStarFive = holder.getView<ImageView>(R.id.ivStarFive)
            listOf(ivStarOne, ivStarTwo, ivStarThree, ivStarFour, ivStarFive).forEachIndexed { index, imageView ->
                if (index <= holder.layoutPosition) {
                    imageView.visible()
                } else {
                    imageView.invisible()
                }
            }

            // The total is summed from the buckets, not taken from reviewCnt.
            var total = 0
            appCenterReviewEntity.countInfo.scoreGroupCnt.forEach { scoreCount ->
                total += scoreCount
            }

            val progress = holder.getView<ConstraintLayout>(R.id.progressRoot)
            val constraintSet = ConstraintSet()
            constraintSet.clone(progress)
            // The bar width is this bucket's share of the total: with buckets [1, 0, 0, 1, 2] the
            // total is 4, and the five-star row takes 2 / 4 = 0.5 of the width.
            constraintSet.constrainPercentWidth(R.id.progress, item * 1.0f / total)
            constraintSet.applyTo(progress)
        }
    }

    /**
     * Only block events act here; they drop every loaded review by that user and adjust the counts
     * once per removed review.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (appCenterReviewAdapter.data.isEmpty()) {
            return
        }
        if (event.isBlocked == 1) {
            // Walk backwards so removing an item doesn't disturb the indices still to visit
            for (index in appCenterReviewAdapter.data.indices.reversed()) {
                if (appCenterReviewAdapter.data[index].userId == event.userId) {
                    // Counts are adjusted before removal because the score is read from the item
                    // while it is still in the list.
                    removeReviewAction(appCenterReviewAdapter.data[index].score.toInt())
                    appCenterReviewAdapter.removeAt(index)
                }
            }

            // With nothing left locally and a zero count, the screen reloads: autoRefresh runs the
            // refresh listener from initRefreshView, which resets page to 1.
            if (appCenterReviewAdapter.data.isEmpty() && appCenterReviewEntity.countInfo.reviewCnt == 0) {
                dataLoading.showLoading()
                smartRefresh.autoRefresh()
            }
        }
    }

    /**
     * Handles a review just posted for this item.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addAppCenterReviewEvent(event: AddAppCenterReviewEvent) {
        if (event.appCenterItemId != appCenterId) {
            return
        }

        // With no reviews at all, the header and empty views need a full reload; otherwise the new
        // review is built locally and added without a request.
        if (appCenterReviewEntity.countInfo.reviewCnt == 0 && appCenterReviewAdapter.data.isEmpty()) {
            dataLoading.showLoading()
            smartRefresh.autoRefresh()
        } else {
            val entity = AppCenterReviewEntity()
            // Author fields come from the logged-in user; with none, they keep the entity
            // defaults.
            UserManager.getInstance().user?.let {
                entity.userId = it.userId
                entity.avatar = it.avatar
                entity.username = it.username
            }
            entity.score = event.score
            entity.content = event.content
            entity.reviewId = event.reviewId

            // Index 0 of the data list, so the review appears directly under the header.
            appCenterReviewAdapter.addData(0, entity)
            appCenterReviewEntity.countInfo.isReviewed = 1
            // Runs after isReviewed is set so the header refresh hides the write button.
            addReviewAction(event.score.toInt())
        }
    }

    /**
     * Applies an edited review for this item: the row takes the new score and content, and one
     * review moves from the old score's bucket to the new one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun editAppCenterReviewEvent(event: ChangeAppReviewEvent) {
        if (event.appCenterItemId != appCenterId) {
            return
        }

        val findReview = appCenterReviewAdapter.data.find { entity ->
            entity.reviewId == event.reviewId
        }
        // If the review is not in the loaded pages, nothing changes, counts included.
        findReview?.apply {
            score = event.newScore
            content = event.content
            appCenterReviewAdapter.notifyDataSetChanged()
            // With oldScore 2 and newScore 5, scoreGroupCnt[4] gains one and scoreGroupCnt[1]
            // loses one; reviewCnt stays the same, so only the average changes.
            if (score - 1 < appCenterReviewEntity.countInfo.scoreGroupCnt.size) {
                appCenterReviewEntity.countInfo.scoreGroupCnt[score.toInt() - 1]++
            }
            if (event.oldScore - 1 < appCenterReviewEntity.countInfo.scoreGroupCnt.size) {
                appCenterReviewEntity.countInfo.scoreGroupCnt[event.oldScore.toInt() - 1]--
            }
            updateReviewInfo()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration at the end of initView.
        EventBusHelper.unregister(this)
    }

}
