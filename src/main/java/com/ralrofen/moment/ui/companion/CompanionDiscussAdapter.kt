/*
 * Binds top-level comments of a companion discussion: the avatar and name (masked when
 * needHidden), host and pin badges, expandable content, and a nested reply list. Reply, more and
 * expand actions go to constructor callbacks together with holder.layoutPosition. Hiding replies
 * is handled here instead: it clears item.replies in place, so later binds and setExpandText treat
 * the row as collapsed. setExpandText builds the "more replies" label from replyCnt minus the
 * replies already loaded. The loading state is applied last, so it can override the visibility set
 * earlier in convert.
 */
package com.ralrofen.moment.ui.companion

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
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
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.R as LibsR

/**
 * ownerId is compared with each comment's userId to decide whether the host badge is shown.
 */
class CompanionDiscussAdapter(
    private var ownerId: String,
    private var replyComment: (position: Int, item: CompanionCommentEntity) -> Unit,
    private var commentMore: (position: Int, item: CompanionCommentEntity) -> Unit,
    private var replyMore: (item: CompanionCommentReplyEntity) -> Unit,
    private var clickExpand: (position: Int, item: CompanionCommentEntity) -> Unit,
) :
    BaseQuickAdapter<CompanionCommentEntity, BaseViewHolder>(R.layout.item_companion_discuss) {

    override fun convert(holder: BaseViewHolder, item: CompanionCommentEntity) {
        val ivAvatar = holder.getView<ImageView>(R.id.ivAvatar)
        val tvName = holder.getView<TextView>(R.id.tvName)
        val tvContent = holder.getView<ExpandableTextView>(R.id.tv_item_detail_comment_content)
        val ibMore = holder.getView<ImageButton>(R.id.ibMore)
        val ivReply = holder.getView<ImageView>(R.id.ivReply)
        val tvExpand = holder.getView<TextView>(R.id.tvExpand)
        val tvHideReplies = holder.getView<TextView>(R.id.tvHideReplies)
        val recyclerReply = holder.getView<RecyclerView>(R.id.recyclerReply)
        val loadingProgress = holder.getView<LottieAnimationView>(R.id.loading_progress)
        val viewExpandDivider = holder.getView<View>(R.id.viewExpandDivider)
        val viewReplyDivider = holder.getView<View>(R.id.viewReplyDivider)
        val tvCompanionHost = holder.getView<TextView>(R.id.tv_companion_host)
        val groupPin = holder.getView<Group>(R.id.group_pin)
        //主持人评论
        tvCompanionHost.visible(ownerId == item.userId)
        //置顶
        groupPin.visible(item.pinned == 1)

        // The source is the hidden placeholder when needHidden is true. Otherwise it is
        // avatarThumb when non-empty, falling back to avatar. svg_man_circle is passed for both of
        // the last two image arguments.
        ivAvatar.load(
            if (item.needHidden()) CommonR.drawable.hidden_circle else item.avatarThumb.takeIf { it.isNotEmpty() } ?: item.avatar,
            "option_circle",
            false,
            CommonR.drawable.svg_man_circle,
            CommonR.drawable.svg_man_circle
        )
        // Hidden users get grey names, and everyone else gets the theme text colour. Both branches
        // are needed because holders are recycled.
        tvName.text = StringUtils.deleteSugar(item.username).uppercase()
        if (item.needHidden()) {
            tvName.setTextColor(tvName.color(CommonR.color.color_888888))
        } else {
            tvName.setTextColor(tvName.color(LibsR.color.text_theme))
        }
        // The avatar and the name both open the profile, passing the hidden flag along.
        listOf(ivAvatar, tvName).clicks {
            goProfile(
                userId = item.userId,
                from = "companion_comment",
                hidden = item.needHidden(),
                context = context
            )
        }
        // layoutPosition is read when the click happens, not at bind time, so the position
        // reflects any moves since binding.
        ivReply.click {
            replyComment.invoke(holder.layoutPosition, item)
        }
        ibMore.click {
            commentMore.invoke(holder.layoutPosition, item)
        }
        tvContent.setOriginalText(item.content.replaceBlankLeaveOne("\n"))
        // Mutates the model: after item.replies is cleared, setExpandText counts every reply as
        // remaining again. With replyCnt 5 and 2 loaded, hiding switches the label from 3 to 5.
        tvHideReplies.click {
            tvHideReplies.gone()
            viewReplyDivider.gone()
            recyclerReply.gone()
            item.replies.clear()
            setExpandText(viewExpandDivider, tvExpand, item)
        }
        //Show all replies
        tvExpand.click {
            clickExpand.invoke(holder.layoutPosition, item)
        }
        // Show more button
        setExpandText(viewExpandDivider, tvExpand, item)
        //评论回复
        if (item.replies.size <= 0) {
            recyclerReply.gone()
            viewReplyDivider.gone()
            tvHideReplies.gone()
        } else {
            recyclerReply.visible()
            viewReplyDivider.visible()
            tvHideReplies.visible()
            // Picks the singular wording for exactly one loaded reply and the plural wording
            // otherwise.
            tvHideReplies.text = if (item.replies.size == 1) string(CommonR.string.label_hide_reply) else string(CommonR.string.label_hide_replies)
            // A new reply adapter is built on each bind from item.replies, and replyMore is
            // forwarded to it.
            val adapter = CompanionCommentReplyAdapter(replyMore)
            adapter.setList(item.replies)
            recyclerReply.adapter = adapter
            recyclerReply.layoutManager = LinearLayoutManager(recyclerReply.context)
            // The guard stops a recycled holder from stacking another 16dp decoration on every
            // rebind, which would widen the spacing each time.
            if (recyclerReply.itemDecorationCount <= 0) {
                recyclerReply.addLinearItemDecoration(false, 16.dp2Px(), true, true)
            }
        }
        //请求后端数据  加载进度条
        if (item.isLoading) {
            loadingProgress.visible()
            tvExpand.gone()
            tvHideReplies.gone()
            viewExpandDivider.gone()
            viewReplyDivider.gone()
        } else {
            loadingProgress.gone()
        }
    }


    /**
     * remaining = replyCnt - replies.size. With replyCnt 5 and no replies loaded, remaining is 5,
     * which equals replyCnt, so the "view more" wording is used with 5. With 2 loaded, remaining
     * is 3 and the "more" wording is used with 3. With 5 or more loaded, or replyCnt 0, the label
     * is hidden.
     */
    private fun setExpandText(viewExpandDivider: View, expandText: TextView, item: CompanionCommentEntity) {
        if (item.replyCnt <= 0) {
            expandText.gone()
            viewExpandDivider.gone()
        } else {
            val remainingCount = item.replyCnt - item.replies.size
            if (remainingCount <= 0) {
                expandText.gone()
                viewExpandDivider.gone()
            } else {
                expandText.visible()
                if (remainingCount == item.replyCnt){
                    viewExpandDivider.gone()
                    // The chosen string resource is formatted with remainingCount. The singular
                    // variant is picked when exactly one reply remains.
                    val view_more = if (remainingCount == 1) string(CommonR.string.label_view_more_1_reply) else string(CommonR.string.label_view_more_xxx_replies)
                   expandText.text = view_more.format(remainingCount)
                }else{
                    //View more replies
                    viewExpandDivider.gone()
                    val more = if (remainingCount == 1) string(CommonR.string.label_more_1_reply) else string(CommonR.string.label_more_xxx_replies)
                    expandText.text = more.format(remainingCount)
                }
            }
        }
    }
}
