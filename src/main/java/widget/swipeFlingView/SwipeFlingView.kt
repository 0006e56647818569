/*
 * Shows adapter cards as a stack that refreshCard rebuilds whenever the adapter, the offset
 * setting or curPositon changes. Dragging tilts the top card and reports progress to the listener.
 * On release past a third of the width the card animates off and curPositon advances; otherwise it
 * springs back, or counts as a click if it was never dragged. selectLeft and selectRight trigger
 * the same exit, and selectComeBackCard steps back one card. isSelectedAnimationRunning blocks
 * swipes and rewinds while an exit plays.
 */
package widget.swipeFlingView

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.BaseAdapter
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * A stack of cards from an adapter, the card at curPositon on top and up to MAX_VISIBLE below it.
 * Each card sits in its own frame. The top card is dragged or flung left (dislike) or right (like);
 * past a third of the width it leaves, else it springs back. The listener's exit index is the new
 * curPositon, one past the card that left.
 */
class SwipeFlingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface OnSwipeFlingListener {
        fun onTopCardViewFinish()
        fun canLeftCardExit(): Boolean
        fun canRightCardExit(): Boolean
        fun onAdapterEmpty()
        fun setChildView(childView: View, pos: Int, childCount: Int)
        fun onScroll(selectedView: View, scrollProgressPercent: Float, triggerByTouchMove: Boolean)
        fun onLeftCardExit(view: View, index: Int, triggerByTouchMove: Boolean)
        fun onRightCardExit(view: View, index: Int, triggerByTouchMove: Boolean)
        fun onPreCardExit()
    }

    var curPositon = 0
        private set
    var isSelectedAnimationRunning = false
        private set
    private var adapter: BaseAdapter? = null
    private var listener: OnSwipeFlingListener? = null
    private var itemClick: ((Int, View) -> Unit)? = null
    private var verticalOffset = false
    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    /**
     * Any change or invalidation the adapter reports rebuilds the whole stack at the current
     * position.
     */
    private val observer = object : DataSetObserver() {
        override fun onChanged() = refreshCard()
        override fun onInvalidated() = refreshCard()
    }

    fun setAdapter(adapter: BaseAdapter) {
        this.adapter?.unregisterDataSetObserver(observer)
        this.adapter = adapter
        adapter.registerDataSetObserver(observer)
        refreshCard()
    }

    fun setOnSwipeFlingListener(listener: OnSwipeFlingListener) {
        this.listener = listener
    }

    fun setOnItemClickListener(click: (itemPosition: Int, view: View) -> Unit) {
        itemClick = click
    }

    /** Cards below the top one are pushed down a little more, for a tall card on top. */
    fun setCardVerticalOffset(offset: Boolean) {
        verticalOffset = offset
        refreshCard()
    }

    /** Rebuilds the stack from curPositon. */
    fun refreshCard() {
        val a = adapter ?: return
        removeAllViews()
        // Past the end nothing is shown. onAdapterEmpty fires unless the adapter was empty from
        // the start, that is count 0 with curPositon 0.
        if (curPositon >= a.count) {
            if (a.count > 0 || curPositon > 0) listener?.onAdapterEmpty()
            return
        }
        // With count 10 and curPositon 8, last is 9 and two cards show; with curPositon 0, last is
        // 3 and four cards show.
        val last = minOf(a.count, curPositon + MAX_VISIBLE) - 1
        // The deepest card is added first, so the top card is the last child.
        for (pos in last downTo curPositon) {
            val frame = FrameLayout(context)
            frame.addView(a.getView(pos, null, frame))
            val depth = pos - curPositon
            // Each level down shifts 12 px (24 with the vertical offset) and shrinks by 4%, so the
            // card at depth 3 sits 36 px lower at 88% size.
            frame.translationY = depth * (if (verticalOffset) 24f else 12f)
            frame.scaleX = 1f - depth * 0.04f
            frame.scaleY = frame.scaleX
            addView(frame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        for (i in 0 until childCount) listener?.setChildView(getChildAt(i), i, childCount)
        listener?.onTopCardViewFinish()
    }

    private val topCard: View? get() = if (childCount == 0) null else getChildAt(childCount - 1)

    fun selectLeft(byClick: Boolean = false) = select(false, byClick)

    fun selectRight(byClick: Boolean = false) = select(true, byClick)

    private fun select(right: Boolean, byClick: Boolean) {
        val card = topCard ?: return
        if (isSelectedAnimationRunning) return
        // A button press first reports the full-swipe progress the listener would see at the end
        // of a drag, then animates the exit.
        if (byClick) listener?.onScroll(card, if (right) 1f else -1f, false)
        exit(card, right, false)
    }

    /** Brings back the card that left last. */
    fun selectComeBackCard(byClick: Boolean = false) {
        // There is nothing to rewind at the first card, and no rewind is allowed while an exit
        // animation still has to advance curPositon.
        if (curPositon == 0 || isSelectedAnimationRunning) return
        curPositon--
        refreshCard()
    }

    private fun exit(card: View, right: Boolean, byTouch: Boolean) {
        listener?.onPreCardExit()
        isSelectedAnimationRunning = true
        // One and a half widths carries the card fully out of view before the end action advances
        // curPositon and rebuilds the stack.
        card.animate().translationX(if (right) width * 1.5f else -width * 1.5f).setDuration(200).withEndAction {
            isSelectedAnimationRunning = false
            curPositon++
            if (right) listener?.onRightCardExit(card, curPositon, byTouch) else listener?.onLeftCardExit(card, curPositon, byTouch)
            refreshCard()
        }.start()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) { downX = ev.x; downY = ev.y; dragging = false }
        // Takes the gesture from the children only once a move goes horizontally beyond SLOP, so
        // taps and vertical moves still reach the card's own views.
        return ev.actionMasked == MotionEvent.ACTION_MOVE && abs(ev.x - downX) > SLOP
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val card = topCard ?: return false
        if (isSelectedAnimationRunning) return true
        val dx = ev.x - downX
        // Progress reaches ±1 at a third of the width. On a 900 px view, dx 150 gives 0.5 and dx
        // 400 is clamped to 1. coerceAtLeast avoids dividing by zero before layout.
        val progress = (dx / (width.coerceAtLeast(1) / 3f)).coerceIn(-1f, 1f)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y; dragging = false }
            MotionEvent.ACTION_MOVE -> if (dragging || abs(dx) > SLOP) {
                dragging = true
                card.translationX = dx
                card.rotation = progress * 10f
                listener?.onScroll(card, progress, true)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A listener returning false vetoes that direction; with no listener set, the exit
                // is allowed.
                val right = progress >= 1f && listener?.canRightCardExit() != false
                val left = progress <= -1f && listener?.canLeftCardExit() != false
                if (dragging && (left || right)) exit(card, right, true)
                else {
                    card.animate().translationX(0f).rotation(0f).setDuration(150).start()
                    listener?.onScroll(card, 0f, dragging)
                    // A release without a drag is a click on the top card, reported with its
                    // adapter position; CANCEL never clicks.
                    if (!dragging && ev.actionMasked == MotionEvent.ACTION_UP) itemClick?.invoke(curPositon, card)
                }
                dragging = false
            }
        }
        return true
    }

    companion object {
        private const val MAX_VISIBLE = 4
        private const val SLOP = 16f
    }
}
