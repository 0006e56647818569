/*
 * Shows one treatment story in full and lets the signed-in user like it, comment on it, delete
 * comments through a menu, and block or report its author. Every change is written into the
 * StdTreatmentStoryEntity passed in the intent. initView reads that entity, then builds the
 * header, toolbar, content sections, like state and comment list in a fixed order. The comment
 * adapter's data is the entity's own comments list, so each network callback edits that list and
 * the count, then refreshes the adapter and the count header. Likes change the UI before the
 * request and are undone in its failure callback, while successful changes are broadcast through
 * EventBus.
 */
package com.ralrofen.module_center.treatment

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.internal.LinkedTreeMap
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.InspirationalSortManager
import com.ralrofen.common.data.entity.StdTreatmentStoryEntity
import com.ralrofen.common.data.entity.TreatmentStoryComment
import com.ralrofen.common.data.entity.Voter
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.TreatmentStoryEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.view.CustomTreatmentStoryItemView
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.Otherwise
import com.ralrofen.libs.extend.WithData
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.module_center.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

class StdTreatmentStoryDetailsActivity : BaseActivity() {
    private val ivAvatar: ImageView by bind(R.id.iv_avatar)
    private val tvName: TextView by bind(R.id.tv_name)
    private val tvLocation: TextView by bind(R.id.tv_location)
    private val ibMore: ImageButton by bind(R.id.ib_more)
    private val tvLabel: TextView by bind(R.id.tvLabel)
    private val tvTitle: TextView by bind(R.id.tvTitle)
    private val llContent: LinearLayout by bind(R.id.llStoryContent)

    private val ivHeart: LikeAnimView by bind(R.id.iv_like)
    private val tvLikeCount: TextView by bind(R.id.tv_like_count)
    private val recyclerComments: RecyclerView by bind(R.id.recycler_comments)
    private val etComment: EditText by bind(R.id.et_comment)
    private val tvPost: TextView by bind(R.id.tv_post)
    private val refreshLayout: SmartRefreshLayout by bind(R.id.refresh)
    private val nsvTopView: NestedScrollView by bind(R.id.nsv_top)

    /**
     * Assigned from the header view that initRecyclerComments inflates; setCommentCount must not
     * run before that assignment.
     */
    private lateinit var tvCommentCount: TextView
    private lateinit var commentsAdapter: StdTreatmentStoryCommentAdapter
    /**
     * Set in initView from the intent extra; every other method reads it, so none of them may run
     * when initView finished early.
     */
    private lateinit var storyEntity: StdTreatmentStoryEntity

    /**
     * Copied from profile.isSelf in initHeader and read by initToolBar, which therefore has to run
     * afterwards.
     */
    private var isMineStory: Boolean = false
    /**
     * Reply prefix checked by the Post-button watcher; while it is empty that check is skipped.
     */
    private var replyTemp: String = ""
    /**
     * Page last requested from the comment endpoint; load-more increments it and a failed load
     * steps it back.
     */
    private var pageNum = 1

    override fun getLayoutId(): Int {
        return R.layout.activity_treatment_details
    }

    override fun initView() {
        // A missing extra yields null, and the screen then closes below.
        val storyEntity = intent.getSerializableExtra("story_entity") as StdTreatmentStoryEntity?
        EventBusHelper.register(this)
        if (null == storyEntity) {
            finish()
            return
        }

        this.storyEntity = storyEntity
        // initHeader comes before initToolBar because it sets isMineStory, which decides whether
        // the toolbar's more button shows.
        initHeader()
        initToolBar()
        initContent()
        initLikeUsers()
        initRecyclerComments()
        initInputComment()
        intent.getBooleanExtra("key_show_keyboard", false)
    }

