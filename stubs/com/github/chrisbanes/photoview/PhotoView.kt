// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, JitPack, not served): an ImageView whose
// attacher takes the tap listener; no zoom.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

open class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    val attacher = PhotoViewAttacher(this)

    class PhotoViewAttacher(private val view: PhotoView) {
        fun setOnClickListener(listener: android.view.View.OnClickListener?) {
            view.setOnClickListener(listener)
        }
    }
}
