/*
 * Shows bubble popups anchored to chat list items: an emoji description, a copy/recall menu, a
 * reaction menu and a report/block menu. Each show method measures the anchor and the RecyclerView
 * in window coordinates and compares them with the popup view's current height. From that it picks
 * a vertical position value and a Y offset for showArrowTo. The singleton keeps one
 * BubblePopupWindow per field, and each show method closes the window in its field before creating
 * a new one, so a field never loses track of a window that is still showing. The copy/recall and
 * chat-room menus share one field, so opening either closes the other.
 */
package com.ralrofen.message.fragment

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.widget.bubbleview.BubbleLinearLayout
import com.ralrofen.common.widget.bubbleview.BubblePopupWindow
import com.ralrofen.common.widget.bubbleview.BubbleTextView
import com.ralrofen.common.widget.bubbleview.RelativePos
import com.ralrofen.common.widget.bubbleview.Utils
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog
import com.ralrofen.message.R
import com.ralrofen.message.entity.CustomReactionOptionInfo
import com.ralrofen.message.reaction.CustomReactionSelectView

class ChatPopUtils {

    /**
     * The instance is created lazily on first access. Java sees the property getter as instance(),
     * while getInstance() returns the same object.
     */
    companion object {
        @get:JvmName("instance")
        val instance: ChatPopUtils by lazy { ChatPopUtils() }
        fun getInstance() = instance
    }

    private var reactionBubblePopupWindow: BubblePopupWindow? = null
    private var emojiDescriptionBubblePopupWindow: BubblePopupWindow? = null
    /**
     * Both showCopyOrRecall and chatRoomShowReportAndBlock write this field.
     */
    private var recallBubblePopupWindow: BubblePopupWindow? = null

    /**
     * Windows already dismissed are skipped, and the references are cleared after closing.
     */
    fun dismiss() {
        recallBubblePopupWindow?.let { if (it.isShowing) it.dismiss() }
        reactionBubblePopupWindow?.let { if (it.isShowing) it.dismiss() }
        emojiDescriptionBubblePopupWindow?.let { if (it.isShowing) it.dismiss() }
        recallBubblePopupWindow = null
        reactionBubblePopupWindow = null
        emojiDescriptionBubblePopupWindow = null
    }

    /**
     * Both rectangles compared in each show method come from this helper, so they share the same
     * window coordinate frame.
     */
    private fun getRectInWindow(view: View): Rect {
        val location = IntArray(2)
        view.getLocationInWindow(location)
        return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
    }

    /**
     * When the description is empty, nothing is shown and any existing description window is left
     * untouched.
     */
    fun showEmojiDescription(anchorView: View,
                             rvList: RecyclerView,
                             rootEmojiDescriptionView: View,
                             description: String = "") {
        if(description.isEmpty()) return
        val anchorRect = getRectInWindow(anchorView)
        val rvRect = getRectInWindow(rvList)
        Flog.d("ChatPopUtils", "anchor view left:%d, top:%d, right:%d, bottom:%d, enterY:%d".format(
            anchorRect.left, anchorRect.top, anchorRect.right, anchorRect.bottom, anchorRect.centerY()))
        Flog.d("ChatPopUtils", "rvList left:%d, top:%d, right:%d, bottom:%d, enterY:%d".format(
            rvRect.left, rvRect.top, rvRect.right, rvRect.bottom, rvRect.centerY()))

        // The popup's current height is used. If the view has not been laid out, the height is 0,
        // both space checks pass, and the defaults (position 1, offset 0) are used.
        val popupHeight = rootEmojiDescriptionView.height
        // Placement rule, shared by all four show methods: keep position 1 when the popup fits
        // between the anchor's top and the list's top. Otherwise use position 2 if it fits below
        // the anchor. If it fits on neither side, keep position 1 and shift by offsetY. Example:
        // list top 200, bottom 1800, popup 300. An anchor spanning 250–400 fails the first check
        // (250−300 < 200) but fits below (400+300 ≤ 1800), so position 2 is used.
        var verticalPos = 1
        var offsetY = 0
        if(anchorRect.top - popupHeight < rvRect.top) {
            if(anchorRect.bottom + popupHeight > rvRect.bottom) {
                val notchHeight = Utils.getNavigationBarHeight(anchorView)
                // Example: list centerY 1000, anchor top 250, navigation bar height 100 gives
                // offsetY = 250 − 1000 + 100 = −650.
                offsetY = anchorRect.top - rvRect.centerY() + notchHeight
            }else {
                verticalPos = 2
            }
        }
        val popup: BubbleTextView = rootEmojiDescriptionView.findViewById(R.id.popup_emoji_bubble)
        // The text is set before showArrowTo, so the first layout uses the new description.
        popup.text = description
        // The previous description window is closed before its reference is overwritten. Otherwise
        // it could stay on screen with nothing able to dismiss it.
        emojiDescriptionBubblePopupWindow?.dismiss()
        emojiDescriptionBubblePopupWindow = BubblePopupWindow(rootEmojiDescriptionView, popup).apply { setPadding(16.dp2Px()) }
        emojiDescriptionBubblePopupWindow?.showArrowTo(anchorView, RelativePos(0, verticalPos), 0, offsetY)
    }

