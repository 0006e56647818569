/*
 * Shows one help-center post, passed in as JSON, with its author, its like state and a paged list
 * of comments, and lets the viewer like, comment, block, report, edit or delete. initView parses
 * the post first, because nearly every later step reads helpCenterEntity, then fills the header
 * views and starts the first comment request. Likes, new comments and deleted comments change the
 * local entity and views, post a HelpCenterStateEvent on the event bus, and call ApiService; a
 * failed like is rolled back. Blocking posts an UpdateUserStateEvent that this activity also
 * receives, which either closes the page or drops the blocked user's comments.
 */
package com.ralrofen.module_center.help

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.HelpCenterCommentsEntity
import com.ralrofen.common.data.entity.HelpCenterEntity
import com.ralrofen.common.data.entity.ItemHelpCenterEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.HelpCenterStateEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.manager.HelpCenterManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import com.ralrofen.common.R as CommonR
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Detail screen for one help-center post. The post header is filled once in initView, and the
 * comment list grows one page of 20 at a time through load-more.
 */
@SuppressLint("SetTextI18n")
class DetailHelpCenterActivity : BaseActivity() {
    private val avatar: ImageView by bind(R.id.ic_avatar)
    private val name: TextView by bind(R.id.tv_username)
    private val info: TextView by bind(R.id.tv_info)
    private val content: TextView by bind(R.id.tv_content)
    private val likeCount: TextView by bind(R.id.tv_like_count)
    private val likeIcon: LikeAnimView by bind(R.id.iv_like)
    private val commentList: RecyclerView by bind(R.id.commentList)
    private val commentTitle: TextView by bind(R.id.tv_comment_title)
    private val commentInput: EditText by bind(R.id.et_comment)
    private val sendComment: TextView by bind(R.id.tv_post)
    private val smartRefresh: SmartRefreshLayout by bind(R.id.smartRefresh)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val tvEmptyTip: TextView by bind(R.id.tvEmptyTip)
    private val ivMore: ImageView by bind(R.id.ic_more)
    private val nsvRoot: NestedScrollView by bind(R.id.nsv_root)

    /**
     * Created in initSmartRefresh and handed to smartRefresh. They are only valid after initView
     * has run.
     */
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter

    override fun getLayoutId(): Int {
        return R.layout.activity_detail_help_center
    }

