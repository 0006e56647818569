/*
 * Full-screen pager for browsing a list of photos, starting at a given index, with a "n / total"
 * counter. The adapter is created at construction from listPictureEntity. onCreate attaches it,
 * writes the first counter value, then jumps to the start page. A page-change callback keeps the
 * counter in step as the user swipes. The close button, or a tap on any photo, dismisses the
 * dialog.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.chrisbanes.photoview.PhotoView
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R

class ProfileAddPhotoDialog(
    private val context: Context,
    private val currentPosition: Int,
    private val listPictureEntity: MutableList<PhotoEntity>
) : Dialog(context, com.ralrofen.libs.R.style.fullscreen_dialog_BlackBg) {

    private val ivClose by bind<ImageView>(R.id.ib_close)
    private val tvIndicator by bind<TextView>(R.id.tv_count)
    private val photoViewpager by bind<ViewPager2>(R.id.photo_viewpager)

    /**
     * Built before any view exists; it is only attached to the pager in initViewPager.
     */
    private var mAdapter = DatingGalleryAdapter(listPictureEntity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(UIHelper.inflate(this.context, R.layout.dialog_profile_add_photo))
        initViewPager()
        // The counter is 1-based, so currentPosition 2 with four photos shows "3 / 4 ".
        setIndicator(currentPosition + 1)
        setCurrentPosition(currentPosition)

        ivClose.click {
            dismiss()
        }
    }

    private fun initViewPager() {
        photoViewpager.adapter = mAdapter
        photoViewpager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // With no photos there is nothing to count, so the counter is left unchanged.
                if (listPictureEntity.isEmpty()) return
                setIndicator(position + 1)
            }
        })
    }

    inner class DatingGalleryAdapter(
        data: MutableList<PhotoEntity>
    ) : BaseQuickAdapter<PhotoEntity, BaseViewHolder>(
        layoutResId = R.layout.item_browse_gallery_photo,
        data = data
    ) {

        override fun convert(holder: BaseViewHolder, item: PhotoEntity) {
            holder.getView<PhotoView>(R.id.pv).apply {
                load(item.url, isCircle = false, radius = 0, isBlur = false)
                // The tap listener goes on the PhotoView's attacher, which handles that view's
                // touches. The qualified this dismisses the whole dialog, not just the item.
                attacher.setOnClickListener {
                    this@ProfileAddPhotoDialog.dismiss()
                }
            }
        }
    }

    /**
     * When index is null, falls back to the pager's current item plus one. For example,
     * currentItem 0 with four photos gives "1 / 4 ".
     */
    private fun setIndicator(index: Int? = null) {
        val i = index ?: (photoViewpager.currentItem + 1)
        tvIndicator.text = "$i / ${listPictureEntity.size} "
    }

    /**
     * 设置当前位置
     */
    private fun setCurrentPosition(position: Int) {
        // Passing false jumps straight to the page with no smooth scroll.
        photoViewpager.setCurrentItem(position, false)
    }
}
