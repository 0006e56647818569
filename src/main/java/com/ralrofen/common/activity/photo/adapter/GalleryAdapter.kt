/*
 * Binds a gallery grid with three kinds of row, chosen from each model's type: a camera tile, a
 * folder tile that reuses the camera layout, and image thumbnails. Image rows read the shared
 * selects list, which the caller owns and changes, and show one of three states: a 1-based
 * selection number, a free checkbox, or a mask once maxSelected is reached. A row is matched to a
 * selected entry through judgeGalleryModel, so a picture selected under one path is still marked
 * when it is listed under another. The adapter sends no notification when selects changes, so the
 * caller must refresh the rows itself.
 */
package com.ralrofen.common.activity.photo.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.extend.string

class GalleryAdapter(private val maxSelected: Int) :
    BaseDelegateMultiAdapter<GalleryModel, BaseViewHolder>(null) {

    /**
     * Selection in order; an entry's index here plus one is the number drawn on its thumbnail. It
     * is set or changed from outside, so rows show a change only after they are bound again.
     */
    var selects: MutableList<GalleryModel> = mutableListOf()

    init {
        // Type keys 0 and 2 both use item_gallery_camera; only convert tells them apart, by the
        // icon and label it sets.
        setMultiTypeDelegate(object : BaseMultiTypeDelegate<GalleryModel>() {
            override fun getItemType(data: List<GalleryModel>, position: Int): Int {
                // The item's `type` ("camera", "image_folder", or an image) picks the layout.
                return when (data[position].type) { "camera" -> 0; "image_folder" -> 2; else -> 1 }
            }
        })
        // 0: camera, 2: folder, 1: image
        getMultiTypeDelegate()?.addItemType(0, R.layout.item_gallery_camera)
            ?.addItemType(2, R.layout.item_gallery_camera)
            ?.addItemType(1, R.layout.item_gallery_image)
    }

    override fun convert(holder: BaseViewHolder, item: GalleryModel) {
        when (holder.itemViewType) {
            0 -> {
                holder.getView<ImageView>(R.id.imgTakePicture)
                    .setImageResource(R.drawable.take_a_photo)
                // At larger user font scales the label size is divided by the scale, e.g. scale
                // 1.25 gives 11 / 1.25 = 8.8.
                if (UserManager.instance.getUserSetFontScale() > 1f) {
                    holder.getView<TextView>(R.id.tvLabel)
                        .setTextSize(11F / UserManager.instance.getUserSetFontScale())
                }
            }
            2 -> {
                holder.getView<ImageView>(R.id.imgTakePicture).setImageResource(R.drawable.icon_folder)
                holder.getView<TextView>(R.id.tvLabel).text = R.string.choose_photo.string()
            }
            else -> {
                holder.getView<ImageView>(R.id.iv_thumb).load(item.path)
                val mask = holder.getView<View>(R.id.v_mask)
                val checkBox = holder.getView<View>(R.id.cb_check)
                val checkText = holder.getView<TextView>(R.id.tv_gallery_check)

                // A selected image hides both the mask and the checkbox and shows its order number
                // instead.
                if (isInSelect(item)) {
                    mask.visibility = View.GONE
                    checkBox.visibility = View.GONE
                    // Uses the same loose match as isInSelect, so the index is never -1 here; e.g.
                    // the third selected picture shows 3.
                    val checkNumber = selects.indexOfFirst { judgeGalleryModel(it, item) } + 1
                    checkText.visibility = View.VISIBLE
                    checkText.text = "$checkNumber"
                } else {
                    checkText.visibility = View.GONE
                    // Unselected rows get the mask once the selection is full, e.g. maxSelected 9
                    // with 9 selected; below that they show the checkbox.
                    if (selects.size >= maxSelected) {
                        mask.visibility = View.VISIBLE
                        checkBox.visibility = View.GONE
                    } else {
                        mask.visibility = View.GONE
                        checkBox.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    //判断是不是同一张图片
    private fun judgeGalleryModel(old: GalleryModel, model: GalleryModel): Boolean {
        // The match is one-sided: old's originPath is compared with model's path and truePath, but
        // model's originPath is never read.
        return old.truePath == model.truePath ||
                old.path == model.path ||
                old.originPath == model.path ||
                old.originPath == model.truePath
    }


    private fun isInSelect(galleryModel: GalleryModel): Boolean {
        // Returns true on the first match; an empty list gives false.
        if (selects.isNotEmpty()) {
            selects.forEach {
                if (judgeGalleryModel(it, galleryModel)) return true
            }
        }
        return false
    }
}
