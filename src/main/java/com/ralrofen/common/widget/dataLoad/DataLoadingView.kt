/*
 * Stacks three state views over the content children and switches which of them are visible. The
 * state views are added hidden in init and listed in stateViews. show() walks all children, makes
 * the requested state view visible, hides the other state views, and shows the content children
 * only when no state view is requested. currentState keeps the last state as one of the TYPE
 * strings.
 */
package com.ralrofen.common.widget.dataLoad

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.ralrofen.common.R

/**
 * Wraps content with loading, error and empty states; the children given in the layout are the
 * content. Tapping the error view retries.
 */
class DataLoadingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val loadingView: View = LinearLayout(context).apply {
        gravity = Gravity.CENTER
        addView(ProgressBar(context))
    }
    val errorView: TextView = TextView(context).apply { gravity = Gravity.CENTER }
    /**
     * Inflate uses this view only for layout params and does not attach it; init adds it with
     * match-parent params like the other state views.
     */
    val emptyLayout: View = LayoutInflater.from(context).inflate(R.layout.layout_base_empty_view, this, false)
    val emptyView: View get() = emptyLayout
    var currentState = TYPE_CONTENT
        private set
    private var errorClick: (() -> Unit)? = null
    /**
     * Marks which children are state views; every other child counts as content.
     */
    private val stateViews = listOf(loadingView, errorView, emptyLayout)

    init {
        // Added during construction, before any children from XML, so those come later in the
        // child list; show() hides them whenever a state view is visible.
        stateViews.forEach {
            it.visibility = GONE
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        errorView.setOnClickListener { errorClick?.invoke() }
    }

    private fun show(state: String, shown: View?) {
        currentState = state
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Example: showLoading makes loadingView visible and the other state views and all
            // content children gone. showContentView makes all state views gone and sets every
            // content child VISIBLE, whatever its visibility was before.
            child.visibility = when {
                child === shown -> VISIBLE
                child in stateViews -> GONE
                else -> if (shown == null) VISIBLE else GONE
            }
        }
    }

    fun showLoading() = show(TYPE_LOADING, loadingView)

    fun showContentView() = show(TYPE_CONTENT, null)

    fun showEmptyView() = show(TYPE_EMPTY, emptyLayout)

    fun showErrorView(title: String? = null, content: String? = null, retry: (() -> Unit)? = null) {
        // Title and content go on separate lines and nulls are skipped; with neither, the text
        // falls back to the retry string.
        errorView.text = listOfNotNull(title, content).joinToString("\n")
            .ifEmpty { context.getString(R.string.tap_to_retry) }
        // A null retry keeps the earlier click handler rather than clearing it.
        if (retry != null) errorClick = retry
        show(TYPE_ERROR, errorView)
    }

    fun setErrorClickListener(listener: () -> Unit) {
        errorClick = listener
    }

    companion object {
        const val TYPE_LOADING = "type_loading"
        const val TYPE_CONTENT = "type_content"
        const val TYPE_ERROR = "type_error"
        const val TYPE_EMPTY = "type_empty"
    }
}
