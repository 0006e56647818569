// Stand-in for ENViews' ENPlayView (moe.codeest:enviews, not served): a View that only records play/pause.
package moe.codeest.enviews

import android.content.Context
import android.util.AttributeSet
import android.view.View

class ENPlayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var isPlaying = false
        private set
    private var duration = 0

    fun setDuration(duration: Int) {
        this.duration = duration
    }

    fun play() {
        isPlaying = true
    }

    fun pause() {
        isPlaying = false
    }
}