    /**
     * Set only by initHelpCenter from the intent extra. Almost every method here reads it, and the
     * like, comment and block flows change its counters in place.
     */
    private lateinit var helpCenterEntity: ItemHelpCenterEntity
    private val adapter = HelpCenterCommentAdapter()
    /**
     * Page of comments to ask for next. It starts at 1, load-more raises it, a failed load-more
     * lowers it again, and a block that empties the list resets it to 1.
     */
    private var currentPage = 1
    /**
     * The order matters: initHelpCenter must run before anything reads helpCenterEntity. request()
     * only fires the network call, and its result is handled later in callbacks.
     */
    override fun initView() {
        dataLoading.showLoading()
        initHelpCenter()
        initToolBar()
        request()
        initCommentList()
        initSmartRefresh()

        // When the author is hidden, a placeholder avatar is shown instead of the real one.
        // needHidden is also passed on to the profile screen.
        avatar.load(if (helpCenterEntity.needHidden()) CommonR.drawable.hidden_circle else helpCenterEntity.avatar,
            option = "option_circle")
        avatar.click {
            goProfile(userId = helpCenterEntity.userId, from = "",
                hidden = helpCenterEntity.needHidden(), context = this)
        }
        name.text = helpCenterEntity.username
        val nameParams = name.layoutParams as ConstraintLayout.LayoutParams
        // With no info line under it, a hidden author's name is constrained to the top and bottom
        // of the avatar, so it sits centred beside it.
        if (helpCenterEntity.needHidden()) {
            nameParams.topToTop = R.id.ic_avatar
            nameParams.bottomToBottom = R.id.ic_avatar
        }
        name.layoutParams = nameParams
        if (helpCenterEntity.needHidden()) name.setTextColor(name.context.color(CommonR.color.color_888888))
        else name.setTextColor(name.context.color(CommonR.color.text_theme))
        info.text = buildInfo(helpCenterEntity)
        if (helpCenterEntity.needHidden()) info.gone()
        // Type 1 and type 2 get a hashtag label and any other type gets none. The label ends in "
        // \n" so the help text starts on its own line. For example, type 2 gives "#<offer label>
        // \n<help>".
        var labelStr = when (helpCenterEntity.type) {
            1 -> {
                "#" + string(CommonR.string.label_ask_for_help)
            }
            2 -> {
                "#" + string(CommonR.string.label_offer_help)
            }
            else -> ""
        }
        if (labelStr.isNotEmpty()) {
            labelStr += " \n"
        }
        content.text = labelStr + helpCenterEntity.help
        // The plural string is used only when there are more than one comment, so 0 and 1 both use
        // the singular form. The title is hidden when the count is 0.
        commentTitle.text =
            if (helpCenterEntity.commentCnt > 1) string(R.string.label_std_details_comments_num,
                helpCenterEntity.commentCnt.toString())
            else string(R.string.label_std_details_comment_num,
                helpCenterEntity.commentCnt.toString())
        if (helpCenterEntity.commentCnt > 0) commentTitle.visible()
        else commentTitle.gone()

        likeIcon.isSelected = helpCenterEntity.voted == 1
        likeIcon.click {
            needVerify(this) {
                // Optimistic toggle. The icon, the voted flag and the like count change at once,
                // before the server answers, and like() either confirms them or reverses them.
                likeIcon.isSelected = !likeIcon.isSelected
                // 1 = like, 2 = remove like
                val type = if (likeIcon.isSelected) {
                    helpCenterEntity.apply {
                        voted = 1
                        likeCnt += 1
                    }
                    1
                } else {
                    helpCenterEntity.apply {
                        voted = 0
                        likeCnt -= 1
                    }
                    2
                }
                // The count is shown only when it is above zero. For example, unliking a post with
                // 1 like brings it to 0 and hides the number without freeing its space.
                if (helpCenterEntity.likeCnt > 0) {
                    likeCount.visible()
                    likeCount.text = helpCenterEntity.likeCnt.toString()
                } else {
                    likeCount.invisible()
                }
                EventBusHelper.post(HelpCenterStateEvent(helpCenterEntity))
                like(type, helpCenterEntity)
            }
        }
        likeCount.text = helpCenterEntity.likeCnt.toString()
        if (helpCenterEntity.likeCnt == 0) {
            likeCount.invisible()
        } else {
            likeCount.visible()
        }
        // Above a user font scale of 1, the base size of 15 is divided by that scale. For example,
        // 1.5 gives 10 and 2 gives 7.5, while any scale of 1 or below keeps 15.
        likeCount.textSize = if (UserManager.getInstance().userSetFontScale > 1) {
            15f / UserManager.getInstance().userSetFontScale
        } else 15f

        commentInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Send is enabled only when the text has something besides whitespace, so "   " leaves
            // it disabled.
            override fun afterTextChanged(s: Editable?) {
                sendComment.isEnabled = commentInput.text.trim().isNotEmpty()
            }
        })

        // The raw text, untrimmed, is sent. The keyboard is hidden first so the loading indicator
        // from comment() is not covered.
        sendComment.click {
            needVerify(this) {
                this.hiddenInputMethod()
                comment(helpCenterEntity, commentInput.text.toString())
            }
        }

        // The in-layout more icon stays hidden, and the toolbar's right icon opens the same bottom
        // dialog instead.
        ivMore.visible(false)
        ivMore.click {
            showBottomDialog(helpCenterEntity)
        }

        // Registration comes last in initView and is undone in finish() or onDestroy().
        EventBusHelper.register(this)
    }

    private fun automaticallyShowSoftInput() {
        if (!isFinishing && !isDestroyed) {
            commentInput.requestFocus()
            showSoftInput(this, commentInput)
        }
    }

    /**
     * A non-blank draft asks for confirmation before leaving, and only the dialog's confirm action
     * finishes the activity. With an empty or whitespace-only draft, the activity closes at once.
     */
    private fun showBackDialog() {
        if (commentInput.text.trim().isNotEmpty()) {
            CustomAlertDialog.getCommentTipsDialog(this@DetailHelpCenterActivity) {
                this@DetailHelpCenterActivity.finish()
            }.show()
        } else {
            finish()
        }
    }

    /**
     * The system back key and the toolbar back icon both go through the same draft check.
     */
    override fun onBackPressed() = showBackDialog()

    private fun initToolBar() {
        toolbar.left(CommonR.drawable.icon_back).click {
            showBackDialog()
        }
        // Tapping the title scrolls the whole page back to the top.
        toolbar.center(string(CommonR.string.details_upper), CommonR.color.text_theme).click {
            nsvRoot.scrollTo(0, 0)
        }
        toolbar.right(CommonR.drawable.icon_more).apply {
            visible(true)
            click {
                showBottomDialog(helpCenterEntity)
            }
        }
    }

    /**
     * The caller must put a non-empty JSON extra under this key. If it is missing or empty,
     * helpCenterEntity stays unset and its first read in initView throws.
     */
    private fun initHelpCenter() {
        val helpCenterEntityStr = intent.getStringExtra("Help_center_entity") ?: ""

        if (helpCenterEntityStr.isNotEmpty()) {
            helpCenterEntity = JsonUtil.fromJson(helpCenterEntityStr, ItemHelpCenterEntity::class.java)
        }
    }

    /**
     * Joins age, gender label, city, state and country with ", ". Empty parts and the placeholders
     * "NA" and "N/A" are skipped. For example, age 25, gender "Male", city "NA", state "CA" and
     * country "US" give "25, Male, CA, US".
     */
    private fun buildInfo(item: ItemHelpCenterEntity): String {
        val builder = StringBuilder()
        val genderStr = TypeConfig.getInstance().typeGender.getValueByKey(item.gender, true)
        builder.append(item.age)
        if (genderStr.isNotEmpty()) {
            builder.append(", ")
            builder.append(genderStr)
        }

        // The separator is added only when something is already in the builder, so a skipped part
        // never leaves a doubled or leading comma.
        if (item.city.isNotEmpty() && item.city != "NA" && item.city != "N/A") {
            if (builder.isNotEmpty()) {
                builder.append(", ")
            }
            builder.append(item.city)
        }
        if (item.stateAbbr.isNotEmpty() && item.stateAbbr != "NA" && item.stateAbbr != "N/A") {
            if (builder.isNotEmpty()) {
                builder.append(", ")
            }
            builder.append(item.stateAbbr)
        }
        if (item.countCode.isNotEmpty() && item.countCode != "NA" && item.countCode != "N/A") {
            if (builder.isNotEmpty()) {
                builder.append(", ")
            }
            builder.append(item.countCode)
        }
        return builder.toString()
    }

    /**
     * Pull-to-refresh is turned off, so the list can only grow. Each load-more asks for the next
     * page.
     */
    private fun initSmartRefresh() {
        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)

        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        smartRefresh.setEnableRefresh(false)
        smartRefresh.setOnLoadMoreListener {
            currentPage++
            request()
        }
    }

    private fun setRefreshHeaderAndFooter(header: RefreshHeader,
                                          footer: RefreshFooter) {
        //设置 Header
        if (smartRefresh.isRefreshing) smartRefresh.finishRefresh()
        smartRefresh.setRefreshHeader(header)
        //设置 Footer
        smartRefresh.setRefreshFooter(footer)
    }

    private fun initCommentList() {
        commentList.vertical()
        commentList.adapter = adapter
    }

    /**
     * Asks for 20 comments of page currentPage, keyed by the post owner's userId. Page 1 replaces
     * the adapter data and later pages append to it. On error, a page above 1 steps back, so the
     * next load-more asks for the same page again; for example, page 3 fails, currentPage drops to
     * 2, and the next load-more tries 3 again.
     */
    private fun request() {
        ApiService.api.getHelpCenterComment(20,
            currentPage,
            helpCenterEntity.userId).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(onSuccess = { commentList ->
            dataLoading.showContentView()
            if (currentPage == 1) adapter.setList(commentList)
            else adapter.addData(commentList)
            showView()
        }, onError = {
            if (currentPage > 1) currentPage--
        }, onComplete = {
            smartRefresh.finishLoadMore()
        }))
    }

    /**
     * Shows either the list or the empty tip, never both, based on what the adapter holds now.
     */
    private fun showView() {
        if (adapter.data.isEmpty()) {
            commentList.visible(false)
            tvEmptyTip.visible(true)
        } else {
            commentList.visible(true)
            tvEmptyTip.visible(false)
        }
    }

    private fun like(type: Int, item: ItemHelpCenterEntity) {
        // On success, voted is set to match type. On error, the changes made in the click
        // handler are reversed: type 1 takes one back off, type 2 adds one back.
        ApiService.api.likeHelpCenter(item.userId, type).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(onSuccess = {
            when(type) {
                1 -> item.voted = 1
                2 -> item.voted = 0
            }
            updateLikeCountStatus(item)
        }, onError = {
            when(type) {
                1 -> { item.likeCnt -= 1; item.voted = 0 }
                2 -> { item.likeCnt += 1; item.voted = 1 }
            }
            likeIcon.isSelected = item.voted == 1
            likeCount.text = item.likeCnt.toString()
            updateLikeCountStatus(item)
            EventBusHelper.post(HelpCenterStateEvent(item))
        }))
    }

    /**
     * Only changes visibility; the text is left as it is. This keeps the row's space when the
     * count is 0.
     */
    private fun updateLikeCountStatus(item: ItemHelpCenterEntity) {
        if (item.likeCnt > 0) {
            likeCount.visible()
        } else {
            likeCount.invisible()
        }
    }

    /**
     * Sends the comment to the server for the post owner's id. On success, a local entry built
     * from the signed-in user is placed at the top of the list.
     */
    private fun comment(item: ItemHelpCenterEntity, content: String) {
        ApiService.api.commentHelpCenter(content, item.userId, 1).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(HttpResultSubscriber(onSuccess = {
            val helpCenterCommentsEntity = HelpCenterCommentsEntity(
                avatar = UserManager.getInstance().user!!.avatar,
                content = commentInput.text.toString(),
                userId = UserManager.getInstance().user!!.userId,
                username = UserManager.getInstance().user!!.username,
                commentId = it.commentId)

            commentInput.text.clear()
            adapter.addData(0, helpCenterCommentsEntity)

            helpCenterEntity.commentCnt += 1
            commentTitle.text =
                if (helpCenterEntity.commentCnt > 1) string(R.string.label_std_details_comments_num,
                    helpCenterEntity.commentCnt.toString())
                else string(R.string.label_std_details_comment_num,
                    helpCenterEntity.commentCnt.toString())
            commentTitle.visible()
            EventBusHelper.post(HelpCenterStateEvent(helpCenterEntity))
            showView()
        }, onError = {
            ToastUtils.textToast(it.message)
        }))
    }

    /**
     * Handles only the blocked case (isBlocked == 1). If the blocked user wrote the post, the page
     * closes. Otherwise that user's comments are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        when (event.isBlocked) {
            1 -> {
                if (this@DetailHelpCenterActivity.helpCenterEntity.userId == event.userId) {
                    finish()
                } else {
                    // Removes the blocked user's comments from the loaded pages only. For example,
                    // 3 loaded comments with 2 by the blocked user leave 1, the count becomes 1
                    // and the singular title is shown.
                    adapter.data.removeAll {
                        it.userId == event.userId
                    }
                    adapter.notifyDataSetChanged()
                    // An emptied list reloads from page 1, so comments not yet loaded can still
                    // appear.
                    if (adapter.data.isEmpty()) {
                        currentPage = 1
                        request()
                    }
                    // The count is reset to the number of comments loaded, not the server total.
                    helpCenterEntity.commentCnt = adapter.data.size
                    commentTitle.text =
                        if (helpCenterEntity.commentCnt > 1) string(R.string.label_std_details_comments_num,
                            helpCenterEntity.commentCnt.toString())
                        else string(R.string.label_std_details_comment_num,
                            helpCenterEntity.commentCnt.toString())
                    commentTitle.visible(helpCenterEntity.commentCnt > 0)
                    showView()
                }
            }
        }
    }

    /**
     * Someone else's post gets Block and Report. The viewer's own post gets Edit and Delete. A
     * missing signed-in user never matches the owner id, so that case also gets Block and Report.
     */
    private fun showBottomDialog(item: ItemHelpCenterEntity) {
        val builder = MoreDialog.Builder(this)
        if (helpCenterEntity.userId != UserManager.getInstance().user?.userId) {
            builder.addBlockItem {
                block(item)
            }
            builder.addReportItem {
                report(item)
            }
        } else {
            builder.addEditItem {
                go("/user/editMyHelpCenter") {
                    // The editor receives the current text from HelpCenterManager, or an empty
                    // string when it holds none.
                    withString("HELP_CENTER_CONTENT", HelpCenterManager.getInstance().userHelpData.value?.help ?: "")
                }
            }
            builder.addDeleteItem {
                // Delete runs only through the left "yes" button; the right "cancel" button does
                // nothing.
                CustomAlertDialog(this@DetailHelpCenterActivity, content = string(CommonR.string.label_delete_aid_center_tip),
                    leftText = string(CommonR.string.label_YES), leftBtnColor = CommonR.color.color_888888,
                    rightText = string(CommonR.string.label_cancel), rightBtnColor = CommonR.color.text_theme, leftAction = {
                        deleteHelp(item)
                    }, rightAction = {

                    }).show()
            }
        }
        builder.cancelButton().build().show()
    }



    /**
     * When the server result is true, the shared help data is reset to an empty type-1 entry, the
     * deleted item itself is posted on the event bus, and the page closes. A false result shows
     * the offline toast.
     */
    private fun deleteHelp(item: ItemHelpCenterEntity) {
        ApiService.api.deleteHelp(item.id).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(HttpResultSubscriber(this, onSuccess = {
            if (it.result) {
                HelpCenterManager.getInstance().userHelpData.value = HelpCenterEntity(help = "", type = 1)
                EventBusHelper.post(item)
                finish()
            } else {
                ToastUtils.textToast(CommonR.string.network_offline)
            }
        }, onError = {
            ToastUtils.textToast(it.message)
        }))
    }

    /**
     * The dialog hands its chosen value to blockUser. A true result posts UpdateUserStateEvent,
     * which this activity also receives, and since the blocked user is the post owner it closes
     * the page. The cached user info is removed on any successful response.
     */
    private fun block(item: ItemHelpCenterEntity) {
        BlockUserDialog(this, {
            ApiService.api.blockUser(item.userId, it).compose(RxUtil.ioMain())
                .compose(withLoading()).subscribe(HttpResultSubscriber(this@DetailHelpCenterActivity, onSuccess = {
                    if (it.result) {
                        EventBusHelper.post(UpdateUserStateEvent(item.userId, isBlocked = 1))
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
     * Opens the report screen with only the post owner's id.
     */
    private fun report(item: ItemHelpCenterEntity) {
        go("/setting/report_feedback", this) {
            withString("user_id", item.userId)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showCommitBottomDialog(item: HelpCenterCommentsEntity) {
        val builder = MoreDialog.Builder(this@DetailHelpCenterActivity)
        builder.addBlockItem {
            commitBlock(item)
        }
        builder.addReportItem {
            commitReport(item)
        }
        builder.cancelButton().build().show()
    }

    @SuppressLint("SetTextI18n")
    private fun commitBlock(item: HelpCenterCommentsEntity) {
        BlockUserDialog(this@DetailHelpCenterActivity, {
            ApiService.api.blockUser(item.userId, it).compose(RxUtil.ioMain())
                .compose(withLoading()).subscribe(HttpResultSubscriber(this@DetailHelpCenterActivity, onSuccess = {
                    if (it.result) {
                        EventBusHelper.post(UpdateUserStateEvent(item.userId, isBlocked = 1))
                    }
                    UserManager.getInstance().removeUserInfo(item.userId)
                }, onError = {
                    ToastUtils.textToast(it.message)
                }))
        }, reportAction = {
            commitReport(item)
        }).show()
    }

    @SuppressLint("SetTextI18n")
    private fun commitReport(item: HelpCenterCommentsEntity) {
        go("/setting/report_feedback", this@DetailHelpCenterActivity) {
            withString("user_id", item.userId)
        }
    }

    /**
     * Hides the keyboard on touches outside the input and the send button. The touch still goes on
     * through normal dispatch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        hideInputWhenTouchOtherView(ev, mutableListOf<TextView>(commentInput, sendComment))
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Unregisters as soon as the activity starts closing, so no bus event reaches it while it
     * closes.
     */
    override fun finish() {
        EventBusHelper.unregister(this)
        super.finish()
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    /**
     * Binds each comment row. The menu shown depends on whether the signed-in user wrote the
     * comment.
     */
    inner class HelpCenterCommentAdapter: BaseQuickAdapter<HelpCenterCommentsEntity, BaseViewHolder>(R.layout.help_center_comment) {
        override fun convert(holder: BaseViewHolder, item: HelpCenterCommentsEntity) {
            val user = UserManager.getInstance().user
            // A comment counts as hidden if its hidden flag is "1", or if hiddenGender is not "0"
            // and equals the current user's gender as a string. The current user always sees their
            // own avatar and normal name colour.
            val isHidden = (item.hidden == "1") || (item.hiddenGender != "0" && user?.gender.toString() == item.hiddenGender)
            holder.getView<ImageView>(R.id.iv_avatar).apply {
                load(if (isHidden && item.userId != user?.userId) CommonR.drawable.hidden_circle else item.avatar, option = "option_circle")
                click {
                    goProfile(userId = item.userId, from = "", hidden = isHidden, context = context)
                }
            }
            holder.getView<TextView>(R.id.tv_username).apply {this.text = item.username.lowercase()
                if (isHidden && item.userId != user?.userId) setTextColor(this.context.color(CommonR.color.color_888888))
                else setTextColor(this.context.color(CommonR.color.text_theme))
            }
            holder.getView<ExpandableTextView>(R.id.tv_comment).setOriginalText(item.content)

            holder.getView<ImageView>(R.id.ivMore).apply {
                // Both cases show the icon. The user's own comment opens the delete menu, and
                // anyone else's opens block/report.
                when (UserManager.getInstance().user?.userId) {
                    item.userId -> {
                        this.visible()
                        // The row's position is looked up when the icon is tapped, not when the
                        // row is bound.
                        this.click { showMoreDialog(getItemPosition(item)) }
                    }
                    else -> {
                        this.visible()
                        this.click {
                            showCommitBottomDialog(item)
                        }
                    }
                }
            }
        }

        /**
         * Confirms before deleting the comment at the given position; only the left "yes" button
         * deletes.
         */
        private fun showMoreDialog(position: Int) {
            val builder = MoreDialog.Builder(context)
            builder.addDeleteItem {
                CustomAlertDialog(context = this@DetailHelpCenterActivity, content = string(CommonR.string.delete_blog_moment_comments_tips),
                    leftText = string(CommonR.string.label_YES), leftBtnColor = CommonR.color.color_888888,
                    rightText = string(CommonR.string.label_NO), rightBtnColor = CommonR.color.text_theme, leftAction = {
                        deleteComment(position)
                    }, rightAction = {

                    }).show()
            }
            builder.cancelButton().build().show()
        }
    }

    /**
     * The comment id is read before the call. On success the row at the same position is removed,
     * the counter and title are updated, and the change is posted on the event bus.
     */
    private fun deleteComment(position: Int) {
        val item = adapter.getItem(position)
        ApiService.api.deleteCommentHelpCenter(item.commentId.toString(), helpCenterEntity.userId).compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
            adapter.removeAt(position)
                helpCenterEntity.commentCnt -= 1
                commentTitle.text = if (helpCenterEntity.commentCnt > 1) string(R.string.label_std_details_comments_num,
                    helpCenterEntity.commentCnt.toString())
                else string(R.string.label_std_details_comment_num,
                    helpCenterEntity.commentCnt.toString())
                commentTitle.visible(helpCenterEntity.commentCnt > 0)
                EventBusHelper.post(HelpCenterStateEvent(helpCenterEntity))
                showView()
            }, onError = {
                ToastUtils.textToast(it.message)
            }))
    }
}
