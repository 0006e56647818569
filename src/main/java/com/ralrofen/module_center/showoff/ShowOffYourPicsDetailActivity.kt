/*
 * Shows one photo feed entry handed over in the intent: the owner's header, the picture, like
 * counts and a paged comment list. From this page the viewer can like a photo, post, hide or
 * delete comments, and block or report users. initView reads the extras, fills the header and
 * wires the listeners, builds the comment adapter, then loads page 1; load-more fetches later
 * pages through getCommentById. The detailItem object is changed in place by every action,
 * broadcast through ShowOffYourStatusChangeEvent, and copied into the current user's albums by
 * updateIfSelfPhoto. EventBus is registered at the end of initView and unregistered in finish.
 */
package com.ralrofen.module_center.showoff

import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.ProfilePhotoCommentEntity
import com.ralrofen.common.data.entity.TypePhotoFeedEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.CancelLikeUserPhotoEvent
import com.ralrofen.common.event.DeletePhotoEvent
import com.ralrofen.common.event.LikeUserPhotoEvent
import com.ralrofen.common.event.ShowOffYourStatusChangeEvent
import com.ralrofen.common.event.ShowOffYourStatusForProfileChangeEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.support2AppName
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.R as LibsR
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import java.util.ArrayList

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Detail screen for one photo feed item. Incoming EventBus events can change the same detailItem
 * and adapter that the local actions change.
 */
class ShowOffYourPicsDetailActivity : BaseActivity() {
    /**
     * Set once in initView from the intent extra, then changed in place. Its counters are what
     * initLikeBtn and updateCommentCounter render.
     */
    private var detailItem : TypePhotoFeedEntity? = null
    private val ivAvatar by bind<ImageView>(R.id.avatar)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val tvName by bind<TextView>(R.id.tvUsername)
    private val ivPremium by bind<TextView>(R.id.ivPremium)
    private val tvVerifyMultimillionaire by bind<TextView>(R.id.tvVerifyMultimillionaire)
    private val ivVerify by bind<ImageView>(R.id.ivVerify)
    private val tvLocation by bind<TextView>(R.id.tvLocation)
    private val tvBrandContent by bind<TextView>(R.id.tvBrandContent)
    private val tvContent by bind<TextView>(R.id.tvContent)
    private val ivPicture by bind<ImageView>(R.id.ivPicture)
    private val recyclerComments by bind<RecyclerView>(R.id.recycler_comments)
    private val refreshLayout by bind<SmartRefreshLayout>(R.id.refresh)
    private val tvMatch by bind<TextView>(R.id.tvMatch)
    private val tvUnmatch by bind<TextView>(R.id.tvUnmatch)
    private val ivUpVote by bind<LikeAnimView>(R.id.ivUpVote)
    private val ivUnVote by bind<ImageView>(R.id.ivUnVote)
    private val ivMore by bind<ImageView>(R.id.ic_more)
    private val commentTitle by bind<TextView>(R.id.tv_comment_title)
    private val etComment by bind<EditText>(R.id.et_comment)
    private val tvPost by bind<TextView>(R.id.tv_post)


    /**
     * One-based comment page. Load-more increments it before fetching, and only page 1 shows the
     * full loading view.
     */
    private var pageNum = 1
    /**
     * Created in initCommentList. The lambdas below read it only when the adapter invokes them,
     * which happens after it exists.
     */
    private lateinit var commentsAdapter: ShowOffYourPicsCommentAdapter

    private val nsvRoot by bind<NestedScrollView>(R.id.ns_scroll)

    /**
     * hideComment and unHideComment differ only in the statusType they pass (2 or 1). On success
     * that same value is written into the comment's hiddenByPid and commentStatus.
     */
    private val hideComment = { pos: Int ->
        hideProfilePhotoComment(pos, 2)
    }

    private val unHideComment = { pos: Int ->
        hideProfilePhotoComment(pos, 1)
    }

    /**
     * Takes the comment id from the row position. Nothing is deleted until the user confirms in
     * deleteProfileComment.
     */
    private val deleteComment = { pos: Int ->
        val comment = commentsAdapter.getItem(pos)
        deleteProfileComment(comment.commentId, pos)
    }