    private fun initHeader() {
        // Anonymous takes precedence over a hidden profile, so an anonymous story shows the
        // anonymous head even when needHidden is true; only a named, visible profile loads the
        // avatar value.
        val avatar: Any = if (storyEntity.anonymous == "1") {
            com.ralrofen.common.R.drawable.icon_anonymous_head
        } else if (storyEntity.profile.needHidden()) {
            com.ralrofen.common.R.drawable.hidden_circle
        } else {
            storyEntity.profile.avatar
        }
        // load receives either a drawable id or the profile avatar, with svg_man_circle passed for
        // both trailing image arguments.
        ivAvatar.load(
            avatar,
            "option_circle",
            false,
            com.ralrofen.common.R.drawable.svg_man_circle,
            com.ralrofen.common.R.drawable.svg_man_circle
        )
        isMineStory = storyEntity.profile.isSelf
        // The uppercase call binds to the else branch only, so "Anonymous" keeps its mixed case
        // while usernames are shown upper-cased after deleteSugar.
        tvName.text =
            if (storyEntity.anonymous == "1") "Anonymous" else StringUtils.deleteSugar(storyEntity.username)
                .uppercase(Locale.ROOT)
        // Grey name for anonymous or hidden authors and the theme colour otherwise, following the
        // same cases as the avatar choice above.
        if (storyEntity.anonymous == "1") tvName.setTextColor(
            color(com.ralrofen.common.R.color.color_888888)
        )
        else if (storyEntity.profile.needHidden())
            tvName.setTextColor(
                color(com.ralrofen.common.R.color.color_888888)
            )
        else tvName.setTextColor(
            color(com.ralrofen.common.R.color.text_theme)
        )

        // disability is looked up by its string form; an empty display name adds nothing,
        // otherwise " | name" is appended to the dotted address, e.g. a name X gives "<address> |
        // X".
        var disabilityStr = InspirationalSortManager.getInstance()
            .getDisplayName(storyEntity.disability.toString())
        if (disabilityStr.isNotEmpty()) {
            disabilityStr = " | $disabilityStr"
        }
        val address = "${storyEntity.profile.location.toDotAddress()}$disabilityStr"
        tvLocation.text = UserHelper.getAddress2Age2Gender(
            address,
            storyEntity.profile.age,
            storyEntity.profile.gender
        )
        // The location line is shown only for a named author whose profile isn't hidden.
        tvLocation.visible(!storyEntity.profile.needHidden() && storyEntity.anonymous != "1")
        // The header menu button stays hidden; the same dialog is reached from the toolbar's right
        // button.
        ibMore.visible(false)
        ibMore.click { showBottomDialog(storyEntity) }
        // Avatar, name and location all open the profile, except on anonymous stories, where the
        // click does nothing.
        listOf(ivAvatar, tvName, tvLocation).clicks {
            if (storyEntity.anonymous == "1") {
                return@clicks
            }
            goProfile(
                userId = storyEntity.profile.userId,
                from = "blog",
                hidden = storyEntity.profile.needHidden(),
                context = this
            )
        }
    }

    private fun initContent() {
        tvTitle.text = storyEntity.title
        initStoryContent(llContent, storyEntity)
    }

    private fun initLikeUsers() {
        // isVoted == 1 marks the current user's like; any other value shows the heart unselected.
        ivHeart.isSelected = storyEntity.isVoted == 1
        // The selected state decides the action, so a tap on a liked heart unlikes and a tap on an
        // unliked heart likes; both run inside needVerify's block.
        ivHeart.click {
            needVerify(this) {
                if (!ivHeart.isSelected) {
                    voteStory()
                } else {
                    unVote()
                }
            }
        }
        // The count comes from the voters list size rather than a separate counter, and zero shows
        // as empty text.
        if (storyEntity.voters.size > 0) tvLikeCount.text =
            storyEntity.voters.size.toString() else tvLikeCount.text = ""
        // With a user font scale above 1 the size is divided by it, e.g. a scale of 1.5 gives 10
        // instead of 15; otherwise it stays 15.
        tvLikeCount.textSize = if (UserManager.getInstance().userSetFontScale > 1) {
            15 / UserManager.getInstance().userSetFontScale
        } else {
            15f
        }
    }

