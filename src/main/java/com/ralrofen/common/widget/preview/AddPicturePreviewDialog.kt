/*
 * The dialog inflates the shared picture preview layout and fills a ViewPager2 with one PhotoView
 * page per url. A page indicator is kept in step with the pager. The layout's like and comment
 * widgets are hidden, which leaves only the close button and the optional more button.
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
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper

/**
 * Full-screen pager over local or remote pictures, opening at [index]. The more button (shown with
 * [showMore]) hands the current page to [reportCallBack]; a true answer closes the preview.
 */
class AddPicturePreviewDialog(
    context: Context,
    private val urls: List<String>,
    private val index: Int,
    private val showMore: Boolean = true,
    private val reportCallBack: (Int) -> Boolean = { false },
) : Dialog(context, R.style.PicturePreviewDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = UIHelper.inflate(context, R.layout.dialog_picture_preview)
        setContentView(view)
        window?.attributes?.apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.MATCH_PARENT
        }
        val indicator = view.findViewById<TextView>(R.id.tv_indicator)
        val pager = view.findViewById<ViewPager2>(R.id.vp)
        // The adapter works on its own copy of urls, so its positions match the urls list given at
        // construction.
        pager.adapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_picture_review, urls.toMutableList()) {
            override fun convert(holder: BaseViewHolder, item: String) {
                // A tap on the photo closes the dialog, and the click goes through the PhotoView
                // attacher, which handles the view's touches.
                holder.getView<PhotoView>(R.id.pv).apply { attacher.setOnClickListener { dismiss() } }.load(item)
            }
        }
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Position 0 of 3 urls shows "1 / 3", and with fewer than two urls the indicator
                // is blank.
                indicator.text = if (urls.size >= 2) "${position + 1} / ${urls.size}" else ""
            }
        })
        // The page callback is registered first so that this jump is reported to it, and false
        // skips the scroll animation.
        pager.setCurrentItem(index, false)
        listOf(R.id.tv_comment_cnt, R.id.like_cnt, R.id.tv_like_title, R.id.tv_comment_title).forEach {
            view.findViewById<View>(it).visible(false)
        }
        view.findViewById<ImageView>(R.id.iv_report).apply {
            setImageResource(R.drawable.icon_more)
            visible(showMore)
            // The callback gets the index in urls of the page being shown.
            click { if (reportCallBack(pager.currentItem)) dismiss() }
        }
        view.findViewById<View>(R.id.iv_close).click { dismiss() }
    }
}