    /**
     * Blocks the author of the comment at pos. BlockUserDialog's left action supplies the value
     * passed as the second argument of blockUser. On success, every loaded comment by that user is
     * removed, not only the tapped one. onUpdateUserStateEvent in this activity also subscribes to
     * the UpdateUserStateEvent posted here.
     */
    private val blockUser = { pos: Int ->
        val cmt = commentsAdapter.data[pos]
        val dialog = BlockUserDialog(
            this,
            leftAction = {
                ApiService.api.blockUser(cmt.userId, it)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(
                        HttpResultSubscriber(
                            this,
                            onSuccess = {
                                cmt.blocked = 1
                                if (it.result) EventBusHelper.post(UpdateUserStateEvent(cmt.userId, isBlocked = 1))

                                commentsAdapter.data.removeAll { it.userId == cmt.userId }
                                commentsAdapter.notifyDataSetChanged()
                                if (commentsAdapter.data.isEmpty()) {
                                    // Runs only when the removal left no comments in the list.
                                    refreshLayout.autoRefresh()
                                }

                                ToastUtils.textToast(
                                    string(CommonR.string.blocked_successfully),
                                    toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS
                                )

                            },
                            onError = { ToastUtils.textToast(it.message) }
                        )
                    )
            },
            reportAction = {
                go("/setting/report_feedback") {
                    // The report page gets the comment author's id and their current block state
                    // under hide_block.
                    withString("user_id", cmt.userId)
                    withBoolean("hide_block", cmt.isBlocked())
                }
            }
        )
        dialog.show()
    }