    @Suppress("INVISIBLE_SETTER")
    private fun initRecyclerComments() {
        // Only load-more is enabled, and each load-more request asks for the next page.
        refreshLayout.setEnableRefresh(false)
        refreshLayout.setOnLoadMoreListener {
            pageNum += 1
            loadComments()
        }
        val adapter = StdTreatmentStoryCommentAdapter().apply {
            // Only these three child views reach the listener below; any other id matches no
            // branch of the when.
            addChildClickViewIds(R.id.ibMore, R.id.ivAvatar, R.id.tvUserName)
            setOnItemChildClickListener { _, view, position ->
                val item = getItem(position)
                when (view.id) {
                    R.id.ibMore -> {
                        // The confirm action re-reads getItem(position) when OK is pressed, using
                        // the position captured at the original tap.
                        MoreDialog.Builder(this@StdTreatmentStoryDetailsActivity)
                            .addDeleteItem {
                                CustomAlertDialog(
                                    this@StdTreatmentStoryDetailsActivity,
                                    content = string(com.ralrofen.common.R.string.delete_blog_moment_comments_tips),
                                    leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
                                    rightText = string(com.ralrofen.common.R.string.label_ok),
                                    canceledOutSide = false,
                                    leftAction = {},
                                    rightAction = { deleteComment(getItem(position)) }
                                ).show()
                            }.cancelButton().build().show()
                    }
                    R.id.ivAvatar, R.id.tvUserName -> {
                        // Hidden commenters can't be opened, unlike the story author, who is still
                        // opened with hidden = true.
                        if (!item.needHidden())
                            goProfile(userId = item.userId, from = "blog")
                    }
                }
            }
        }
        commentsAdapter = adapter
        // The adapter works directly on the story's comment list
        adapter.data = storyEntity.comments
        // The count header is inflated here and tvCommentCount assigned before setCommentCount,
        // which writes to it.
        val headerView = UIHelper.inflate(this, R.layout.layout_comment_count)
        tvCommentCount = headerView.findViewById(R.id.tvCommentCount)
        setCommentCount()
        commentsAdapter.addHeaderView(headerView)
        recyclerComments.adapter = commentsAdapter
        recyclerComments.layoutManager = LinearLayoutManager(this)
        // The first load uses pageNum 1, which replaces the comments that came with the intent
        // entity when that page is non-empty.
        loadComments()
    }

    /**
     * The plural string gets the count through formatter(), while the singular one gets the raw
     * Int.
     */
    private fun setCommentCount() {
        // Any count other than one, zero included, uses the plural label.
        if (storyEntity.commentCnt != 1) {
            tvCommentCount.text =
                string(R.string.label_std_details_comments_num, storyEntity.commentCnt.formatter())
        } else if (storyEntity.commentCnt == 1) {
            tvCommentCount.text =
                string(R.string.label_std_details_comment_num, storyEntity.commentCnt)
        }
    }

    private fun getCommentsEmptyView(): View {
        // Inflates a fresh view on every call, so each empty result gets its own instance.
        val emptyView = UIHelper.inflate(this,R.layout.layout_comment_empty_view)
        val tvEmptyTitle = emptyView.findViewById<TextView>(R.id.tvEmptyContent)
        tvEmptyTitle.text =
            string(com.ralrofen.common.R.string.be_the_first_to_comment).uppercase(Locale.ROOT)
        if (UserManager.getInstance().userSetFontScale > 1) {
            // Under a larger font scale, line breaks in the upper-cased title become spaces.
            tvEmptyTitle.text = tvEmptyTitle.text.replace("\n".toRegex(), " ")
        }
        return emptyView
    }

