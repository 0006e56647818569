/*
 * Binds one reply entry to a row of the nested reply list, showing an avatar, an uppercased name
 * and expandable body text. When needHidden() is true, the avatar becomes a fixed hidden-circle
 * drawable and the name turns grey. The body text falls back to the pending content when the
 * processed main content is empty.
 */
package com.ralrofen.moment.tiktok_video.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.MomentReplyEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.moment.R

class TiktokCommentReplyAdapter : BaseQuickAdapter<MomentReplyEntity, BaseViewHolder>(R.layout.item_tiktok_moment_reply) {

    override fun convert(holder: BaseViewHolder, item: MomentReplyEntity) {
        val ivAvatar = holder.getView<ImageView>(R.id.ivAvatar)
        val tvName = holder.getView<TextView>(R.id.tvName)
        val tvContent = holder.getView<ExpandableTextView>(R.id.tv_item_detail_comment_content)

        // The value is either a drawable resource id or a URL string, so load receives either one.
        // The thumbnail is preferred, and the full avatar is used only when avatarThumb is empty.
        val avatarUrl = if (item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else {
            if (item.avatarThumb.isEmpty()) item.avatar else item.avatarThumb
        }
        ivAvatar.load(
            avatarUrl,
            "option_circle",
            error = com.ralrofen.common.R.drawable.svg_man_circle,
            placeholder = com.ralrofen.common.R.drawable.svg_man_circle
        )

        tvName.text = StringUtils.deleteSugar(item.username).uppercase()
        // Both branches set a colour because rows are recycled, and a grey left over from a hidden
        // reply would otherwise stay on a visible one.
        if (item.needHidden()) {
            tvName.setTextColor(tvName.color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvName.setTextColor(tvName.color(com.ralrofen.libs.R.color.text_theme))
        }

        // The emptiness test runs on the text after replaceBlankLeaveOne, not on the raw field,
        // and the same cleanup is applied to the fallback.
        val content = item.commentContent.replaceBlankLeaveOne("\n").ifEmpty {
            item.contentPending.replaceBlankLeaveOne("\n")
        }
        tvContent.setOriginalText(content)
    }
}
