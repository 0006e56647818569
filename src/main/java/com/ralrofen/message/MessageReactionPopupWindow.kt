/*
 * Builds a popup for a long-pressed message. It has three action rows (reply, copy, unsent) and
 * three reaction images, and every tap passes the tapped view to one RecallClickLister and then
 * dismisses the popup. The constructor inflates and wires the views and measures the content once,
 * so showView can use the height to place the popup above the message bubble. showView handles
 * image, text and reply messages. For each, it drops the popup below the anchor when too little
 * space is left above the bubble, and otherwise places it just above the bubble.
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
import android.widget.TextView
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * 用于长按消息显示气泡
 */
class MessageReactionPopupWindow : PopupWindow {
    private lateinit var reply: LinearLayout
    private lateinit var copy: LinearLayout
    private lateinit var unsent: LinearLayout
    private lateinit var reactionDivider: View
    private lateinit var imgLove: ImageView
    private lateinit var imgKiss: ImageView
    private lateinit var imgNice: ImageView

    /**
     * Measured once at construction and reused as the upward offset that places the popup above
     * the bubble.
     */
    private var popupHeight = 0
    private var popupWidth = 0

    /**
     * One listener serves all six controls, so callers must tell actions apart by the view they
     * receive.
     */
    private var recallClickLister: RecallClickLister

    fun interface RecallClickLister {
        fun onClick(view: View)
    }

    /**
     * 构造函数
     *
     */
    constructor(
		mContext: Context,
		recallClickLister: RecallClickLister,
		showCopy:Boolean = true,
		showRecall:Boolean = true,
		showReply:Boolean = true
	) : super(mContext) {
        this.recallClickLister = recallClickLister
        contentView =
            LayoutInflater.from(mContext).inflate(R.layout.message_reaction_pop_layout, null)

        //reply
        this.reply = this.contentView.findViewById(R.id.ll_reply) as LinearLayout
        this.reply.visible(showReply)
        this.reply.click {
            this.recallClickLister.onClick(it)
            dismiss()
        }

        //copy
        this.copy = this.contentView.findViewById(R.id.ll_copy) as LinearLayout
   		this.copy.visible(showCopy)
        this.copy.click {
            this.recallClickLister.onClick(it)
            dismiss()
        }

        //unsent
        this.unsent = this.contentView.findViewById(R.id.ll_unsent) as LinearLayout
   		this.unsent.visible(showRecall)
        this.unsent.click {
            this.recallClickLister.onClick(it)
            dismiss()
        }

        this.reactionDivider = this.contentView.findViewById(R.id.reactionDivider)
        // The divider separates the action rows from the reactions and is hidden only when all
        // three rows have GONE visibility.
        if (this.copy.visibility == View.GONE && this.reply.visibility == View.GONE && this.unsent.visibility == View.GONE) {
            reactionDivider.visible(false)
        }

        //love
        this.imgLove = this.contentView.findViewById(R.id.img_love) as ImageView
        //kiss
        this.imgKiss = this.contentView.findViewById(R.id.img_kiss) as ImageView
        //nice
        this.imgNice = this.contentView.findViewById(R.id.img_nice) as ImageView

        this.imgLove.click {
            this.recallClickLister.onClick(it)
            dismiss()
        }
        this.imgKiss.click {
            this.recallClickLister.onClick(it)
            dismiss()
        }
        this.imgNice.click {
            this.recallClickLister.onClick(it)
            dismiss()
        }
        // Being focusable and touchable outside lets a tap outside the popup dismiss it.
        this.isFocusable =true
        this.isOutsideTouchable = true
        this.update()
        this.setBackgroundDrawable(ColorDrawable(0x00000000))
        // Measuring with UNSPECIFIED gives the content's natural size before the popup is ever
        // shown.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        this.popupHeight = contentView.measuredHeight
        this.popupWidth = contentView.measuredWidth
    }

    /**
     * 显示控件
     *
     * @param v
     */
    fun showView( v: View, messageType: String,openFrom:String) {
        // messageType is compared with the enum value in string form; message types other than
        // image, text and reply show nothing.
        if(MessageTypeIdEnum.IMAGE.value.toString() == messageType){
            // Returns without showing anything when the view has no image.
            val image: ImageView = (v.findViewById<View>(R.id.image_conversation) ?: return) as ImageView
            val location = IntArray(2)
            (image.parent as View).getLocationOnScreen(location)
            // The threshold is the popup height plus 50dp plus the toolbar height. For example,
            // 150 + 150 + 168 = 468 px, so a bubble top at y = 400 drops the popup below instead.
            if (location[1] < contentView.measuredHeight + 50.dp2Px() + ScreenUtil.getToolbarHeight(
                    BaseApplication.gContext
                )
            ) {
                showAsDropDown(v.parent as View)
            } else {
                // Places the popup's left edge at the bubble container's x, with its bottom 2dp
                // above the container's top.
                showAtLocation(
                    image,
                    Gravity.NO_GRAVITY,
                    location[0],
                    location[1] - this.popupHeight -2.dp2Px()
                )
            }
        }else{
            if(MessageTypeIdEnum.TEXT.value.toString() == messageType){
                var tvConversation: TextView? = v.findViewById<View>(R.id.tv_conversation) as TextView?
                if(null == tvConversation){
                    // When the regular text view is missing, the reply-content view is used, and
                    // nothing is shown if neither exists.
                    tvConversation = v.findViewById(com.ralrofen.common.R.id.tvReplyContent)
                    if(null == tvConversation) return
                }
                val location = IntArray(2)
                (tvConversation.parent as View).getLocationOnScreen(location)
                if (location[1] < contentView.measuredHeight + 50.dp2Px() + ScreenUtil.getToolbarHeight(
                        BaseApplication.gContext
                    )
                ) {
                    showAsDropDown(v)
                } else {
                    showAtLocation(
                        v,
                        Gravity.NO_GRAVITY,
                        location[0],
                        if(openFrom == "Offline_Push_bubble"){
                            (location[1] - this.popupHeight +6.dp2Px())
                        }else{
                            (location[1] - this.popupHeight -4.dp2Px())
                        }
                    )
                }
            }else if(MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value.toString() == messageType){
                // Reply messages follow the text branch, except that the non-push offset leaves no
                // gap above the bubble.
                var tvConversation: TextView? = v.findViewById<View>(R.id.tv_conversation) as TextView?
                if(null == tvConversation){
                    tvConversation = v.findViewById(com.ralrofen.common.R.id.tvReplyContent)
                    if(null == tvConversation) return
                }
                val location = IntArray(2)
                (tvConversation.parent as View).getLocationOnScreen(location)
                if (location[1] < contentView.measuredHeight + 50.dp2Px() + ScreenUtil.getToolbarHeight(
                        BaseApplication.gContext
                    )
                ) {
                    showAsDropDown(v)
                } else {
                    showAtLocation(
                        v,
                        Gravity.NO_GRAVITY,
                        location[0],
                        if(openFrom == "Offline_Push_bubble"){
                            (location[1] - this.popupHeight +6.dp2Px())
                        }else{
                            (location[1] - this.popupHeight)
                        }
                    )
                }
            }
        }
    }
}