    private fun initInputComment() {
        // Post starts in the sub-theme colour; the watcher below switches it as the text changes.
        tvPost.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
        etComment.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Non-blank text enables Post and yields WithData; blank text yields Otherwise,
                // which disables Post in the when below.
                val ext = if (s?.trim().toString().isNotEmpty()) {
                    tvPost.isEnabled = true
                    tvPost.setTextColor(
                        color(com.ralrofen.common.R.color.text_theme)
                    )
                    val et = s?.trim().toString()
                    // Text that is nothing but replyTemp after trimming leaves Post disabled. For
                    // example, with replyTemp "@Ann" and input " @Ann ", replaceFirst removes the
                    // prefix and nothing remains.
                    if (replyTemp.isNotEmpty() && s?.trim().toString().contains(replyTemp)
                        && et.replaceFirst(replyTemp, "").isEmpty()
                    ) {
                        tvPost.isEnabled = false
                        tvPost.setTextColor(
                            color(com.ralrofen.common.R.color.text_sub_theme)
                        )
                    }
                    WithData(Unit)
                } else {
                    Otherwise
                }
                // The WithData branch only reads its data, so the enabled state chosen above
                // stands.
                when (ext) {
                    is Otherwise -> {
                        tvPost.isEnabled = false
                        tvPost.setTextColor(
                            color(com.ralrofen.common.R.color.text_sub_theme)
                        )
                    }
                    is WithData<*> -> ext.data
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // Length is capped through LengthInputFilter with a limit of 4000.
        etComment.filters = arrayOf<InputFilter>(LengthInputFilter(4000))
        tvPost.click {
            needVerify(this) {
                // A blank draft only hides the keyboard and sends nothing.
                val content = etComment.text.trim()
                if (content.isEmpty()) {
                    hiddenInputMethod()
                    return@needVerify
                }
                postComment()
            }
        }
    }

    private fun deleteComment(commentEntity: TreatmentStoryComment) {
        // Local state changes only in the success callback, so a failed delete leaves list and
        // count untouched and shows the error message.
        ApiService.getApi().deleteTreatmentStoryComment(storyEntity.storyId, commentEntity.commentId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    {
                        storyEntity.comments.remove(commentEntity)
                        storyEntity.commentCnt -= 1
                        setCommentCount()
                        commentsAdapter.notifyDataSetChanged()
                        // The broadcast carries the story id and the deleted comment id.
                        EventBusHelper.post(
                            TreatmentStoryEvent(
                                storyId = storyEntity.storyId,
                                isDeleteComment = true,
                                commentId = commentEntity.commentId
                            )
                        )
                    },
                    {
                        ToastUtils.textToast(it.message)
                    })
            )
    }

