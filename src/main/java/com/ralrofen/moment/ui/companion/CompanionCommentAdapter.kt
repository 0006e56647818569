/*
 * Binds one top-level comment row: avatar, name, expandable text, a reply button, and a nested
 * list of the replies already loaded, shown through CompanionCommentReplyAdapter. User actions go
 * back to the owner through four constructor callbacks, which can load more replies, open the menu
 * or start a reply. The expand and hide controls are worked out from item.replyCnt (the total)
 * against item.replies.size (the loaded replies). The hide action clears item.replies in place, so
 * later binds of the row show the collapsed state. item.isLoading is checked last and overrides
 * those controls while a load runs.
 */
package com.ralrofen.moment.ui.companion

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.CompanionCommentEntity
import com.ralrofen.common.data.entity.CompanionCommentReplyEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R

/**
 * Every callback that takes an Int reads holder.layoutPosition inside the click lambda. The
 * position is therefore taken at click time, not bind time, and stays right after rows above it
 * are inserted or removed.
 */
class CompanionCommentAdapter(
    private var replyComment: (Int, CompanionCommentEntity) -> Unit,
    private var replyMore: (CompanionCommentReplyEntity) -> Unit,
    private var commentMore: (Int, CompanionCommentEntity) -> Unit,
    private var clickExpand: (Int, CompanionCommentEntity) -> Unit,
) : BaseQuickAdapter<CompanionCommentEntity, BaseViewHolder>(R.layout.item_companion_detail_comment) {
    override fun convert(holder: BaseViewHolder, item: CompanionCommentEntity) {
        val ivAvatar = holder.getView<ImageView>(R.id.ivAvatar)
        val tvName = holder.getView<TextView>(R.id.tvName)
        val tvContent = holder.getView<ExpandableTextView>(R.id.tv_item_detail_comment_content)
        val ivMore = holder.getView<ImageButton>(R.id.ibMore)
        val tvReply = holder.getView<TextView>(R.id.tvReply)
        val tvExpand = holder.getView<TextView>(R.id.tvExpand)
        val tvHide = holder.getView<TextView>(R.id.tvHideReplies)
        val rvReplies = holder.getView<RecyclerView>(R.id.recyclerReply)
        val loadingProgress = holder.getView<LottieAnimationView>(R.id.loading_progress)
        val viewExpandDivider = holder.getView<View>(R.id.viewExpandDivider)
        val viewReplyDivider = holder.getView<View>(R.id.viewReplyDivider)
        // Hidden users get the placeholder drawable. Otherwise the thumbnail is used, falling back
        // to the full avatar when the thumbnail is an empty string.
        val data1: Any =
            if (item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.avatarThumb.ifEmpty { item.avatar }
        ivAvatar.load(
            data1,
            "option_circle",
            false,
            com.ralrofen.common.R.drawable.svg_man_circle,
            com.ralrofen.common.R.drawable.svg_man_circle
        )
        tvName.text = StringUtils.deleteSugar(item.username).uppercase()
        // Hidden users' names are grey. Both branches set a colour so recycled rows never keep the
        // other one.
        if (item.needHidden()) {
            tvName.setTextColor(tvName.color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvName.setTextColor(tvName.color(com.ralrofen.libs.R.color.text_theme))
        }
        ivMore.click {
            commentMore(holder.layoutPosition, item)
        }
        listOf(ivAvatar, tvName).clicks {
            goProfile(
                userId = item.userId,
                from = "companion_comment",
                hidden = item.needHidden(),
                context = context
            )
        }
        // Your own comments get no reply button. The click listener is attached only when the
        // button is shown.
        if (item.isSelf()) {
            tvReply.gone()
        } else {
            tvReply.visible()
            tvReply.click {
                replyComment(holder.layoutPosition, item)
            }
        }
        tvContent.setOriginalText(item.content.replaceBlankLeaveOne("\n"))
        // Hiding changes this row's views directly and empties item.replies without notifying the
        // adapter. Example: with replyCnt 5 and 2 replies loaded, after a tap setExpandText sees
        // less = 5 and shows the "view more" text again.
        tvHide.click {
            tvHide.gone()
            viewReplyDivider.gone()
            rvReplies.gone()
            item.replies.clear()
            setExpandText(viewExpandDivider, tvExpand, item)
        }
        tvExpand.click {
            clickExpand(holder.layoutPosition, item)
        }
        // This runs before the isLoading block so that a load in progress can still hide tvExpand
        // and the divider.
        setExpandText(viewExpandDivider, tvExpand, item)
        if (item.replies.size <= 0) {
            rvReplies.gone()
            viewReplyDivider.gone()
            tvHide.gone()
        } else {
            rvReplies.visible()
            viewReplyDivider.visible()
            tvHide.visible()
            // A single reply uses the singular label; two or more use the plural.
            tvHide.text = if (item.replies.size == 1) com.ralrofen.common.R.string.label_hide_reply.string() else com.ralrofen.common.R.string.label_hide_replies.string()
            // A new reply adapter and layout manager are made on every bind of a row that has
            // replies.
            val competitionReplyAdapter = CompanionCommentReplyAdapter(replyMore)
            competitionReplyAdapter.setList(item.replies)
            rvReplies.adapter = competitionReplyAdapter
            rvReplies.layoutManager = LinearLayoutManager(rvReplies.context)

            // RecyclerView keeps item decorations across rebinds. Adding one only when the count
            // is zero keeps the 16dp spacing from stacking each time the row is bound.
            if (rvReplies.itemDecorationCount <= 0) {
                rvReplies.addLinearItemDecoration(
                    space = 16.dp2Px(),
                    includeEnd = true,
                    includeStart = true
                )
            }
        }
        // This is placed after all other visibility changes so the loading state wins over them.
        if (item.isLoading) {
            loadingProgress.visible()
            tvExpand.gone()
            tvHide.gone()
            viewExpandDivider.gone()
            viewReplyDivider.gone()
        } else {
            loadingProgress.gone()
        }

    }

    /**
     * Works out how many replies are not yet loaded, as less = replyCnt - replies.size. Example:
     * replyCnt 3 with none loaded gives less 3, which equals replyCnt, so it uses the "view more"
     * format with 3. With 1 loaded it gives 2 and the "more" format. With 3 loaded, or if more are
     * loaded than replyCnt, less is zero or negative and the control is hidden.
     */
    private fun setExpandText(viewExpandDivider: View, expandText: TextView, item: CompanionCommentEntity) {
        if (item.replyCnt <= 0) {
            expandText.gone()
            viewExpandDivider.gone()
        } else {
            val less = item.replyCnt - item.replies.size
            if (less <= 0) {
                expandText.gone()
                viewExpandDivider.gone()
            } else {
                expandText.visible()
                // This case means no reply has been loaded yet. Labels are chosen as singular when
                // less is 1 and plural otherwise.
                if (less == item.replyCnt) {
                    viewExpandDivider.gone()
                    expandText.text = String.format(
                        if (less == 1) com.ralrofen.common.R.string.label_view_more_1_reply.string() else com.ralrofen.common.R.string.label_view_more_xxx_replies.string(),
                        less
                    )
                } else {
                    viewExpandDivider.gone()
                    expandText.text =
                        String.format(if (less == 1) com.ralrofen.common.R.string.label_more_1_reply.string() else com.ralrofen.common.R.string.label_more_xxx_replies.string(), less)
                }
            }
        }
    }
}
