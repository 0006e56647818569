/*
 * A text view that blanks its text five minutes after a message's creation time, checking once a
 * second until the time runs out.
 */
package com.ralrofen.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import java.util.concurrent.TimeUnit

/**
 * 支持聊天消息自爆
 *
 */
class MsgCustomUnderlineTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : CustomUnderlineTextView(context, attrs, defStyleAttr) {
    /**
     * Milliseconds on the System.currentTimeMillis clock.
     */
    private var createdTime = 0L

    // 设置当前消息创建的时间戳，当超时时，消息内容不可见
    fun setCreatedTime(time: Long) {
        createdTime = time
        checkAndHideText()
    }

    private fun checkAndHideText() {
        val now = System.currentTimeMillis()
        val duration = now - createdTime
        // A message created four minutes ago leaves 60000 ms and keeps rechecking every second;
        // one created six minutes ago is cleared at once.
        val remainTime = TimeUnit.MINUTES.toMillis(5) - duration
        if (remainTime <= 0) {
            text = ""
        } else {
            postDelayed({ checkAndHideText() }, 1000)
        }
    }

    /**
     * Clears the text and removes the view from layout.
     */
    fun removeCountDown() {
        text = ""
        visibility = View.GONE
    }
}
