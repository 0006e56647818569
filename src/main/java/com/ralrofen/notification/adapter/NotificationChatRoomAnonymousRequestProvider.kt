package com.ralrofen.notification.adapter

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.Notification
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.widget.ConversationSwipeMenuLayout
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.notification.R

/**
 * Renders an anonymous profile-view request row with accept and decline buttons, or a status label
 * once the request has been answered.
 */
class NotificationChatRoomAnonymousRequestProvider(
    private val onDeleteListener: ((position: Int) -> Unit)? = null
) : BaseItemProvider<Notification>() {
    /**
     * Must differ from every other provider's view type in the same adapter;
     * NotificationInteractiveProvider uses 0.
     */
    override val itemViewType: Int = 1
    override val layoutId = R.layout.item_notification_chat_room_anonymous_request

    override fun convert(helper: BaseViewHolder, item: Notification) {
        val ivAvatar = helper.getView<ImageView>(R.id.iv_avatar)
        val ivDot = helper.getView<ImageView>(R.id.iv_dot)
        val tvUsername = helper.getView<TextView>(R.id.tvAnonymousUsername)
        val tvTime = helper.getView<TextView>(R.id.tv_time)
        val tvAnonymousContent = helper.getView<TextView>(R.id.tvAnonymousContent)
        val btnAccess = helper.getView<TextView>(R.id.btnAccess)
        val btnDecline = helper.getView<TextView>(R.id.btnDecline)
        val swipeLayout = helper.getView<ConversationSwipeMenuLayout>(R.id.swipe_layout)
        val btnRequestStatus = helper.getView<TextView>(R.id.btnRequestStatus)
        //0：初始状态，允许点击按钮；1：已通过，显示通过按钮；2:已拒绝，显示拒绝按钮
        when (item.allowViewProfile) {
            0 -> {
                visible(btnRequestStatus, false)
                visible(btnAccess, true)
                visible(btnDecline, true)
            }
            1, 2 -> {
                visible(btnRequestStatus, true)
                btnRequestStatus.text = string(
                    if (item.allowViewProfile == 2) R.string.btn_declined else R.string.btn_accepted
                )
                // Invisible rather than gone, so the buttons keep their space in the row.
                invisible(btnAccess, true)
                invisible(btnDecline, true)
            }
        }
        // Hidden users always show the default circle, never their own avatar.
        ivAvatar.load(
            if (item.needHidden()) com.ralrofen.common.R.drawable.svg_man_circle else item.avatar,
            "option_circle",
            false,
            placeholder = com.ralrofen.common.R.drawable.svg_man_circle,
            error = com.ralrofen.common.R.drawable.svg_man_circle,
            5.dp2Px(helper.itemView.context)
        )
        tvUsername.text = StringUtils.deleteSugar(item.username)
        if (item.needHidden()) {
            tvUsername.setTextColor(color(tvUsername.context, com.ralrofen.common.R.color.color_888888))
        } else {
            tvUsername.setTextColor(color(tvUsername.context, com.ralrofen.libs.R.color.text_theme))
        }
        tvAnonymousContent.text = item.description
        tvTime.text = DateUtils.getPastTimeForNotification(item.created)
        visible(ivDot, 1 == item.isNew)
        // Both colours are set on every bind because rows are recycled.
        swipeLayout.setBackgroundColor(
            context.color(
                if (item.isNew == 1) com.ralrofen.common.R.color.color_f7f7f7 else com.ralrofen.common.R.color.white
            )
        )
        helper.getView<LinearLayout>(R.id.llDelete).click {
            // The position is looked up when the row is clicked, because earlier deletions shift
            // it; -1 means the item is no longer in the list and nothing is deleted.
            val index = getAdapter()?.data?.indexOf(item)
            if (null != index && index >= 0) onDeleteListener?.invoke(index)
        }
    }

}
