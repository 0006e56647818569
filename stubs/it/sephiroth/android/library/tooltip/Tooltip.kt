// Stand-in for it.sephiroth.android.library.tooltip.Tooltip (jcenter, not served): a text popup
// anchored below a view, with only the members the app calls.
package it.sephiroth.android.library.tooltip

import android.content.Context
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

object Tooltip {
    enum class Gravity { LEFT, RIGHT, TOP, BOTTOM, CENTER }

    class ClosePolicy private constructor() {
        companion object {
            @JvmField val TOUCH_ANYWHERE_CONSUME = ClosePolicy()
        }
    }

    interface TooltipView {
        val isShown: Boolean
        fun show()
        fun hide()
    }

    class Builder(val id: Int) {
        internal var anchor: View? = null
        internal var text: CharSequence = ""
        internal var maxWidth = -1
        /**
         * The gravity is dropped, and make always shows the popup below the anchor, while the
         * library places it on the given side.
         */
        fun anchor(view: View, gravity: Gravity) = apply { anchor = view }
        fun closePolicy(policy: ClosePolicy, showDuration: Long) = this
        fun maxWidth(width: Int) = apply { maxWidth = width }
        fun text(text: CharSequence) = apply { this.text = text }
        /**
         * Arrow, overlay and style are ignored here; the library draws them.
         */
        fun withArrow(arrow: Boolean) = this
        fun withOverlay(overlay: Boolean) = this
        fun withStyleId(styleId: Int) = this
        fun build() = this
    }

    fun make(context: Context, builder: Builder): TooltipView {
        val textView = TextView(context).apply {
            text = Html.fromHtml(builder.text.toString(), Html.FROM_HTML_MODE_LEGACY)
            if (builder.maxWidth > 0) maxWidth = builder.maxWidth
        }
        val popup = PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply { isOutsideTouchable = true }
        return object : TooltipView {
            override val isShown get() = popup.isShowing
            override fun show() { builder.anchor?.let { popup.showAsDropDown(it) } }
            override fun hide() = popup.dismiss()
        }
    }
}