    /**
     * Returns early when both items are hidden. Otherwise it shows the menu and wires each item's
     * click to the caller's callback.
     */
    fun showCopyOrRecall(anchorView: View,
                         rvList: RecyclerView,
                         rootLinearView: View,
                         showCopy: Boolean = true,
                         showRecall: Boolean = true,
                         onClickPopItem: (View) -> Unit = {}) {
        if(!showCopy && !showRecall) return //都不显示popwindow
        val anchorRect = getRectInWindow(anchorView)
        val rvRect = getRectInWindow(rvList)
        Flog.d("ChatPopUtils", "anchor view left:%d, top:%d, right:%d, bottom:%d, enterY:%d".format(
            anchorRect.left, anchorRect.top, anchorRect.right, anchorRect.bottom, anchorRect.centerY()))
        Flog.d("ChatPopUtils", "rvList left:%d, top:%d, right:%d, bottom:%d, enterY:%d".format(
            rvRect.left, rvRect.top, rvRect.right, rvRect.bottom, rvRect.centerY()))

        val popupHeight = rootLinearView.height
        var verticalPos = 1
        var offsetY = 0
        if(anchorRect.top - popupHeight < rvRect.top) {
            if(anchorRect.bottom + popupHeight > rvRect.bottom) {
                val notchHeight = Utils.getNavigationBarHeight(anchorView)
                offsetY = anchorRect.top - rvRect.centerY() + notchHeight
            }else {
                verticalPos = 2
            }
        }
        val popup: BubbleLinearLayout = rootLinearView.findViewById(R.id.popup_bubble_linear)
        recallBubblePopupWindow?.dismiss()
        recallBubblePopupWindow = BubblePopupWindow(rootLinearView, popup).apply { setPadding(16.dp2Px()) }
        // Unlike the other menus, an extra 5dp is added to the computed offset.
        recallBubblePopupWindow?.showArrowTo(anchorView, RelativePos(0, verticalPos), 0, 5.dp2Px() + (offsetY))
        rootLinearView.findViewById<View>(R.id.copy)?.apply {
            visible(showCopy)
            // The caller's callback runs before the window closes. The lambda reads the field when
            // the click happens, so it dismisses whichever window the field holds at that moment.
            click {
                onClickPopItem(it)
                recallBubblePopupWindow?.dismiss()
            }
        }
        rootLinearView.findViewById<View>(R.id.recall)?.apply {
            visible(showRecall)
            click {
                onClickPopItem(it)
                recallBubblePopupWindow?.dismiss()
            }
        }
        // The divider separates the two items, so it is shown only when both are visible.
        rootLinearView.findViewById<View>(R.id.dividerCopy)?.visible(showRecall && showCopy)
    }

