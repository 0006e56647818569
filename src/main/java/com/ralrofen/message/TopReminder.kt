package com.ralrofen.message

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper

/**
 * A strip at the top of a screen that tells the state of the chat connection. Theme 2 marks a
 * failure, 3 a connection in progress; any other theme is a plain notice.
 */
class TopReminder @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private val tvReminder: TextView by bind(R.id.tvContent)
    private val pbReminder: ProgressBar by bind(R.id.progress)
    private val dismissTask = Runnable { dismiss() }

    init {
        UIHelper.inflate(context, R.layout.layout_top_reminder, this)
        visible(false)
    }

    fun setTheme(theme: Int) {
        setBackgroundColor(
            when (theme) {
                2 -> Color.parseColor("#E53935")
                3 -> Color.parseColor("#FFB300")
                else -> Color.parseColor("#424242")
            }
        )
    }

    /**
     * Shows [text]; a tap runs [onClick]. An auto-dismissing reminder hides itself after 3 seconds.
     */
    fun show(text: String, isAutoDismiss: Boolean = true, isShowLoading: Boolean = false, onClick: (() -> Unit)? = null) {
        removeCallbacks(dismissTask)
        tvReminder.text = text
        pbReminder.visible(isShowLoading)
        click { onClick?.invoke() }
        visible(true)
        if (isAutoDismiss) postDelayed(dismissTask, 3000)
    }

    fun dismiss() {
        removeCallbacks(dismissTask)
        visible(false)
    }
}
