package com.ralrofen.notification.adapter

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.Notification
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.ConversationSwipeMenuLayout
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.notification.R

/**
 * Renders an interaction notification whose whole text is shown in the name line.
 */
class NotificationInteractiveProvider(
    private val onDeleteListener: ((position: Int) -> Unit)? = null
) : BaseItemProvider<Notification>() {
    /**
     * Must differ from the anonymous request provider's view type, 1.
     */
    override val itemViewType: Int = 0
    override val layoutId = R.layout.item_notification_interactive

    override fun convert(helper: BaseViewHolder, item: Notification) {
        val ivAvatar = helper.getView<ImageView>(R.id.iv_avatar)
        val ivDot = helper.getView<ImageView>(R.id.iv_dot)
        val tvUserName = helper.getView<TextView>(R.id.tv_username)
        val tvTime = helper.getView<TextView>(R.id.tv_time)
        val tvContent = helper.getView<TextView>(R.id.tv_content)
        val swipeLayout = helper.getView<ConversationSwipeMenuLayout>(R.id.swipe_layout)
        // Hidden users get the hidden_circle drawable, while loading and errors fall back to
        // svg_man_circle.
        ivAvatar.load(
            if (item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.avatar,
            "option_circle",
            false,
            placeholder = com.ralrofen.common.R.drawable.svg_man_circle,
            error = com.ralrofen.common.R.drawable.svg_man_circle,
            5.dp2Px(helper.itemView.context)
        )
        // The description goes into the username view, and the content view is always hidden
        // (below).
        tvUserName.text = item.description
        if (item.needHidden()) {
            tvUserName.setTextColor(color(tvUserName.context, com.ralrofen.common.R.color.color_888888))
        } else {
            tvUserName.setTextColor(color(tvUserName.context, com.ralrofen.libs.R.color.text_theme))
        }
        gone(tvContent)
        tvTime.text = DateUtils.getPastTimeForNotification(item.created)
        // Dot and background are both set on every bind, so recycled rows do not keep a stale
        // unread state.
        visible(ivDot, 1 == item.isNew)
        swipeLayout.setBackgroundColor(
            context.color(
                if (item.isNew == 1) com.ralrofen.common.R.color.color_f7f7f7 else com.ralrofen.common.R.color.white
            )
        )
        helper.getView<LinearLayout>(R.id.llDelete).click {
            // Index is resolved at click time; a missing item (-1) is ignored.
            val index = getAdapter()?.data?.indexOf(item)
            if (null != index && index >= 0) onDeleteListener?.invoke(index)
        }
    }

    private fun setString(
        username: String, content: String, view: TextView
    ) {
        val color = context.color(com.ralrofen.common.R.color.text_theme)
        view.buildSpannableString {
            addText(username, false) {
                config(color, useUnderLine = false)
            }
            addText(content, true)
        }
    }

}
