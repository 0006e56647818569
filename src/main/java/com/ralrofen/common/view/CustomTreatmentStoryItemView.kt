package com.ralrofen.common.view

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView

/**
 * One titled section of a story: the title above its content, cut to two lines until toggle()
 * shows it whole (and toggle() again cuts it).
 */
class CustomTreatmentStoryItemView(context: Context, title: String, content: String) : LinearLayout(context) {

    private val contentView = TextView(context).apply {
        text = content
        maxLines = 2
    }

    init {
        orientation = VERTICAL
        addView(TextView(context).apply { text = title })
        addView(contentView)
    }

    fun toggle() {
        contentView.maxLines = if (contentView.maxLines == 2) Int.MAX_VALUE else 2
    }
}
