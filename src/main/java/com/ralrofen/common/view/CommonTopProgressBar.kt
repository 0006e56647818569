/*
 * A progress bar view that inflates its own layout and shows the bar together with a "current/max"
 * label. Setting currentProgress updates the bar and the label. Setting maxProgress only changes
 * the bar's maximum, so the label picks up a new max on the next currentProgress assignment.
 */
package com.ralrofen.common.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind

class CommonTopProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    private val pbNumber: TextView by bind(R.id.pbNumber)

    private val pbProcess: ProgressBar by bind(R.id.pbProcess)

    init {
        // The layout must be inflated here, before any view is accessed through the bound
        // properties.
        inflate(context, R.layout.layout_common_top_progress_bar, this)
    }

    var currentProgress = 0
        set(value) {
            field = value
            updateProgress()
        }

    /**
     * Set this before currentProgress, because its setter never refreshes the label text.
     */
    var maxProgress = 0
        set(value) {
            field = value
            updateMaxProgress()
        }

    private fun updateProgress() {
        pbProcess.progress = currentProgress
        pbNumber.text = "${currentProgress}/${maxProgress}"
    }

    private fun updateMaxProgress() {
        // A max below the current value is ignored; for example, with current 7, setting max to 5
        // leaves the bar's max unchanged while the field still holds 5.
        if (maxProgress < currentProgress) return
        pbProcess.max = maxProgress
    }
}
