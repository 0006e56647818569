package com.ralrofen.common.extend

import android.content.Context
import android.util.AttributeSet
import com.shizhefei.view.indicator.RecyclerIndicatorView

/**
 * The app's scrolling tab strip; the extensions in this package bind it to a pager.
 */
open class CustomMasonRecyclerIndicatorView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerIndicatorView(context, attrs, defStyleAttr)
