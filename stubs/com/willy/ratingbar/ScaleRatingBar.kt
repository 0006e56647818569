// Stand-in for ScaleRatingBar (com.github.williamyyu:SimpleRatingBar, JitPack, not served): a view
// that keeps a rating and tells its listener when it is set.
package com.willy.ratingbar

import android.content.Context
import android.util.AttributeSet
import android.view.View

open class ScaleRatingBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    fun interface OnRatingChangeListener {
        fun onRatingChange(ratingBar: ScaleRatingBar, rating: Float, fromUser: Boolean)
    }

    private var listener: OnRatingChangeListener? = null

    var rating: Float = 0f
        set(value) {
            field = value
            listener?.onRatingChange(this, value, false)
        }

    fun setOnRatingChangeListener(listener: OnRatingChangeListener?) {
        this.listener = listener
    }
}
