/*
 * Builds a popup offering copy and recall actions for a chat message, with small triangle arrows
 * that point at the message. The init block inflates the layout, wires both actions to one
 * listener and measures the content once. That measured width and height then drive every position
 * that showView works out. showView finds the content view inside the message item for the given
 * message type and reads its screen position. If there is no room above it, the popup opens below
 * with an up arrow; otherwise it opens above. Message types that match no branch return without
 * showing anything.
 */
package com.ralrofen.message

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * showCopy and showRecall are applied once in init and cannot change later; showRecall is also
 * kept so showView can choose the arrow layout for text messages.
 */
class MessageRecallPopupWindow(
    mContext: Context,
    private val recallClickLister: RecallClickLister,
    showCopy: Boolean = true,
    private val showRecall: Boolean = true
) : PopupWindow(mContext) {

    /**
     * All views are looked up once in init from the inflated contentView.
     */
    private lateinit var copyRoot: LinearLayout
    private lateinit var copyTextView: TextView
    private lateinit var recallTextView: TextView
    
    /**
     * The up-pointing arrows are used when the popup sits below the message; each branch of
     * showView switches on the one it needs.
     */
    private lateinit var upLeftTriangle: View //向上的左小三角
    private lateinit var upRightTriangle: View //向上的右小三角
    private lateinit var upCenterTriangle: View; //向上的中小三角
    
    /**
     * The down-pointing arrows are used when the popup sits above the message; only the
     * narrow-text branch switches them, and other branches leave them as the layout defines them.
     */
    private lateinit var downTriangleLeft: View //向下左小三角
    private lateinit var downTriangleCenter: View //向下中小三角
    private lateinit var downTriangleRight: View //向下右小三角
    
    /**
     * Hidden whenever the popup is placed below the message, so no down arrow shows there.
     */
    private lateinit var rlTriangleDown: RelativeLayout

    /**
     * 弹窗的高度
     */
    private var popupHeight = 0

    /**
     * 弹窗的宽度
     */
    private var popupWidth = 0

    /**
     * The implementer receives the clicked view itself (copy or recall text view) and can tell the
     * action apart by its id; the popup dismisses itself after the callback.
     */
    interface RecallClickLister {
        fun onClick(v: View)
    }

    init {
        // Inflated with no parent; the size is taken later by the manual measure below.
        contentView = LayoutInflater.from(mContext).inflate(R.layout.message_recall_pop_layout, null)

        copyRoot = contentView.findViewById(R.id.copyRoot)
        copyRoot.visible(showCopy)

        copyTextView = contentView.findViewById(R.id.copy)
        // Both actions forward to the same listener and then dismiss, so a second tap cannot reach
        // a closed popup's buttons.
        copyTextView.click {
            recallClickLister.onClick(it)
            this.dismiss()
        }

        recallTextView = contentView.findViewById(R.id.recall)
        recallTextView.visible(showRecall)
        recallTextView.click {
            recallClickLister.onClick(it)
            this.dismiss()
        }

        upLeftTriangle = contentView.findViewById(R.id.upLeftTriangle)
        upRightTriangle = contentView.findViewById(R.id.upRightTriangle)
        upCenterTriangle = contentView.findViewById(R.id.upCenterTriangle)
        downTriangleLeft = contentView.findViewById(R.id.downTriangleLeft)
        downTriangleCenter = contentView.findViewById(R.id.downTriangleCenter)
        downTriangleRight = contentView.findViewById(R.id.downTriangleRight)
        rlTriangleDown = contentView.findViewById(R.id.rlTriangleDown)

        //设置可以获取集点
        isFocusable = true
        //点击外部关闭
        isOutsideTouchable = true
        // Applies the focus and outside-touch flags just changed on this window.
        update()
        //设置默认透明背景
        setBackgroundDrawable(ColorDrawable(0))

        // Measured with no size limits to get the content's natural size, after the copy and
        // recall visibility has been applied; popupHeight and popupWidth are fixed from here, and
        // later arrow toggling does not refresh them.
        contentView.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )

        /**
         * 获取弹窗的高度,用来计算弹窗相对目标返回的偏移量
         */
        popupHeight = contentView.measuredHeight

        /**
         * 获取弹窗的宽度, 后面用来实现居中效果
         */
        popupWidth = contentView.measuredWidth
    }

    /**
     * 显示popupWindow
     */
    fun showView(v: View, content: String, replyContent: String, messageType: String, openFrom: String, 
                 hasReaction: Boolean = false) {
        // 有 reaction 时使用的额外偏移量
        val reactionOffsetTop = 72 + 22.dp2Px()
        // reactionOffsetBottom is used only as the drop-down y offset in the text branch, while
        // reactionOffsetTop is used only when media, sticker or voice popups open below the item.
        val reactionOffsetBottom = 22 + 22.dp2Px()
        
        // Image / Sticker 类型
        if (MessageTypeIdEnum.IMAGE.value.toString() == messageType ||
            MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM.value.toString() == messageType) {

            // The same type check picks which media view id to look up in the message item.
            val itemRoot: ImageView = if (MessageTypeIdEnum.IMAGE.value.toString() == messageType)
                v.findViewById(R.id.image_conversation)
            else
                v.findViewById(R.id.sticker_conversation)

            // location receives the view's top-left corner in screen pixels: [0] is x, [1] is y.
            val location = IntArray(2)
            itemRoot.getLocationOnScreen(location)

            // If the item's top is closer to the screen top than popup height plus 50dp plus
            // toolbar height, there is no room above, so the popup opens below with a centred up
            // arrow.
            if (location[1] < contentView.measuredHeight + 50.dp2Px() + ScreenUtil.getToolbarHeight(BaseApplication.gContext)) {
                rlTriangleDown.visible(false)
                upCenterTriangle.visible(true)
                upRightTriangle.invisible()
                // The x offset centres the popup on the item: with popupWidth 200, item x 300 and
                // width 100, x = 300 - 100 + 50 = 250, so both centres sit at 350.
                showAtLocation(
                    itemRoot, Gravity.NO_GRAVITY,
                    location[0] - popupWidth / 2 + itemRoot.measuredWidth / 2,
                    if (hasReaction) location[1] + itemRoot.measuredHeight + reactionOffsetTop
                    else location[1] + itemRoot.measuredHeight + 2.dp2Px()
                )
            } else {
                // Above the item: y = top - popupHeight + 2dp, overlapping the item by 2dp; with
                // reactions the popup sits a further 14dp higher.
                showAtLocation(
                    itemRoot, Gravity.NO_GRAVITY,
                    location[0] - popupWidth / 2 + itemRoot.measuredWidth / 2,
                    if (hasReaction) location[1] - popupHeight - 12.dp2Px()
                    else location[1] - popupHeight + 2.dp2Px()
                )
            }
            // Returning here stops the later type checks from showing the popup a second time.
            return
        }

        // Reply / Text 类型
        if (MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value.toString() == messageType ||
            MessageTypeIdEnum.TEXT.value.toString() == messageType) {

            // Tries the plain text view first, then the reply content view; if neither exists,
            // nothing is shown.
            val itemRoot: TextView = v.findViewById(R.id.tv_conversation)
                ?: v.findViewById(com.ralrofen.common.R.id.tvReplyContent)
                ?: return

            // The screen position comes from the text view's parent, but the width comes from the
            // text view itself.
            val location = IntArray(2)
            (itemRoot.parent as View).getLocationOnScreen(location)
            val tvContentWidth = itemRoot.measuredWidth

            // This branch uses popupHeight and a 60dp margin, where the other types use
            // contentView.measuredHeight and 50dp.
            if (location[1] < popupHeight + 60.dp2Px() + ScreenUtil.getToolbarHeight(BaseApplication.gContext)) {
                rlTriangleDown.visible(false)
                if (showRecall) {
                    // Wide text is centred. showAsDropDown offsets are relative to v's
                    // bottom-left, so with popupWidth 200 and text width 300 the x offset is -100
                    // + 150 = 50.
                    if (tvContentWidth > popupWidth) {
                        upCenterTriangle.visible(true)
                        upRightTriangle.invisible()
                        if (hasReaction) {
                            showAsDropDown(v, -popupWidth / 2 + tvContentWidth / 2, reactionOffsetBottom) // 向下偏移
                        } else {
                            showAsDropDown(v, -popupWidth / 2 + tvContentWidth / 2, 10) // 向下偏移
                        }
                    } else {
                        // Narrow text gets a right arrow: with popupWidth 200, text width 100 and
                        // 12dp = 36px, the x offset is -200 + 50 + 36 = -114.
                        upRightTriangle.visible(true)
                        upCenterTriangle.visible(false)
                        if (hasReaction) {
                            showAsDropDown(v, -popupWidth + tvContentWidth / 2 + 12.dp2Px(), reactionOffsetBottom)
                        } else {
                            showAsDropDown(v, -popupWidth + tvContentWidth / 2 + 12.dp2Px(), 10)
                        }
                    }
                } else {
                    // Without recall, the choice rests on the character count of content (over
                    // 14), not on measured width, and the popup stays aligned to v's left edge.
                    if (content.length > 14) {
                        upCenterTriangle.visible(true)
                        upRightTriangle.invisible()
                        showAsDropDown(v, 0, 10)
                    } else {
                        // An x under 100 raw pixels counts as near the left screen edge; the popup
                        // gets a left arrow and no offset at all.
                        if (location[0] < 100) {
                            upLeftTriangle.visible(true)
                            upRightTriangle.invisible()
                            upCenterTriangle.visible(false)
                            showAsDropDown(v, 0, 0)
                        } else {
                            upRightTriangle.visible(true)
                            upCenterTriangle.visible(false)
                            showAsDropDown(v, -popupWidth + tvContentWidth / 2, 10)
                        }
                    }
                }
            } else {
                // Above the message, wide text is centred with a 12dp shift right; the down arrows
                // are not switched in this case.
                if (tvContentWidth > popupWidth) {
                    // When openFrom is "Offline_Push_bubble", y drops one more popupHeight (top -
                    // 2·popupHeight + 6dp); otherwise the popup's bottom sits 2dp above the
                    // parent's top.
                    showAtLocation(
                        itemRoot, Gravity.NO_GRAVITY,
                        location[0] - popupWidth / 2 + tvContentWidth / 2 + 12.dp2Px(),
                        if (openFrom == "Offline_Push_bubble") location[1] - popupHeight * 2 + 6.dp2Px()
                        else location[1] - popupHeight - 2.dp2Px()
                    )
                } else {
                    // Near the left edge, the popup's left edge lines up with the parent's x and
                    // only the left down arrow shows.
                    if (location[0] < 100) {
                        downTriangleLeft.visible(true)
                        downTriangleCenter.visible(false)
                        downTriangleRight.visible(false)
                        showAtLocation(
                            itemRoot, Gravity.NO_GRAVITY,
                            location[0],
                            if (openFrom == "Offline_Push_bubble") location[1] - popupHeight * 2 + 6.dp2Px()
                            else location[1] - popupHeight
                        )
                    } else {
                        // Otherwise the popup's right part goes over the text, with the 12dp and
                        // 8dp shifts adding to 20dp, and only the right down arrow shows.
                        downTriangleLeft.visible(false)
                        downTriangleCenter.visible(false)
                        downTriangleRight.visible(true)
                        showAtLocation(
                            itemRoot, Gravity.NO_GRAVITY,
                            location[0] - popupWidth + tvContentWidth / 2 + 12.dp2Px() + 8.dp2Px(),
                            if (openFrom == "Offline_Push_bubble") location[1] - popupHeight * 2 + 6.dp2Px()
                            else location[1] - popupHeight
                        )
                    }
                }
            }
            // Ends the text handling so no other branch runs.
            return
        }

        // Sticker (icon/anim) 类型
        if (MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON.value.toString() == messageType ||
            MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM.value.toString() == messageType) {

            // The icon view is tried first and the anim view is the fallback; the result is used
            // without a null check.
            val itemRoot: ImageView = v.findViewById(R.id.image_icon) ?: v.findViewById(R.id.image_anim)

            val location = IntArray(2)
            itemRoot.getLocationOnScreen(location)

            // Same above-or-below rule and offsets as the image and sticker branch.
            if (location[1] < contentView.measuredHeight + 50.dp2Px() + ScreenUtil.getToolbarHeight(BaseApplication.gContext)) {
                rlTriangleDown.visible(false)
                upCenterTriangle.visible(true)
                upRightTriangle.invisible()
                showAtLocation(
                    itemRoot, Gravity.NO_GRAVITY,
                    location[0] - popupWidth / 2 + itemRoot.measuredWidth / 2,
                    if (hasReaction) location[1] + itemRoot.measuredHeight + reactionOffsetTop
                    else location[1] + itemRoot.measuredHeight + 2.dp2Px()
                )
            } else {
                showAtLocation(
                    itemRoot, Gravity.NO_GRAVITY,
                    location[0] - popupWidth / 2 + itemRoot.measuredWidth / 2,
                    if (hasReaction) location[1] - popupHeight - 12.dp2Px()
                    else location[1] - popupHeight + 2.dp2Px()
                )
            }
            return
        }

        // Voice 类型
        if (MessageTypeIdEnum.VOICE.value.toString() == messageType) {
            // Voice messages use their voice layout as the anchor, with the same placement rule as
            // media.
            val itemRoot: LinearLayout = v.findViewById(R.id.llVoice)
            val location = IntArray(2)
            itemRoot.getLocationOnScreen(location)

            if (location[1] < contentView.measuredHeight + 50.dp2Px() + ScreenUtil.getToolbarHeight(BaseApplication.gContext)) {
                rlTriangleDown.visible(false)
                upCenterTriangle.visible(true)
                upRightTriangle.invisible()
                showAtLocation(
                    itemRoot, Gravity.NO_GRAVITY,
                    location[0] - popupWidth / 2 + itemRoot.measuredWidth / 2,
                    if (hasReaction) location[1] + itemRoot.measuredHeight + reactionOffsetTop
                    else location[1] + itemRoot.measuredHeight + 2.dp2Px()
                )
            } else {
                showAtLocation(
                    itemRoot, Gravity.NO_GRAVITY,
                    location[0] - popupWidth / 2 + itemRoot.measuredWidth / 2,
                    if (hasReaction) location[1] - popupHeight - 12.dp2Px()
                    else location[1] - popupHeight + 2.dp2Px()
                )
            }
            // Any type not handled above leaves showView without showing the popup.
            return
        }
    }
}
