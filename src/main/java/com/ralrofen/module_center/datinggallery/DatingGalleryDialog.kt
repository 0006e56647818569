/*
 * Shows a list of pictures full screen as swipeable, zoomable pages, opening at a given index with
 * a "current / total" counter. Each page selection updates the counter and rebinds the download
 * button to fetch that page's picture as a file through Glide into a PhotoFileTarget. The close
 * button or a tap on any photo dismisses the dialog.
 */
package com.ralrofen.module_center.datinggallery

import android.app.Dialog
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager2.widget.ViewPager2

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.chrisbanes.photoview.PhotoView
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.entity.PictureEntity
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.module_center.R

class DatingGalleryDialog(
    internal val fragment: BaseListFragment<*>,
    private val currentPosition: Int,
    private val listPictureEntity: List<PictureEntity>
) : Dialog(fragment.requireContext(), com.ralrofen.libs.R.style.fullscreen_dialog_BlackBg) {
    private val ivClose: ImageView by bind(R.id.ib_close)
    private val ivDownload: ImageView by bind(R.id.iv_download)
    private val tvIndicator: TextView by bind(R.id.tv_count)
    private val photoViewpager: ViewPager2 by bind(R.id.photo_viewpager)
    private var mAdapter = DatingGalleryAdapter(listPictureEntity)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(UIHelper.inflate(context, R.layout.dialog_dating_gallery))
        initViewPager()
        // Shows the 1-based start page at once, so index 2 of 5 pictures reads "3 / 5 ".
        setIndicator(currentPosition + 1)
        // Jumps without smooth scrolling, so the dialog opens directly on the requested picture
        // instead of animating through the earlier pages.
        setCurrentPosition(currentPosition)

        ivClose.click { dismiss() }
    }

    private fun initViewPager() {
        photoViewpager.adapter = mAdapter
        photoViewpager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // With no pictures there is nothing to count or download, so the download click is
                // left unbound.
                if (listPictureEntity.isEmpty()) return
                setIndicator(position + 1)
                // Download the picture of the selected page as a file
                ivDownload.click {
                    // The listener is replaced on every selection and captures that call's
                    // position, so a tap downloads the page most recently selected.
                    Glide.with(fragment)
                        .asFile()
                        .load(listPictureEntity[position].src)
                        .into(PhotoFileTarget(this@DatingGalleryDialog))
                }
            }
        })
    }

    private fun setIndicator(index: Int? = null) {
        // A null index falls back to the pager's current item, shifted to be 1-based.
        val i = index ?: (photoViewpager.currentItem + 1)
        tvIndicator.text = "${i} / ${listPictureEntity.size} "
    }

    private fun setCurrentPosition(position: Int) {
        photoViewpager.setCurrentItem(position, false)
    }

    inner class DatingGalleryAdapter(data: List<PictureEntity>) :
        BaseQuickAdapter<PictureEntity, BaseViewHolder>(R.layout.item_browse_gallery_photo, data.toMutableList()) {
        override fun convert(holder: BaseViewHolder, item: PictureEntity) {
            holder.getView<PhotoView>(R.id.pv).apply {
                load(item.src)
                // Taps on the zoomable photo are routed through its attacher, and any such tap
                // closes the dialog.
                attacher.setOnClickListener {
                    dismiss()
                }
            }
        }
    }
}
