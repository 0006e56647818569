/*
 * Turns an image url plus a CropInfoEntity into either the unchanged url or a cropped Bitmap,
 * delivered through a callback. crop() hands the url unchanged to the callback it receives.
 * handleCrop and cropBitmap report through the onCropSuccess property instead, which has to be
 * assigned before they run.
 */
package com.ralrofen.common.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.data.entity.CropInfoEntity

class PhotoCropHelper(private val context: Context, private val url: String?, private val entity: CropInfoEntity?) {
    /**
     * As a lateinit property, reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var onCropSuccess: (newUrl: Any?) -> Unit

    fun crop(onCropSuccess: (newUrl: Any?) -> Unit) {
        onCropSuccess(url)
    }

    /**
     * 裁剪图像
     */
    private fun handleCrop() {
        // 传过来一个null，直接返回
        if(url == null ) {
            onCropSuccess(url)
            return
        }

        // With no entity the url is passed through uncropped, the same as the null-url and
        // isNotCrop cases.
        entity?.run {
            // 默认值
            if(isNotCrop()) {
                onCropSuccess(url)
                return
            }

            // The region is converted to whole pixels before cropping.
            val x = left.toInt()
            val y = top.toInt()
            val w = imageWidth.toInt()
            val h = imageHeight.toInt()

            cropBitmap(x, y, w, h)
        } ?: run {
            onCropSuccess(url)
        }
    }

    private fun cropBitmap(x: Int, y: Int, w: Int, h: Int) {
        // 加载原图后按区域裁剪
        Glide.with(context)
            .asBitmap()
            .load(url)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    // x + w and y + h must lie inside the loaded bitmap, or createBitmap throws
                    // IllegalArgumentException.
                    val cropped = Bitmap.createBitmap(resource, x, y, w, h)
                    onCropSuccess(cropped)
                }

                // Nothing is held here to release, because the cropped bitmap is handed on at
                // once.
                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }

}
