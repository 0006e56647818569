/*
 * Binds top-level comments, each carrying its own reply list, into TiktokCommentsAdapterHolder
 * rows. On each bind it passes the replies and the replyMore callback to the holder. It then sets
 * the visibility of the reply list, the hide label and the view-more label from the reply count
 * and the nullable isHideReplies flag. Taps on the reply button or the content pass through
 * needVerify before replyComment receives the row position. Names are uppercased, and both the
 * avatar and the name colour change when needHidden() is true.
 */
package com.ralrofen.moment.tiktok_video.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.MomentReplyEntity
import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R

class TiktokCommentsAdapter(
    private var replyComment: (Int, TimeLineCommentEntity) -> Unit,
    private var replyMore: (MomentReplyEntity) -> Unit
) :
    BaseQuickAdapter<TimeLineCommentEntity, TiktokCommentsAdapterHolder>(R.layout.item_tiltok_comment) {

    override fun convert(holder: TiktokCommentsAdapterHolder, item: TimeLineCommentEntity) {
        // This requires a logged-in user, because the !! throws when user is null. The reply
        // button is hidden on the user's own comments.
        holder.tvReply.visible(UserManager.getInstance().user!!.userId != item.userId)
        listOf(holder.tvReply, holder.tvContent)
            .clicks {
                needVerify(context) {
                    // The position is read when the tap happens, not when the row is bound, so it
                    // follows any moves made after binding.
                    replyComment.invoke(holder.bindingAdapterPosition, item)
                }
            }

        // The list and the callback are set again on every bind because holders are reused across
        // different comments.
        holder.setReplyList(item.replies)
        holder.setReplyMoreCallback(replyMore)

        // Comparing with false means a null isHideReplies counts as hidden. For example, with two
        // replies and a null flag, the list is gone and setExpandText also hides tvExpand.
        holder.recyclerReply.visible(item.replies.isNotEmpty() && item.isHideReplies == false)
        // This needs more than three replies: four replies with the flag false shows the label,
        // while three replies hides it.
        holder.tvHideReplies.visible(item.replies.isNotEmpty() && item.isHideReplies == false && item.replies.size > 3)

        setExpandText(
            holder.tvExpand,
            item
        )

        // The singular or plural text is chosen even when the label is gone, so it is already
        // correct when the label becomes visible.
        holder.tvHideReplies.text = if (item.replies.size == 1) {
            string(com.ralrofen.common.R.string.label_hide_reply)
        } else {
            string(com.ralrofen.common.R.string.label_hide_replies)
        }

        // Unlike the reply rows, there is no fallback to the full avatar here when avatarThumb is
        // empty.
        holder.ivAvatar.load(
            if (item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.avatarThumb,
            "option_circle",
            error = com.ralrofen.common.R.drawable.svg_man_circle,
            placeholder = com.ralrofen.common.R.drawable.svg_man_circle
        )

        val pendingName = holder.tvName
        // Size and caps are set again on every bind, so a recycled view cannot keep different
        // values.
        pendingName.textSize = 14f
        pendingName.isAllCaps = true
        pendingName.text = StringUtils.deleteSugar(item.username).uppercase()

        if (item.needHidden()) {
            pendingName.setTextColor(pendingName.color(com.ralrofen.common.R.color.color_888888))
        } else {
            pendingName.setTextColor(pendingName.color(com.ralrofen.libs.R.color.text_theme))
        }

        holder.tvContent.textSize = 14f
        holder.tvContent.setOriginalText(StringUtils.deleteSugar(item.commentContent).replaceBlankLeaveOne("\n"))
    }


    /**
     * Shows a "view more" label only when replies exist and isHideReplies is exactly true. For
     * example, five replies with the flag true shows the label with the count 5. A null flag sets
     * the text but keeps the label hidden. A false flag or an empty list makes it gone. The
     * branches differ only in the string, and the singular one gets the literal 1.
     */
    private fun setExpandText(expandText: TextView, item: TimeLineCommentEntity) {
        if (item.replies.isNotEmpty() && item.isHideReplies != false) {
            if (item.replies.size == 1) {
                expandText.visible(item.isHideReplies == true)
                expandText.text = string(com.ralrofen.common.R.string.label_view_more_1_reply, 1)
            } else {
                expandText.visible(item.isHideReplies == true)
                expandText.text = string(com.ralrofen.common.R.string.label_view_more_xxx_replies, item.replies.size)

            }
        } else {
            expandText.gone()
        }
    }
}