    /**
     * Has no early return: the window is always shown, even when copy, reply and recall are all
     * hidden, because the reaction choices remain.
     */
    fun showReaction(anchorView: View,
                     rvList: RecyclerView,
                     rootLinearView: View,
                     showCopy: Boolean = true,
                     showRecall: Boolean = true,
                     showReply: Boolean = true,
                     selectItem: ((CustomReactionOptionInfo) -> Unit)? = null,
                     onClickPopItem: (View) -> Unit = {}) {
        val anchorRect = getRectInWindow(anchorView)
        val rvRect = getRectInWindow(rvList)
        Flog.d("ChatPopUtils", "anchor view left:%d, top:%d, right:%d, bottom:%d, enterY:%d".format(
            anchorRect.left, anchorRect.top, anchorRect.right, anchorRect.bottom, anchorRect.centerY()))
        Flog.d("ChatPopUtils", "rvList left:%d, top:%d, right:%d, bottom:%d, enterY:%d".format(
            rvRect.left, rvRect.top, rvRect.right, rvRect.bottom, rvRect.centerY()))

        val popupHeight = rootLinearView.height
        var verticalPos = 1
        var offsetY = 0
        if(anchorRect.top - popupHeight < rvRect.top) {
            if(anchorRect.bottom + popupHeight > rvRect.bottom) {
                val notchHeight = Utils.getNavigationBarHeight(anchorView)
                offsetY = anchorRect.top - rvRect.centerY() + notchHeight
            }else {
                verticalPos = 2
            }
        }
        val popup: BubbleLinearLayout = rootLinearView.findViewById(R.id.popup_bubble_linear_reaction)
        reactionBubblePopupWindow?.dismiss()
        reactionBubblePopupWindow = BubblePopupWindow(rootLinearView, popup).apply { setPadding(16.dp2Px()) }
        reactionBubblePopupWindow?.showArrowTo(anchorView, RelativePos(0, verticalPos), 0, offsetY)

        // The custom reaction pick goes to selectItem, not onClickPopItem. When selectItem is
        // null, the window is still dismissed.
        rootLinearView.findViewById<CustomReactionSelectView>(R.id.csReaction)?.setCustomReactionCallback {
            selectItem?.invoke(it)//选中自定义表情
            reactionBubblePopupWindow?.dismiss()
        }

        // The three fixed reactions all route through onClickPopItem. The caller tells them apart
        // by the clicked view.
        rootLinearView.findViewById<View>(R.id.img_love)?.click {
            onClickPopItem(it)
            reactionBubblePopupWindow?.dismiss()
        }
        rootLinearView.findViewById<View>(R.id.img_kiss)?.click {
            onClickPopItem(it)
            reactionBubblePopupWindow?.dismiss()
        }
        rootLinearView.findViewById<View>(R.id.img_nice)?.click {
            onClickPopItem(it)
            reactionBubblePopupWindow?.dismiss()
        }

        rootLinearView.findViewById<View>(R.id.ll_reply)?.apply {
            visible(showReply)
            click {
                onClickPopItem(it)
                reactionBubblePopupWindow?.dismiss()
            }
        }
        rootLinearView.findViewById<View>(R.id.ll_copy)?.apply {
            visible(showCopy)
            click {
                onClickPopItem(it)
                reactionBubblePopupWindow?.dismiss()
            }
        }
        rootLinearView.findViewById<View>(R.id.ll_unsent)?.apply {
            visible(showRecall)
            click {
                onClickPopItem(it)
                reactionBubblePopupWindow?.dismiss()
            }
        }
        /**
         * 复制、回复、撤回都不显示
         */
        val reactionDivider = rootLinearView.findViewById<View>(R.id.reactionDivider)
        // These three views are looked up again after the visible calls above, so the checks read
        // the visibility those calls left.
        val copyView = rootLinearView.findViewById<View>(R.id.ll_copy)
        val replyView = rootLinearView.findViewById<View>(R.id.ll_reply)
        val unsentView = rootLinearView.findViewById<View>(R.id.ll_unsent)
        // The divider is hidden only when all three views exist and every one is GONE. If any view
        // is missing from the layout, the divider stays visible.
        if(copyView != null && copyView.visibility == View.GONE && replyView != null && replyView.visibility == View.GONE
            && unsentView != null && unsentView.visibility == View.GONE) {
            if(reactionDivider != null) reactionDivider.visible(false)
        }else {
            if(reactionDivider != null) reactionDivider.visible(true)
        }
    }

    /**
     * Follows the same flow as showCopyOrRecall, but without the extra 5dp offset and with its own
     * bubble layout id.
     */
    fun chatRoomShowReportAndBlock(anchorView: View,
                                   rvList: RecyclerView,
                                   rootLinearView: View,
                                   showReport: Boolean = true,
                                   showBlock: Boolean = true,
                                   onClickPopItem: (View) -> Unit = {}) {
        if(!showReport && !showBlock) return //都不显示popwindow
        val anchorRect = getRectInWindow(anchorView)
        val rvRect = getRectInWindow(rvList)
        Flog.d("ChatPopUtils", "anchor view left:%d, top:%d, right:%d, bottom:%d, enterY:%d".format(
            anchorRect.left, anchorRect.top, anchorRect.right, anchorRect.bottom, anchorRect.centerY()))
        Flog.d("ChatPopUtils", "rvList left:%d, top:%d, right:%d, bottom:%d, enterY:%d".format(
            rvRect.left, rvRect.top, rvRect.right, rvRect.bottom, rvRect.centerY()))

        val popupHeight = rootLinearView.height
        var verticalPos = 1
        var offsetY = 0
        if(anchorRect.top - popupHeight < rvRect.top) {
            if(anchorRect.bottom + popupHeight > rvRect.bottom) {
                val notchHeight = Utils.getNavigationBarHeight(anchorView)
                offsetY = anchorRect.top - rvRect.centerY() + notchHeight
            }else {
                verticalPos = 2
            }
        }
        val popup: BubbleLinearLayout = rootLinearView.findViewById(R.id.popup_bubble_linear_chatroom)
        // Reuses the copy/recall field, so an open copy/recall menu is closed here, and dismiss()
        // clears this menu through that same field.
        recallBubblePopupWindow?.dismiss()
        recallBubblePopupWindow = BubblePopupWindow(rootLinearView, popup).apply { setPadding(16.dp2Px()) }
        recallBubblePopupWindow?.showArrowTo(anchorView, RelativePos(0, verticalPos), 0, offsetY)
        rootLinearView.findViewById<View>(R.id.chatRoomReport)?.apply {
            visible(showReport)
            click {
                onClickPopItem(it)
                recallBubblePopupWindow?.dismiss()
            }
        }
        rootLinearView.findViewById<View>(R.id.chatRoomBlock)?.apply {
            visible(showBlock)
            click {
                onClickPopItem(it)
                recallBubblePopupWindow?.dismiss()
            }
        }
        // Shown only when report and block are both visible, matching the copy/recall divider
        // rule.
        rootLinearView.findViewById<View>(R.id.dividerCopy)?.visible(showBlock && showReport)
    }
}
