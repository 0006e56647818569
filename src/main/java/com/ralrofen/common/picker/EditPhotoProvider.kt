/*
 * Builder that opens the photo-edit route with a list of image paths and a crop ratio, and passes
 * the resulting ImageClipData list to a callback. onResult registers an edit callback on
 * MediaPickerHelper whose delivery goes through linkLifecycleResult. The path setters each replace
 * the stored list. goActivity does nothing when no paths are set or the list is empty.
 */
package com.ralrofen.common.picker

import android.content.Context
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.widget.clip.ClipView
import com.ralrofen.common.widget.clip.ImageClipData
import com.ralrofen.common.widget.gallery.GalleryModel

class EditPhotoProvider(context: Context) : BasePickerProvider<List<ImageClipData>>(context) {

    private var paths: List<String>? = null
    private var mRatio: String = "H4_3"

    override fun goActivity() {
        paths?.let {
            if (it.isNotEmpty()) {
                val arrayList = ArrayList<String>()
                // Paths are sent in reverse order: setting a, b, c sends c, b, a.
                arrayList.addAll(it.reversed())
                ARouter.getInstance()
                    .build("/common/editPhoto2")
                    .withStringArrayList("edit_photo_paths", arrayList)
                    .withString("crop_ratio", mRatio)
                    .navigation()
            }
        }
    }

    override fun onResult(result: (List<ImageClipData>) -> Unit): EditPhotoProvider {
        MediaPickerHelper.getInstance().setEditCallback {
            linkLifecycleResult {
                result.invoke(it)
            }
        }
        return this
    }

    /**
     * 裁剪比例
     */
    fun setAspectRatio(ratio: ClipView.AspectRatio): EditPhotoProvider {
        mRatio = ratio.name
        return this
    }

    /**
     * 裁剪图片路径
     */
    fun setImagePath(vararg paths: String): EditPhotoProvider {
        this.paths = paths.toList()
        return this
    }

    /**
     * 裁剪图片路径
     */
    fun setImagePathList(paths: List<String>): EditPhotoProvider {
        this.paths = paths
        return this
    }

    /**
     * 裁剪图片路径
     */
    fun setImagePath(paths: List<GalleryModel>): EditPhotoProvider {
        // Models already cropped are skipped, and a missing truePath becomes an empty string
        // rather than being dropped.
        this.paths = paths.filter { it.hasCrop.not() }.map { it.truePath ?: "" }
        return this
    }
}