    private fun postComment() {
        // The new comment is built locally from the current user before the request; if there is
        // no user, none of its fields are set, content included.
        val temp = TreatmentStoryComment()
        var content = etComment.text.trim().toString()

        UserManager.getInstance().user?.let {
            temp.username = it.username
            temp.avatarThumb = it.avatar
            temp.avatar = it.avatar
            temp.userId = it.userId
            temp.content = content
        }
        ApiService.getApi()
            .addTreatmentStoryComment(storyEntity.storyId, content)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    {
                        // The untyped response is read as a Gson LinkedTreeMap; without a
                        // "commentId" key, the local comment keeps no server id.
                        val map = it as LinkedTreeMap<*, *>
                        if (map.containsKey("commentId")) {
                            temp.commentId = map["commentId"] as String
                        }
                        // The count rises before the header refresh, and the comment goes to index
                        // 0 so it shows first under the header.
                        storyEntity.commentCnt += 1
                        val index = storyEntity.commentCnt

                        setCommentCount()
                        storyEntity.comments.add(0, temp)
                        commentsAdapter.notifyDataSetChanged()
                        // Clearing the field fires the watcher, which disables Post again.
                        etComment.text.clear()
                        etComment.hint = string(com.ralrofen.common.R.string.add_a_comment_cap)
                        // The event carries the locally built comment object itself.
                        EventBusHelper.post(
                            TreatmentStoryEvent(
                                storyId = storyEntity.storyId,
                                isAddComment = true,
                                storyComment = temp
                            )
                        )
                    },
                    {
                        ToastUtils.textToast(it.message)
                    })
            )
    }

    private fun showBottomDialog(item: StdTreatmentStoryEntity) {
        // Block appears only for non-anonymous stories; report always appears.
        MoreDialog.Builder(this).apply {

            if (item.anonymous != "1") {
                addBlockItem {
                    blockUser(item)
                }
            }

            addReportItem {
                report()
            }
        }.cancelButton().build().show()
    }

    private fun report() {
        // Report passes the author id and a report type; for anonymous stories it also adds
        // hide_block = true.
        go("/setting/report_feedback", this) {
            withString("user_id", storyEntity.profile.userId)
            withString("type_report", "3")
            if (storyEntity.anonymous == "1") {
                this.withBoolean("hide_block", true)
            }
        }
    }

    private fun initToolBar() {
        // The toolbar back button and the system back key both go through showBackDialog.
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            showBackDialog()
        }
        toolbar.center(
            string(R.string.label_details), com.ralrofen.common.R.color.text_theme
        ).click {
            // Tapping the title scrolls the top scroll view back to its start.
            nsvTopView.scrollTo(0, 0)
        }
        val moreView = toolbar.right(com.ralrofen.common.R.drawable.icon_more)
        // Own stories get no more button, so block and report can't be reached for them from the
        // toolbar.
        moreView.visible(!isMineStory)
        moreView.click {
            showBottomDialog(this.storyEntity)
        }
    }

    override fun onBackPressed() {
        showBackDialog()
    }

    private fun showBackDialog() {
        // A non-blank draft asks for confirmation and finishes only from the dialog's action;
        // otherwise the screen closes at once.
        if (etComment.text.trim().toString().isNotEmpty()) {
            CustomAlertDialog.getCommentTipsDialog(
                this
            ) { finish() }.show()
        } else {
            finish()
        }
    }

    private fun loadComments() {
        // Paging passes null as the subscriber's first argument and skips withLoading, unlike the
        // delete, post and block requests.
        ApiService.getApi().getStdTreatmentCommentList(storyEntity.storyId, pageNum)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, {
                // Any old empty view is removed first, so a non-empty page drops it.
                commentsAdapter.removeEmptyView()
                if (it.list.isEmpty()) {
                    commentsAdapter.setEmptyView(getCommentsEmptyView())
                } else {
                    // A non-empty first page replaces everything in the list; later pages are
                    // appended. An empty page keeps the current list and only sets
                    // the empty view.
                    if (pageNum == 1) storyEntity.comments.clear()
                    storyEntity.comments.addAll(it.list)
                    commentsAdapter.notifyDataSetChanged()
                }
                // finishLoadMore(0) ends the footer's loading state without delay.
                refreshLayout.finishLoadMore(0)
            }, {
                // Stepping back keeps pageNum on the last loaded page, so the next load-more
                // retries the failed one; page 1 never drops below 1.
                if (pageNum > 1) pageNum -= 1
                ToastUtils.textToast(it.message)
            }, {
                // The third callback also ends the load-more state.
                refreshLayout.finishLoadMore()
            }))
    }

    private fun blockUser(item: StdTreatmentStoryEntity) {
        // The first lambda receives the chosen reason and sends the block; the second opens the
        // report screen instead.
        BlockUserDialog(this, { reason ->
            ApiService.getApi().blockUser(item.profile.userId, reason)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    // Only a true result is broadcast, but on success the cached user info is
                    // removed and the screen closes either way. Since this activity is subscribed,
                    // the event also reaches onUpdateUserStateEvent here.
                    if (it.result) {
                        val event = UpdateUserStateEvent(userId = item.profile.userId, isBlocked = 1)
                        EventBusHelper.post(event)
                    }
                    UserManager.getInstance().removeUserInfo(item.profile.userId)
                    finish()
                }, {
                    ToastUtils.textToast(it.message)
                }))
        }) {
            report()
        }.show()
    }

    override fun onDestroy() {
        // Unregisters before super.onDestroy, matching the register in initView.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Blocking the story's own author closes the screen, and the comment cleanup below still
        // runs in the same call.
        if (event.userId == storyEntity.profile.userId) {
            if (event.isBlocked == 1) {
                finish()
            }
        }
        // Every comment by the blocked user is removed from the shared list in one removeAll, and
        // the count drops by that number.
        if (event.isBlocked == 1 && storyEntity.comments.isNotEmpty()) {
            val deletedList = mutableListOf<TreatmentStoryComment>()
            for (comment in storyEntity.comments) {
                if (comment.userId == event.userId) {
                    deletedList.add(comment)
                }
            }
            storyEntity.comments.removeAll(deletedList)
            storyEntity.commentCnt = storyEntity.commentCnt - deletedList.size
            // The count is clamped, e.g. a count of 3 with 5 removed comments would be -2 and
            // becomes 0.
            if (storyEntity.commentCnt < 0) {
                storyEntity.commentCnt = 0
            }
            commentsAdapter.notifyDataSetChanged()
            setCommentCount()
        }
    }

    private fun voteStory() {
        val storyId = storyEntity.storyId
        // addVoter marks the like in the UI and data before the request; a failure undoes it
        // through removeVoter.
        val voter = addVoter()
        ApiService.getApi().voteTreatmentStory(storyId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, {
                // On success, the same Voter object that was added to the list is broadcast.
                EventBusHelper.post(
                    TreatmentStoryEvent(
                        storyId = storyEntity.storyId,
                        isVote = true,
                        voter = voter
                    )
                )
            }, {
                removeVoter()
            }))
    }

    private fun addVoter(): Voter {
        // Sets data and heart together and appends a Voter built from the current user; with no
        // user, the Voter keeps its default fields.
        storyEntity.isVoted = 1
        ivHeart.isSelected = true
        val voter = Voter()
        UserManager.getInstance().user?.let {
            voter.username = it.username
            voter.avatarThumb = it.avatar
            voter.avatar = it.avatar
            voter.userId = it.userId
        }
        storyEntity.voters.add(voter)
        // The shown count is the new list size.
        tvLikeCount.text = storyEntity.voters.size.toString()
        return voter
    }

    private fun removeVoter() {
        storyEntity.isVoted = 0
        ivHeart.isSelected = false
        // Removes every voter whose userId equals the current user's.
        storyEntity.voters.removeIf {
            it.userId == UserManager.getInstance().user?.userId
        }
        if (storyEntity.voters.size > 0) tvLikeCount.text =
            storyEntity.voters.size.toString() else tvLikeCount.text = ""
    }

    private fun unVote() {
        val storyId = storyEntity.storyId
        // The unlike is applied before the request, which is sent with 0 as the second argument; a
        // failure re-adds the like through addVoter.
        removeVoter()
        ApiService.getApi()
            .voteTreatmentStory(storyId, 0)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, {
                // A fresh Voter for the current user is built for the event, because removeVoter
                // already dropped the listed one.
                val voter = Voter()
                UserManager.getInstance().user?.let {
                    voter.username = it.username
                    voter.avatarThumb = it.avatar
                    voter.avatar = it.avatar
                    voter.userId = it.userId
                }
                EventBusHelper.post(
                    TreatmentStoryEvent(
                        storyId = storyEntity.storyId,
                        isUnVote = true,
                        voter = voter
                    )
                )
            }, {
                addVoter()
            }))
    }

    /**
     * Rebuilds the body from scratch: the layout is cleared, then up to six titled sections are
     * added in a fixed order.
     */
    fun initStoryContent(contentLayout: LinearLayout, item: StdTreatmentStoryEntity) {
        contentLayout.removeAllViews()
        addContentItem(contentLayout, string(R.string.details_of_condition_tip), item.details)
        addContentItem(contentLayout, string(R.string.drugs_take_dosages_tip), item.dosages)
        addContentItem(contentLayout, string(R.string.efficacy_tip), item.efficacy)
        addContentItem(contentLayout, string(R.string.side_effects_tip), item.sideEffects)
        addContentItem(
            contentLayout,
            string(R.string.other_types_of_treatments_tip),
            item.otherTreatments
        )
        addContentItem(contentLayout, string(R.string.advice_to_other_members_tip), item.advice)
    }

    private fun addContentItem(contentLayout: LinearLayout, title: String, content: String) {
        // Empty sections are skipped, so a story with only details and advice shows two items.
        if (content.isNotEmpty()) {
            val item = CustomTreatmentStoryItemView(this, title = title, content = content)
            // Each item has toggle() called once before it is added.
            item.toggle()
            contentLayout.addView(item)
        }
    }

}
