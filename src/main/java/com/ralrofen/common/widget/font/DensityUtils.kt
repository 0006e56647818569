package com.ralrofen.common.widget.font

import android.content.Context

object DensityUtils {
    /** Pixels to sp at the context's text scale. */
    fun px2sp(context: Context, px: Float): Float = px / context.resources.displayMetrics.scaledDensity
}
