/*
 * Plays one moment's video full-screen, with like, comment and more-options controls over it. The
 * moment arrives as JSON in the launching intent along with a start position. initBeforeSetContent
 * decodes both before initView builds the toolbar, player, buttons and count labels, and all of
 * these read the shared timeLineEntity. Likes change that entity and then redraw the labels
 * through initLikeCommentCount, and a MomentStateEvent from elsewhere can overwrite its like
 * fields. Delete and block end the screen after posting an event, and pausing saves the playback
 * position before releasing the players.
 */
package com.ralrofen.moment.ui.detail

import android.content.Intent
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import cn.jzvd.JZUtils
import cn.jzvd.Jzvd

import com.blankj.utilcode.util.StringUtils
import com.bumptech.glide.Glide
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.applyImmersion
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.jzvd.JZMediaExo
import com.ralrofen.common.widget.jzvd.MsJzvdStd
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.WindowInsetsHelper
import com.ralrofen.libs.insets.fixInsetsByMargin
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.moment.R
import com.ralrofen.moment.event.MomentStateEvent
import com.ralrofen.moment.likeMoment

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MomentVideoActivity : BaseActivity() {
    private val videoView: MsJzvdStd by bind(R.id.videoView)
    private val ivLike: LikeAnimView by bind(R.id.ivLike)
    private val ivComment: ImageView by bind(R.id.ivComment)
    private val tvCommentCount: TextView by bind(R.id.tv_comment_count)
    private val tvLikeCount: TextView by bind(R.id.tv_like_count)

    /**
     * Usernames compared ignoring case against the moment's author to decide whether the toolbar's
     * more button is shown.
     */
    private val supportArray: Array<String> = StringUtils.getStringArray(com.ralrofen.common.R.array.support_username)

    /**
     * Stays null when the intent has no moment JSON; every method after initView's null check
     * dereferences it with !!.
     */
    private var timeLineEntity: TimeLineEntity? = null
    /**
     * Handed to the player as seekToInAdvance, so playback resumes where the caller left off.
     */
    private var currentProgress: Long = 0
    /**
     * Set once in initView and read by initToolBar and showBottomDialog, so it must be computed
     * before initToolBar runs.
     */
    private var isMe: Boolean = false

    override fun getLayoutId(): Int = R.layout.activity_moment_video

    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        intent.getStringExtra("key_moment_entity")?.let {
            timeLineEntity = JsonUtil.fromJson(it, TimeLineEntity::class.java)
        }
        // A missing extra gives 0, which starts playback from the beginning.
        currentProgress = intent.getLongExtra("key_video_progress", 0)
    }

    override fun initView() {
        // Registered before the null check, so even an early finish is matched by the unregister
        // in onDestroy.
        EventBusHelper.register(this)
        ivLike.fixInsetsByMargin()
        ivComment.fixInsetsByMargin()
        WindowInsetsHelper.initWindowFlag(this)
        // Returning right after finish keeps the init steps below from dereferencing a null
        // entity.
        if (timeLineEntity == null) { finish(); return }

        isMe = timeLineEntity!!.userId == UserManager.getInstance().getUser()?.userId
        initToolBar()
        initVideo()
        initLikeComment()
        initLikeCommentCount()
    }

    private fun initVideo() {
        // Type "17" moments keep video and cover as separate attachments, picked by attachment
        // type 3 and type 1. Other types carry both on the first attachment's video and cover
        // fields.
        if (timeLineEntity!!.timelineType == "17") {
            val videoUrl =
                timeLineEntity!!.attachments.firstOrNull { video -> video.type == 3 }?.url
            val videoCover =
                timeLineEntity!!.attachments.firstOrNull { video -> video.type == 1 }?.url
            videoView.setUp(videoUrl, "", 0, JZMediaExo::class.java)
            Glide.with(this).load(videoCover).into(videoView.posterImageView)
            // Looping is off, so the video stops at its end instead of restarting.
            videoView.jzDataSource.looping = false
            videoView.seekToInAdvance = currentProgress
            videoView.setDescription(timeLineEntity!!.timelineDes)
            videoView.startVideo()
        } else {
            // first() throws NoSuchElementException when the attachment list is empty.
            val attachment = timeLineEntity!!.attachments.first()
            val videoUrl = attachment.video?.url
            videoView.setUp(videoUrl, "", 0, JZMediaExo::class.java)
            Glide.with(this).load(attachment.cover?.url).into(videoView.posterImageView)
            videoView.jzDataSource.looping = false
            videoView.seekToInAdvance = currentProgress
            videoView.setDescription(timeLineEntity!!.timelineDes)
            videoView.startVideo()
        }
        // A double tap only ever likes: when liked is already 1 nothing happens, so repeated
        // double taps never unlike.
        videoView.setDoubleClick {
            if (timeLineEntity!!.liked != 1) {
                timeLineEntity!!.likeMoment(true)
                initLikeCommentCount()
            }
        }
    }

    private fun initLikeComment() {
        ivLike.isSelected = timeLineEntity!!.liked == 1

        ivLike.click {
            // The author toggles their own like directly, while anyone else goes through
            // needVerify, which receives the same toggle as a callback.
            if (timeLineEntity?.userId == UserManager.getInstance().getUser()?.userId) {
                timeLineEntity!!.likeMoment(timeLineEntity!!.liked != 1)
            } else {
                needVerify(this) {
                    timeLineEntity!!.likeMoment(timeLineEntity!!.liked != 1)
                }
            }
            // The labels are redrawn from the entity right after the like call returns.
            initLikeCommentCount()
        }

        // Hands off to the detail screen with the keyboard flag set and closes this one. CLEAR_TOP
        // closes any activities above an existing detail instance in the task.
        ivComment.click {
            val intent = Intent(this, MomentDetailActivity::class.java)
            intent.putExtra("key_moment_id", timeLineEntity!!.timelineId)
            intent.putExtra("key_show_keyboard", true);
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        }

        tvCommentCount.keepOriginTextSize(15f)
        tvLikeCount.keepOriginTextSize(15f)
    }

    /**
     * The comment label uses gone and frees its space, while the like label uses invisible and
     * keeps its slot. For example, likedCnt 0 hides the like label but leaves the layout
     * unchanged, and 1234 shows the formatter's text for 1234.
     */
    private fun initLikeCommentCount() {
        timeLineEntity?.apply {
            if (commentsCount < 1) {
                tvCommentCount.gone()
            } else {
                tvCommentCount.text = commentsCount.formatter()
                tvCommentCount.visible()
            }
            if (likedCnt < 1) {
                tvLikeCount.invisible()
            } else {
                tvLikeCount.text = likedCnt.formatter()
                tvLikeCount.visible()
            }
        }
    }

    private fun initToolBar() {
        window.applyImmersion()
        toolbar.fixInsetsByMargin()
        toolbar.left(com.ralrofen.common.R.drawable.icon_back_white).click {
            finish()
        }
        // The more button is only added for other users' moments, and visible() below hides it
        // again for support accounts.
        if (!isMe) {
            toolbar.right(com.ralrofen.common.R.drawable.icon_more).apply {
                setColorFilter(color(com.ralrofen.libs.R.color.white))
                click {
                    showBottomDialog()
                }
                // hidden for support accounts
                visible(!isMe && !(timeLineEntity!!.username.equals(string(com.ralrofen.common.R.string.support_username))
                        || supportArray.any {
                            // Array entries match ignoring case, whereas the single
                            // support_username string above is compared with case-sensitive
                            // equals.
                            it.equals(timeLineEntity!!.username, ignoreCase = true)
                        }))
            }
        }
        toolbar.setBackground(com.ralrofen.libs.R.drawable.tool_bar_background_black)
    }

    private fun showBottomDialog() {
        timeLineEntity?.apply {
            MoreDialog.Builder(this@MomentVideoActivity).apply {
                // The owner gets delete behind a confirmation dialog whose text depends on the
                // type: "18" and "30" use the video wording. Everyone else gets report and block.
                if (isMe) {
                    addDeleteItem {
                        CustomAlertDialog(
                            this@MomentVideoActivity,
                            content = if (timelineType == "18" || timelineType == "30") getString(R.string.delete_moment_video_dialog_content) else getString(
                                R.string.delete_moment_dialog_content
                            ),
                            rightText = string(com.ralrofen.common.R.string.label_ok),
                            leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
                            leftAction = {},
                            rightAction = {
                                delete()
                            }).show()
                    }
                } else {
                    // Both actions are chained onto the same builder, so report is listed before
                    // block.
                    addReportItem {
                        report()
                    }.addBlockItem {
                        block()
                    }
                }
            }.cancelButton(
                typeface = ResourcesCompat.getFont(
                    this@MomentVideoActivity,
                    com.ralrofen.libs.R.font.mm_hind_semi_bold
                )
            ).build().show()
        }
    }

    /**
     * Opens the report screen with report type "6", the author and moment ids, and is_video set to
     * true.
     */
    private fun report() {
        "/setting/report_feedback".go(this) {
            withString("user_id", timeLineEntity!!.userId)
            withString("type_report", "6")
            withString("moment_id", timeLineEntity!!.timelineId)
            withBoolean("is_video", true)
        }
    }

    /**
     * The dialog passes the chosen block duration to blockUser, and a loading indicator covers the
     * request.
     */
    private fun block() {
        BlockUserDialog(
            this,
            leftAction = { blockDuration ->
                ApiService.api.blockUser(timeLineEntity!!.userId, blockDuration)
                    .compose(RxUtil.ioMain())
                    .compose(this.withLoading())
                    .subscribe(HttpResultSubscriber(this, {
                        // Only a true result posts UpdateUserStateEvent(userId, 0, 1) and closes
                        // the screen.
                        if (it.result) {
                            val userId = timeLineEntity!!.userId
                            EventBusHelper.post(UpdateUserStateEvent(userId, 0, 1))
                            finish()
                        }
                        // Runs in the success callback whether result is true or false.
                        UserManager.getInstance().removeUserInfo(timeLineEntity!!.userId)
                    }, {
                        // Failures only show their message, and the screen stays open.
                        ToastUtils.textToast(it.message)
                    }))
            },
            reportAction = {
                report()
            }
        ).show()
    }

    /**
     * backPress returning true means the player consumed the back press, so the activity stays.
     */
    override fun onBackPressed() {
        if (Jzvd.backPress()) {
            return
        }
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // 保存播放进度
        JZUtils.saveProgress(
            this,
            videoView.jzDataSource.currentUrl,
            videoView.mediaInterface.currentPosition
        )
        // Progress is saved first, while the player still reports its position, and only then are
        // all players released.
        Jzvd.releaseAllVideos()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call at the top of initView.
        EventBusHelper.unregister(this)
    }

    /**
     * MAIN thread mode lets the handler touch ivLike and the labels directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MomentStateEvent) {
        // Only action 1001 for the same timelineId is applied. Like state, count and likers are
        // copied, and ivLike and the counts are redrawn here.
        timeLineEntity?.let {
            if (event.action == 1001) {
                if (event.timeLineEntity.timelineId == it.timelineId) {
                    it.liked = event.timeLineEntity.liked
                    it.likedCnt = event.timeLineEntity.likedCnt
                    it.likers = event.timeLineEntity.likers
                    ivLike.isSelected = it.liked == 1
                    initLikeCommentCount()
                }
            }
        }
    }

    /**
     * Guarded by a null check because the dialog callback can run at any point in the lifecycle.
     */
    private fun delete() {
        if (timeLineEntity == null) {
            return
        }
        ApiService.api.deleteTimeline(timeLineEntity!!.timelineId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // Posts action 1003 with the deleted entity, then closes. This class's own onEvent
                // ignores 1003 because it only applies 1001.
                EventBusHelper.post(MomentStateEvent(timeLineEntity!!, 1003))
                finish()
            }, {
                // Failures only show their message, and the screen stays open.
                ToastUtils.textToast(it.message)
            }))
    }
}