    /**
     * Unblocks the comment author. The local flag and the broadcast change only when the server
     * reports result true.
     */
    private val unblockUser: (Int) -> Unit = { pos ->
        val cmt = commentsAdapter.data[pos]
        ApiService.api.unblockUser(cmt.userId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    onSuccess = {
                        if (it.result) {
                            commentsAdapter.data[pos].blocked = 0
                            // onUpdateUserStateEvent here acts only on isBlocked == 1, so this
                            // event leaves this page's list untouched.
                            EventBusHelper.post(UpdateUserStateEvent(cmt.userId, isBlocked = 0))
                        }
                    },
                    onError = { ToastUtils.textToast(it.message) }
                )
            )
    }

    /**
     * Same report navigation as the block dialog's report action, but reached straight from the
     * comment menu.
     */
    private val reportUser: (Int) -> Unit = {
        val cmt = commentsAdapter.data[it]
        go("/setting/report_feedback") {
            withString("user_id", cmt.userId)
            withBoolean("hide_block", cmt.isBlocked())
        }
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_show_off_your_pics_detail
    }

    /**
     * Requires the KEY_SHOW_OFF_YOUR_PICS_DETAILS extra: the non-null `as` cast throws if it is
     * absent or of another type.
     */
    override fun initView() {
        // Read before initToolBar and showBottomDialog, which both check it. The field is declared
        // further down with a default of false.
        canDelete = intent.getBooleanExtra("KEY_HAS_DELETE_ACTION", false)
        detailItem = intent.getSerializableExtra("KEY_SHOW_OFF_YOUR_PICS_DETAILS") as TypePhotoFeedEntity
        detailItem?.run {
            // The username is passed through deleteSugar and then support2AppName before display.
            tvName.text = StringUtils.deleteSugar(this.userData.username).support2AppName()
            tvName.setTextColor(
                if (userData.isHideProfile)
                    color(CommonR.color.color_888888)
                else
                    color(CommonR.color.text_theme)
            )
            // A hidden profile shows the hidden_circle drawable instead of the avatar URL, and its
            // name is drawn in grey.
            ivAvatar.load(
                if (this.userData.isHideProfile) CommonR.drawable.hidden_circle else this.userData.avatar,
                "option_circle",
                true,
                CommonR.drawable.default_avatar,
                CommonR.drawable.default_avatar
            )
            // The avatar, the name and the location line all open the same profile, passing on the
            // hidden flag.
            arrayOf<View>(ivAvatar, tvName, tvLocation).clicks {
                goProfile(
                    userId = this.userData.userId,
                    from = "PAGE_FROM_SHOW_OFF_YOUR_PICS",
                    hidden = userData.isHideProfile,
                    context = this@ShowOffYourPicsDetailActivity
                )
            }

            // All three badges start hidden. Only the income-verified label can be turned back on
            // below, so premium and verify stay hidden on this page.
            ivPremium.visible(false)
            tvVerifyMultimillionaire.visible(false)
            ivVerify.visible(false)
            this.userData.run {
                if(incomeVerified()){
                    tvVerifyMultimillionaire.text = string(CommonR.string.label_certified_millionaires)
                    tvVerifyMultimillionaire.visible()
                }
                tvLocation.visible(!userData.isHideProfile)
                // Builds one line from the dotted address, age and gender through UserHelper.
                tvLocation.text = UserHelper.getAddress2Age2Gender(this.location.toDotAddress(), this.age, this.gender)
            }
            // About and brand are optional. Each view is removed from layout when its text is null
            // or empty.
            if(!this.about.isNullOrEmpty()){
                tvContent.visible()
                tvContent.text = this.about
            }else{
                tvContent.gone()
            }

            if(!this.brand.isNullOrEmpty()){
                tvBrandContent.visible()
                tvBrandContent.text = "Brand: ${this.brand}"
            }else{
                tvBrandContent.gone()
            }

            ivPicture.load(this.url, "option_normal", radius = 0)
            ivPicture.click {
                // The photo browser gets a one-element list, so index 0 always points at this
                // picture.
                val photos = ArrayList<PhotoEntity>().apply {
                    val item = PhotoEntity(url = this@run.url)
                    item.attachId = this@run.attachId
                    item.userId = this@run.userData.userId
                    add(item)
                }
                val userEntity = UserEntity(userId = this.userData.userId)
                go("/common/photoBrowser") {
                    withString("photos", JsonUtil.toJson(photos))
                    withInt("index", 0)
                    withString("user_entity", JsonUtil.toJson(userEntity))
                    withBoolean("is_preview", true)
                    withBoolean("IS_BLOCK_FINISH_PAGE", true)
                    withBoolean("IS_SHOW_REPORT", true)
                }
            }

            // One comment uses the singular string and two or more use the plural. Zero also picks
            // the singular, but the next block hides the title in that case.
            commentTitle.text = if(this.commentCnt > 1) string(R.string.label_std_details_comments_num, this.commentCnt.toString())
            else
                string(R.string.label_std_details_comment_num, this.commentCnt.toString())

            if(this.commentCnt > 0){
                commentTitle.visible()
            }else{
                commentTitle.gone()
            }

            // Post is enabled only when the trimmed text is non-empty, so "   " keeps it disabled.
            // Clearing the field after a post disables it again through this watcher.
            etComment.addTextChangedListener(object : TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    val log = s?.toString()?.trim()
                    if(log.isNullOrEmpty()){
                        tvPost.isEnabled = false
                        tvPost.setTextColor(color(LibsR.color.color_999999))
                    }else{
                        tvPost.isEnabled = true
                        tvPost.setTextColor(color(LibsR.color.text_theme))
                    }
                }

            })

            // This in-layout more icon is hidden, though its click is still wired. The toolbar's
            // right icon is the visible entry to the same dialog.
            ivMore.visible(false)
            ivMore.click {
                showBottomDialog(this)
            }

            // Order matters: the adapter must exist before getCommentById, because its success
            // handler appends to commentsAdapter.
            initListener()
            initLikeBtn()
            initCommentList()
            getCommentById()
        }

        // The toolbar is built after detailItem is set, because its right icon's visibility reads
        // the owner id.
        initToolBar()
        EventBusHelper.register(this)
    }

    private fun initToolBar(){
        with(toolbar){
            // The back icon goes through showBackDialog, as onBackPressed does, so unsent comment
            // text triggers a prompt.
            left(CommonR.drawable.icon_back).click {
                showBackDialog()
            }

            center("", CommonR.color.text_theme).apply {
                setAllCaps(true)
                setText(CommonR.string.details_upper)
                // Tapping the title scrolls the page back to the top.
                this.click {
                    nsvRoot.scrollTo(0, 0)
                }
            }

            right(CommonR.drawable.icon_more).apply {
                // Visible when the viewer is not the owner, or when canDelete is true. On one's
                // own photo with canDelete false, the icon is hidden.
                visible(detailItem?.userData?.userId != UserManager.instance.user?.userId || canDelete)
                click {
                    val entity = detailItem
                    if(entity != null) showBottomDialog(entity)
                }
            }
        }
    }

    /**
     * The owner with canDelete gets only Delete. Everyone else gets Block and Report.
     */
    private fun showBottomDialog(item: TypePhotoFeedEntity){
        val dialog = MoreDialog.Builder(this).apply {
            if(item.userData.userId == UserManager.instance.user?.userId && canDelete){
                addDeleteItem { delete(item) }
            }else{
                addBlockItem { block(item) }
                addReportItem { report(item) }
            }
        }.cancelButton().build()
        dialog.show()
    }

    /**
     * Deletes the whole photo, posts DeletePhotoEvent with its attachId, then closes the page. On
     * failure it stays open and shows a toast.
     */
    private fun delete(item: TypePhotoFeedEntity){
        ApiService.api.deletePhoto(item.attachId)
            .compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    onSuccess = {
                        EventBusHelper.post(DeletePhotoEvent(12, item.attachId))
                        finish()
                    },
                    onError = { ToastUtils.textToast(it.message) }
                )
            )
    }

    /**
     * Blocks the photo owner. When result is true the posted UpdateUserStateEvent carries the
     * owner's id, so onUpdateUserStateEvent here finishes the page. The cached user info is
     * removed whatever result is.
     */
    private fun block(item: TypePhotoFeedEntity){
        val dialog = BlockUserDialog(
            this,
            leftAction = {
                ApiService.api.blockUser(item.userData.userId, it)
                    .compose(RxUtil.ioMain()).compose(withLoading())
                    .subscribe(
                        HttpResultSubscriber(
                            this,
                            onSuccess = {
                                if (it.result) {
                                    EventBusHelper.post(UpdateUserStateEvent(item.userData.userId, isBlocked = 1))
                                }

                                UserManager.instance.removeUserInfo(item.userData.userId)
                            },
                            onError = { ToastUtils.textToast(it.message) }
                        )
                    )
            },
            reportAction = {
                report(item)
            }
        )
        dialog.show()
    }

    /**
     * Unlike the comment report path, only user_id is passed here, with no hide_block flag.
     */
    private fun report(item: TypePhotoFeedEntity){
        go("/setting/report_feedback", this) {
            withString("user_id", item.userData.userId)
        }
    }

    /**
     * Draws the like state from detailItem. A count of 0 shows empty text instead of "0".
     */
    private fun initLikeBtn(){
        detailItem?.let {
            ivUpVote.setSelected(it.liked == 1)
            tvMatch.text = if(it.likeCnt > 0) it.likeCnt.toString() else ""
            ivUnVote.setSelected(it.downLiked == 1)
            tvUnmatch.text = if(it.downVoteCnt > 0) it.downVoteCnt.toString() else ""
        }
    }

    /**
     * Optimistic: the local state and UI change before the request is sent. For example, liked=0,
     * likeCnt=4, downLiked=1, downVoteCnt=2 becomes liked=1, likeCnt=5, downLiked=0,
     * downVoteCnt=1.
     */
    private fun onLikeBtnClick(){
        detailItem?.let { item ->
            val type = if(item.liked == 0 ){
                "upVote"
            }else{
                "cancel"
            }
            // Captured before the change, so that undoLike on error can restore a downvote the
            // upvote cleared.
            val hadDownVote = item.downLiked == 1

            if(type == "upVote"){
                item.liked = 1
                item.likeCnt += 1
                if(item.downLiked == 1) {
                    item.downLiked = 0
                    item.downVoteCnt -= 1
                }
            }else{
                item.liked = 0
                item.likeCnt -= 1
            }

            initLikeBtn()

            // On success the new state is broadcast and mirrored into the user's own albums. On
            // error it is rolled back and redrawn.
            ApiService.api.likeUserPhoto(item.userData.userId, item.attachId, type)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(
                    this,
                    onSuccess = {
                        EventBusHelper.post(ShowOffYourStatusChangeEvent(item))
                        updateIfSelfPhoto(item)
                    },
                    onError = {
                        // Roll back the like state that was applied before the request
                        item.undoLike(type, hadDownVote)
                        initLikeBtn()
                        ToastUtils.textToast(it.message)
                    },
                    onComplete = { dismissLoading() }
                ))
        }
    }

    /**
     * Unlike the like button, this waits for the server and changes the counts only in onSuccess.
     */
    private fun onDisLikeBtnClick(){
        detailItem?.let { item ->
            val type = if(item.downLiked == 0 ){
                "downVote"
            }else{
                "cancel"
            }

            ApiService.api.likeUserPhoto(item.userData.userId, item.attachId, type)
                .compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(HttpResultSubscriber(
                    this,
                    onSuccess = {
                        if(type == "downVote"){
                            // A downvote also removes an existing like. For example, liked=1,
                            // likeCnt=5, downVoteCnt=0 becomes liked=0, likeCnt=4, downLiked=1,
                            // downVoteCnt=1.
                            item.downLiked = 1
                            item.downVoteCnt += 1
                            if(item.liked == 1) {
                                item.liked = 0
                                item.likeCnt -= 1
                            }
                        }else{
                            item.downLiked = 0
                            item.downVoteCnt -= 1
                        }
                        initLikeBtn()
                        EventBusHelper.post(ShowOffYourStatusChangeEvent(item))

                    },
                    onError = { ToastUtils.textToast(it.message) },
                    onComplete = { dismissLoading() }
                ))
        }
    }

    /**
     * Post, upvote and downvote all go through needVerify before running their action.
     */
    private fun initListener(){
        // Looks up tv_post by id again; it is the same view as tvPost.
        findViewById<TextView>(R.id.tv_post).click {
            needVerify(this) {
                requestPost(etComment.text.toString())
            }
        }

        // Shrinks the count text against the user's font scale. For example, a scale of 1.5 gives
        // 15/1.5 = 10sp, and any scale up to 1 keeps 15sp.
        tvMatch.textSize = if(UserManager.instance.userSetFontScale > 1f) 15f / UserManager.instance.userSetFontScale else 15f
        ivUpVote.click {
            needVerify(this) {
                onLikeBtnClick()
            }
        }

        ivUnVote.click {
            needVerify(this) {
                onDisLikeBtnClick()
            }
        }

        // The downvote button and its count are removed from layout, though their click handler
        // stays wired.
        ivUnVote.gone()
        tvUnmatch.gone()
    }

    /**
     * Uses the same singular/plural rule as initView. It needs detailItem to be non-null, which it
     * asserts with !!, and it also mirrors counts into the own-album copies.
     */
    private fun updateCommentCounter(){
        commentTitle.run {
            detailItem!!.let {
                text = if(it.commentCnt > 1) string(R.string.label_std_details_comments_num, it.commentCnt.toString())
                else
                    string(R.string.label_std_details_comment_num, it.commentCnt.toString())
                visible(it.commentCnt > 0)
            }
        }
        detailItem!!.let {
            updateIfSelfPhoto(it)
        }
    }

    /**
     * Sends the comment and, on success, inserts it at the top with the current user's id, avatar,
     * name and the sent text.
     */
    private fun requestPost(comment: String) {
        detailItem?.let {
            // The owner id is converted with toInt(), so a non-numeric id throws before any
            // request is made.
            ApiService.api.addProfilePhotoComment(it.userData.userId.toInt(), it.attachId, comment)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(
                    HttpResultSubscriber(
                        this,
                        onSuccess = { commentEntity ->
                            UserManager.instance.user?.let { user ->
                                commentEntity.userId = user.userId
                                commentEntity.avatar = user.avatar
                                commentEntity.username = user.username
                                commentEntity.commentContent = comment
                            }
                            etComment.setText("")
                            commentsAdapter.addData(0, commentEntity)

                            detailItem?.let { entity ->
                                entity.comments = commentsAdapter.data
                                // Stores the adapter list as the entity's comments, adds one to
                                // the count, redraws the title and broadcasts the change.
                                entity.commentCnt += 1
                                updateCommentCounter()
                                EventBusHelper.post(ShowOffYourStatusChangeEvent(entity))
                            }

                            refreshLayout.autoRefresh()
                            updateIfSelfPhoto(it)
                        },
                        onError = { ToastUtils.textToast(it.message) },
                        onComplete = { dismissLoading() }
                    )
                )
        }
    }

    /**
     * Runs only when the current user owns the photo. It copies the comment count, like count and
     * liked flag into any pet or luxury album entry with the same attachId. An entry that is not
     * found is skipped.
     */
    private fun updateIfSelfPhoto(entity: TypePhotoFeedEntity){
        val user = UserManager.instance.user
        if(entity.userData.userId == user?.userId){
            val nor = user!!.petAlbum.firstOrNull { it.attachId == entity.attachId }
            if(nor != null){
                nor.commentCnt = entity.commentCnt
                nor.likeCnt = entity.likeCnt
                nor.liked = entity.liked
            }

            val lux = user.luxuryAlbum.firstOrNull { it.attachId == entity.attachId }
            if(lux != null){
                lux.commentCnt = entity.commentCnt
                lux.likeCnt = entity.likeCnt
                lux.liked = entity.liked
            }
        }
    }

    /**
     * Pull-to-refresh is turned off and only load-more fetches pages. An active refresh is ended
     * before the header and footer are replaced.
     */
    private fun initCommentList() {
        val header = BaseListRefreshHeader(this)
        val footer = BaseListRefreshFooter(this)
        refreshLayout.run {
            if (isRefreshing) {
                finishRefresh()
            }
            setRefreshHeader(header)
            setRefreshFooter(footer)
            setEnableRefresh(false)
            setOnLoadMoreListener {
                pageNum++
                getCommentById()
            }
        }

        // Falls back to 0 when detailItem or its owner is missing. The value is passed to the
        // adapter as its first argument.
        val userId = detailItem?.userData?.userId?.toInt() ?: 0
        commentsAdapter = ShowOffYourPicsCommentAdapter(userId,blockUser, reportUser, unblockUser, hideComment, unHideComment, deleteComment)
        recyclerComments.run{
            adapter = commentsAdapter
            layoutManager = LinearLayoutManager(this@ShowOffYourPicsDetailActivity)
        }
        // The old empty view is removed before the new one is set, so calling this again does not
        // stack empty views.
        commentsAdapter.removeEmptyView()
        commentsAdapter.setEmptyView(getCommentsEmptyView())
    }
    private fun getCommentsEmptyView(): View = UIHelper.inflate(this, R.layout.layout_show_pics_comment_empty_view)

    /**
     * Shows a confirmation dialog that a tap outside does not close. The delete runs only from the
     * right-hand button.
     */
    private fun deleteProfileComment(commentId: String, position: Int) {
        CustomAlertDialog(
            this,
            content = getString(CommonR.string.delete_blog_moment_comments_tips),
            rightText = getString(CommonR.string.label_YES),
            leftText = getString(LibsR.string.label_CANCEL),
            canceledOutSide = false,
            rightAction = {
                delete(commentId, position)
            }
        ).show()
    }

    /**
     * Overloads delete(item). It removes the row at the position captured when the menu opened,
     * lowers the count by one and broadcasts.
     */
    private fun delete(commentId: String, position: Int){
        ApiService.api.deleteProfilePhotoComment(commentId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    onSuccess = {
                        commentsAdapter.removeAt(position)
                        if(commentsAdapter.data.isEmpty()) refreshLayout.autoRefresh()

                        detailItem?.let {
                            it.comments = commentsAdapter.data
                            it.commentCnt -= 1
                            updateCommentCounter()
                            EventBusHelper.post(ShowOffYourStatusChangeEvent(it))
                        }
                    },
                    onError = { ToastUtils.textToast(it.message) }
                )
            )
    }

    /**
     * Changes the row only when the server returns result true, and then rebinds just that row.
     */
    private fun hideProfilePhotoComment(position: Int, statusType: Int) {
        val it: ProfilePhotoCommentEntity = commentsAdapter.data[position]

        ApiService.api.hideProfilePhotoComment(it.commentId, statusType)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    onSuccess = {
                        if (it.result) {
                            commentsAdapter.data[position].apply {
                                hiddenByPid = statusType
                                commentStatus = statusType.toString()
                            }

                            commentsAdapter.notifyItemChanged(position)
                        }
                    },
                    onError = { ToastUtils.textToast(it.message) }
                )
            )
    }


    /**
     * Appends the current page to the adapter. On error the retry view fetches the same pageNum
     * again. onComplete ends the load-more spinner whether the request succeeded or failed.
     */
    private fun getCommentById() {
        detailItem?.let {
            if (pageNum == 1) dataLoading.showLoading()
            ApiService.api.getProfilePhotoComments(it.userData.userId.toInt(), it.attachId, pageNum)
                .compose(RxUtil.ioMain())
                .subscribe(
                    HttpResultSubscriber(
                        this,
                        onSuccess = {
                            commentsAdapter.addData(it)
                            dataLoading.showContentView()
                        },
                        onError = {
                            dataLoading.showErrorView(string(CommonR.string.cant_connect), string(CommonR.string.tap_to_retry))
                            dataLoading.setErrorClickListener {
                                getCommentById()
                            }
                        },
                        onComplete = { refreshLayout.finishLoadMore() }
                    )
                )
        }
    }


    /**
     * Handles blocks from this page and from elsewhere. If the blocked user owns the photo, the
     * page closes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (event.isBlocked == 1) {
            if(detailItem?.userData?.userId == event.userId) {
                finish()
            }else {
                detailItem?.let {
                    // The count is taken before removeAll, because removing first would give 0.
                    // For example, a commentCnt of 10 with 3 loaded comments by the blocked user
                    // becomes 7.
                    val subCnt = commentsAdapter.data.count { entity -> entity.userId == event.userId }
                    it.commentCnt -= subCnt
                }
                updateCommentCounter()
                commentsAdapter.data.removeAll { it.userId == event.userId }
                commentsAdapter.notifyDataSetChanged()
                if(commentsAdapter.data.isEmpty()) refreshLayout.autoRefresh()
            }
        }
    }


    /**
     * The event's fields are not read. Each delivery sets liked and adds one to likeCnt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LikeUserPhotoEvent) {
        detailItem?.apply {
            liked = 1
            likeCnt += 1
            initLikeBtn()
        }
    }

    /**
     * Each delivery clears liked and subtracts one from likeCnt, whatever the current state is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CancelLikeUserPhotoEvent) {
        detailItem?.apply {
            liked = 0
            likeCnt -= 1
            initLikeBtn()
        }
    }

    /**
     * Replaces the count and the comment list with the event's data, then resets the adapter to
     * that list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ShowOffYourStatusForProfileChangeEvent){
        detailItem?.apply {
            commentCnt = event.commentCnt
            comments = event.comments
            commentsAdapter.setList(detailItem?.comments)
        }
    }

    /**
     * Set from the KEY_HAS_DELETE_ACTION extra in initView, and false if the extra is absent.
     */
    private var canDelete = false
    override fun onBackPressed() {
        showBackDialog()
    }

    /**
     * The close paths in this class (back, photo delete and owner blocked) all call finish, so
     * EventBus is unregistered before the page goes.
     */
    override fun finish() {
        EventBusHelper.unregister(this)
        super.finish()
    }

    /**
     * Text made only of whitespace counts as empty, so the page closes without the prompt.
     */
    private fun showBackDialog(){
        if(etComment.text.trim().length > 0){
            CustomAlertDialog
                .getCommentTipsDialog(this){
                    finish()
                }.show()
        }else{
            finish()
        }
    }

    /**
     * Runs on every touch before normal dispatch. It passes etComment and tvPost to the keyboard
     * helper, and returns super's result so views still get the touch.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        hideInputWhenTouchOtherView(ev, mutableListOf<TextView>(etComment, tvPost))
        return super.dispatchTouchEvent(ev)
    }
}
