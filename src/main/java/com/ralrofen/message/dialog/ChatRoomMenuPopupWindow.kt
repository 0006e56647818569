package com.ralrofen.message.dialog

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.BadgeEntity
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.bubbleview.BubbleLinearLayout
import com.ralrofen.common.widget.bubbleview.BubblePopupWindow
import com.ralrofen.common.widget.bubbleview.BubbleStyle
import com.ralrofen.libs.extend.boolean__3
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.message.R

/**
 * Rows follow titleList order, while pageTitles maps a chosen title back to its page index.
 */
class ChatRoomMenuPopupWindow(
    private val context: Context,
    private val targetView: View,
    private val pageTitles: ArrayList<String>,
    private val selectedPosition: Int,
    private val onDismissCallback: () -> Unit
){

    private val titleList = mutableListOf<String>()

    private var chatRoomPopupWindow: BubblePopupWindow? = null
    private var onItemSelectedCallback: ((Int, String) -> Unit)? = null

    fun addItem(title: String): ChatRoomMenuPopupWindow {
        titleList.add(title)
        return this
    }

    fun addItem(list: List<String>): ChatRoomMenuPopupWindow {
        titleList.addAll(list)
        return this
    }

    fun setItemSelectedCallback(callback: (Int, String) -> Unit): ChatRoomMenuPopupWindow {
        onItemSelectedCallback = callback
        return this
    }

    /**
     * The badge state is read once per build, so badge changes after show() do not update the
     * dots.
     */
    private fun wrapperView(): LinearLayout {
        var badgeEntity = BadgeManager.instance.badgeLiveData.value ?: BadgeEntity()
        val linearLayout = LinearLayout(context)
        linearLayout.apply {
            orientation = LinearLayout.VERTICAL
        }
        titleList.forEachIndexed { index, _ ->
            val titleView =
                UIHelper.inflate(linearLayout.context, R.layout.item_chatroot_title_menu)
            val msgTip = titleView.findViewById<View>(R.id.msgTip)
            val clRoot = titleView.findViewById<View>(R.id.clRoot)
            val titleName = titleView.findViewById<TextView>(R.id.tv_title_name)
            val iv_select = titleView.findViewById<ThemeImageView>(R.id.iv_select)
            // The plural chat-rooms label is shown in singular form, but matching and the callback
            // still use the original title.
            if (titleList[index] == string(R.string.label_chat_rooms)) {
                titleName.text = string(R.string.label_chat_room)
            } else {
                titleName.text = titleList[index]
            }
            // Lowercases the text, then capitalizes each space-separated word, e.g. "MEN CHAT
            // ROOM" becomes "Men Chat Room".
            var s: String = titleName.text.toString().lowercase()
            var strings = s.split(" ")
            s = strings.joinToString(" ") { it.capitalize() }
            titleName.text = s
            val titleStr = titleList[index]
            titleView.click {
                // The index comes from pageTitles, not from the row position, and is -1 if the
                // title is absent there.
                onItemSelectedCallback?.invoke(pageTitles.indexOf(titleStr), titleStr)
                chatRoomPopupWindow?.let {
                    it.dismiss()
                }
            }
            if (titleList[index] == string(R.string.label_anonymous_chat_room)) {
                msgTip.visible(false)
            } else if (titleList[index] == string(R.string.label_chat_rooms)) {
                msgTip.visible(badgeEntity.newMsgGroups.contains("common"))
            } else if (titleList[index] == string(R.string.label_laddies_chat_room)) {
                msgTip.visible(badgeEntity.newMsgGroups.contains("female_group"))
            } else if (titleList[index] == string(R.string.label_chat_room_millionaires)) {
                msgTip.visible(badgeEntity.newMsgGroups.contains("millionaire_group"))
            } else if (titleList[index] == string(R.string.label_men_chat_room)) {
                msgTip.visible(badgeEntity.newMsgGroups.contains("male_group"))
            }
            // Topic rows match by prefix and show the dot when either topic counter is positive,
            // overriding any earlier setting.
            if (titleList[index].startsWith(string(R.string.label_chat_room_topics_list))) {
                msgTip.visible((badgeEntity?.newInJoinedTopicGrp ?: 0) > 0 || (badgeEntity?.newInMyTopicGrp ?: 0) > 0)
            }
            // With gender rooms enabled, the ladies and men rows appear only for users of the
            // matching gender; a missing user counts as gender 0.
            if (linearLayout.boolean__3(com.ralrofen.common.R.bool.need_gender_chat_room)) {
                if (titleList[index] == string(R.string.label_laddies_chat_room) || titleList[index] == string(
                        R.string.label_men_chat_room
                    )
                ) {
                    if (titleList[index] == string(R.string.label_laddies_chat_room) && TypeConfig.instance.isFemale(UserManager.instance.user?.gender ?: 0)) {
                        clRoot.visible(true)
                    } else if (titleList[index] == string(R.string.label_men_chat_room) && TypeConfig.instance.isMale(UserManager.instance.user?.gender ?: 0)) {
                        clRoot.visible(true)
                    } else {
                        clRoot.visible(false)
                    }
                } else {
                    clRoot.visible(true)
                }
            } else {
                clRoot.visible(true)
            }
            // selectedPosition is compared with the titleList index. invisible() keeps the icon's
            // space so rows stay aligned.
            if (selectedPosition == index) {
                iv_select?.visible()
            } else {
                iv_select?.invisible()
            }
            linearLayout.addView(titleView)
        }
        return linearLayout
    }

    private fun buildView() {
        val topPopup = UIHelper.inflate(context, R.layout.layout_chatroom_bubble)
        val bubblelinearLayout = topPopup.findViewById<BubbleLinearLayout>(R.id.popup_bubble_chatroom)
        // The first child must be a FrameLayout, or the cast throws.
        val frameLayout = bubblelinearLayout.getChildAt(0) as FrameLayout
        frameLayout.addView(wrapperView())
        chatRoomPopupWindow = BubblePopupWindow(topPopup, bubblelinearLayout)
        chatRoomPopupWindow?.apply {
            // The alpha restore and onDismissCallback run only when context is an Activity.
            this.setOnDismissListener {
                if (context is Activity) {
                    val lp: WindowManager.LayoutParams = context.window.attributes
                    lp.alpha = 1f
                    context.window.attributes = lp
                    onDismissCallback.invoke()
                }
            }
            this.setPadding(
                16.dp2Px()
            )
        }
    }

    /**
     * Every call builds a new window and dims the activity to 0.9 alpha until it is dismissed.
     */
    fun show() {
        buildView()
        if (context is Activity) {
            val lp: WindowManager.LayoutParams = context.window.attributes
            lp.alpha = 0.9f
            context.window.attributes = lp
        }
        chatRoomPopupWindow?.showArrowTo(
            targetView,
            BubbleStyle.ArrowDirection.Up,
            24
        )
    }

    /**
     * Does nothing before show() has been called.
     */
    fun dismiss() {
        chatRoomPopupWindow?.dismiss()
    }
}
