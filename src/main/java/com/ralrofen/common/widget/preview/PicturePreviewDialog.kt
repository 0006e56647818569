/*
 * Shows a timeline blog's pictures in a full-screen, swipeable dialog that opens at a given page,
 * with like, comment, close and a more-options sheet. The host supplies the action callbacks, and
 * the dialog only routes taps to them; liking another user's post and commenting are gated behind
 * needVerify. The like state and count change only when a LikeTimeLineBlogEvent arrives over
 * EventBus, not on the tap itself. Cancel and block events can also close the dialog. The dialog
 * registers for events in show and unregisters in dismiss, and every dismissal reports the page
 * currently shown to the host's dismiss callback.
 */
package com.ralrofen.common.widget.preview

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager2.widget.ViewPager2

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.chrisbanes.photoview.PhotoView
import com.ralrofen.common.R
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.PreviewTimeLineBlogEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.CancelTimeLineBlogPicturePreviewDialogEvent
import com.ralrofen.common.event.LikeTimeLineBlogEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.applyImmersion
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.fixInsetsByPadding
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * index is the zero-based picture to open on. Every callback defaults to a no-op, so a caller only
 * passes the actions it handles.
 */
class PicturePreviewDialog(
    context: Context,
    val data: PreviewTimeLineBlogEntity,
    private val index: Int,
    private val report: () -> Unit = {},
    private val delete: () -> Unit = {},
    private val like: () -> Unit = {},
    private val comment: () -> Unit = {},
    private val block: () -> Unit = {},
    private var isLikeVisible: Boolean = true,
    private var isCommitVisible: Boolean = true,
    private val dismiss: (index: Int) -> Unit = {},
) : Dialog(context, R.style.PicturePreviewDialog) {

    // These views are kept as fields so onEvent can refresh them after onCreate. They stay null
    // until onCreate runs, which is why they are reached with safe calls.
    private var likeCnt: TextView? = null
    private var commentCnt: TextView? = null
    private var tvLike: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = UIHelper.inflate(context, R.layout.dialog_picture_preview)
        setContentView(view)
        // The window is stretched to match its parent in both directions so the pictures fill the
        // screen.
        window?.apply {
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT
            applyImmersion()
        }
        view.fixInsetsByPadding()

        val index = view.findViewById<TextView>(R.id.tv_indicator)
        // The indicator text is set only for two or more pictures; for example, index 0 of 3 shows
        // "1 / 3". With a single picture the layout's own text is left as it is.
        if (data.blogMomentsPictureUrls.size >= 2) {
            index.text = "${this.index + 1} / ${data.blogMomentsPictureUrls.size}"
        }
        val pager = view.findViewById<ViewPager2>(R.id.vp)
        val adapter = DialogPicturePagerAdapter()
        adapter.addData(data.blogMomentsPictureUrls)
        pager.adapter = adapter
        // The limit equals the picture count, so the pager keeps every picture page built instead
        // of recreating them while swiping.
        pager.offscreenPageLimit = adapter.data.size
        // Passing false jumps straight to the starting page without a scroll animation.
        pager.setCurrentItem(this.index, false)
        // keeps the "current / total" indicator in sync with the visible page
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                if (data.blogMomentsPictureUrls.size >= 2) {
                    index.text = "${position + 1} / ${data.blogMomentsPictureUrls.size}"
                }
            }
        })

        commentCnt = view.findViewById<TextView>(R.id.tv_comment_cnt)
        // The count is hidden when it is 0 and shown otherwise.
        commentCnt?.invisible(data.commentCnt == 0)
        commentCnt?.text = "${data.commentCnt}"

        likeCnt = view.findViewById<TextView>(R.id.like_cnt)
        likeCnt?.invisible(data.likeCnt == 0)
        likeCnt?.text = "${data.likeCnt}"

        tvLike = view.findViewById<LinearLayout>(R.id.tv_like_title)?.apply {
            visible(isLikeVisible)
        }
        // The server flag is an int, and only 1 means liked.
        tvLike?.isSelected = data.liked == 1
        tvLike?.click {
            // The author liking their own post skips verification. Any other user must pass
            // needVerify before the callback runs.
            if (data.userId == UserManager.getInstance().user?.userId) {
                like.invoke()
            } else {
                needVerify(context) {
                    like.invoke()
                }
            }
        }

        val commentTitleLl = view.findViewById<LinearLayout>(R.id.tv_comment_title)
        commentTitleLl.visible(isCommitVisible)
        commentTitleLl.click {
            // The preview closes before the comment callback runs, which also fires the dismiss
            // listener with the current page.
            needVerify(context) {
                dismiss()
                comment.invoke()
            }
        }

        // For the author the button shows a delete icon, otherwise a more icon. Both open the same
        // sheet, which picks its items by the same ownership test.
        val isMyself = data.userId == UserManager.getInstance().user?.userId
        val moreIv = view.findViewById<ImageView>(R.id.iv_report)
        moreIv.setImageResource(
            if (isMyself) R.drawable.ic_delete else R.drawable.icon_more
        )
        moreIv.click {
            showBottomDialog(data, context)
        }
        moreIv.visible(true)

        val closeIv = view.findViewById<View>(R.id.iv_close)
        closeIv.click {
            dismiss()
        }

        // This runs for every way of closing, so the host always learns which page was visible
        // last.
        setOnDismissListener {
            dismiss.invoke(pager.currentItem)
        }
    }

    // Ownership is checked again when the sheet opens. The author gets only a delete item, while
    // others get block and report items.
    private fun showBottomDialog(item: PreviewTimeLineBlogEntity, context: Context) {
        val isMyself = item.userId == UserManager.getInstance().user?.userId

        val builder = MoreDialog.Builder(context)
        val moreBuilder = if (isMyself) {
            builder.addDeleteItem {
                delete.invoke()
            }
        } else {
            builder.addBlockItem {
                block.invoke()
            }
            builder.addReportItem {
                report.invoke()
            }
        }
        moreBuilder.cancelButton().build().show()
    }

    // The dialog registers for events only once it is shown, so the subscribers below are active
    // only between show and dismiss.
    override fun show() {
        super.show()
        EventBusHelper.register(this)
        Flog.e("lifeCycle dialog", "show==${javaClass.name}")
    }

    // Only events for this blog apply. The count moves by one from the event, so a like on 0 gives
    // 1 and reveals the count. The selected state takes the event's flag directly.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LikeTimeLineBlogEvent) {
        if (event.timeLineBlogId == data.timeLineBlogId) {
            tvLike?.isSelected = event.liked
            if (event.liked) {
                data.likeCnt++
            } else {
                data.likeCnt--
            }
            likeCnt?.invisible(data.likeCnt == 0)
            likeCnt?.text = "${data.likeCnt}"
        }
    }

    // A cancel event for this blog closes the preview.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CancelTimeLineBlogPicturePreviewDialogEvent) {
        if (event.timeLineBlogId == data.timeLineBlogId) {
            dismiss()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateUserStateEvent) {
        // The preview closes only when the event marks the post's author as blocked (isBlocked ==
        // 1).
        if (event.isBlocked == 1 && data.userId == event.userId) {
            dismiss()
        }
    }

    // The close button, photo taps, comments and events all close through this override, so each
    // of them unregisters from EventBus before the dialog goes away.
    override fun dismiss() {
        EventBusHelper.unregister(this)
        super.dismiss()
    }

    // Builds one zoomable PhotoView page per URL. Tapping a photo closes the dialog.
    inner class DialogPicturePagerAdapter :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_picture_review) {
        override fun convert(holder: BaseViewHolder, item: String) {
            val imageView = holder.getView<PhotoView>(R.id.pv)
            imageView.attacher.setOnClickListener {
                dismiss()
            }
            imageView.load(item)
        }
    }
}
