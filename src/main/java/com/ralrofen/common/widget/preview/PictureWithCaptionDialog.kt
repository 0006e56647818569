/*
 * The dialog shows each captioned picture of data on the shared picture preview layout, along with
 * its like and comment counts and buttons. Page changes update the indicator and are passed to
 * update. Each action button either closes the dialog or opens a menu. The work itself is left to
 * the callbacks given at construction, so the dialog changes no data on its own.
 */
package com.ralrofen.common.widget.preview

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.chrisbanes.photoview.PhotoView
import com.ralrofen.common.R
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.LuxyCaptionWithPicture
import com.ralrofen.common.data.entity.PreviewCaptionEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.utils.UIHelper

/**
 * Full-screen pager over a luxury moment's captioned pictures, opening at [mPosition]. Like,
 * comment (the detail), report, block and delete go back through the callbacks; [update] hears
 * each page shown.
 */
class PictureWithCaptionDialog(
    context: Context,
    val data: PreviewCaptionEntity,
    private val mPosition: Int,
    private val report: () -> Unit = {},
    private val delete: () -> Unit = {},
    private val like: () -> Unit = {},
    private val goDetail: () -> Unit = {},
    private val goBlock: () -> Unit = {},
    private val isLuxyDetail: Boolean = false,
    private val update: (Int) -> Unit = {},
) : Dialog(context, R.style.PicturePreviewDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = UIHelper.inflate(context, R.layout.dialog_picture_preview)
        setContentView(view)
        window?.attributes?.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.MATCH_PARENT
        }
        val pictures = data.captionWithPictureUrls
        val indicator = view.findViewById<TextView>(R.id.tv_indicator)
        val pager = view.findViewById<ViewPager2>(R.id.vp)
        pager.adapter = object : BaseQuickAdapter<LuxyCaptionWithPicture, BaseViewHolder>(R.layout.item_picture_review, pictures.toMutableList()) {
            override fun convert(holder: BaseViewHolder, item: LuxyCaptionWithPicture) {
                holder.getView<PhotoView>(R.id.pv).apply { attacher.setOnClickListener { dismiss() } }.load(item.path)
            }
        }
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // With fewer than two pictures the indicator text is left as the layout sets it,
                // but update still hears every selection.
                if (pictures.size >= 2) indicator.text = "${position + 1} / ${pictures.size}"
                update(position)
            }
        })
        // Opens on the picture at mPosition without animation, and the callback above hears this
        // selection.
        pager.setCurrentItem(mPosition, false)
        // A count of 0 hides the number, although its text is still set.
        view.findViewById<TextView>(R.id.like_cnt).apply { invisible(data.likeCnt == 0); text = "${data.likeCnt}" }
        view.findViewById<TextView>(R.id.tv_comment_cnt).apply { invisible(data.commentCnt == 0); text = "${data.commentCnt}" }
        // True when the picture's owner is the signed-in user, and this decides both the like path
        // and the menu items.
        val isMyself = data.userId == UserManager.getInstance().user?.userId
        view.findViewById<View>(R.id.tv_like_title).apply { isSelected = data.liked == 1 }.click {
            // Liking another user's picture goes through needVerify first, and the dialog closes
            // at once either way.
            if (isMyself) like() else needVerify(context) { like() }
            dismiss()
        }
        view.findViewById<View>(R.id.tv_comment_title).click {
            dismiss()
            // Inside the luxury detail page no new detail is opened, so the dialog only closes.
            if (!isLuxyDetail) goDetail()
        }
        // The owner gets a delete item, and anyone else gets block and report items. Each item
        // only calls its callback.
        view.findViewById<ImageView>(R.id.iv_report).click {
            val builder = MoreDialog.Builder(context)
            (if (isMyself) builder.addDeleteItem { delete() } else builder.addBlockItem { goBlock() }.addReportItem { report() })
                .cancelButton().build().show()
        }
        view.findViewById<View>(R.id.iv_close).click { dismiss() }
    }
}
