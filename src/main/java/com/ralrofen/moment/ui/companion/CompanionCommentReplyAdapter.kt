/*
 * Binds one reply inside a comment's nested list, as created by CompanionCommentAdapter. It shows
 * the avatar, name, plain content text and a more button, and opens the profile when tapped. The
 * layout mirrors the parent comment row, but the text does not expand, and the more callback gets
 * only the reply, not its position.
 */
package com.ralrofen.moment.ui.companion

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.CompanionCommentReplyEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.moment.R

class CompanionCommentReplyAdapter(
    private val clickMore: (CompanionCommentReplyEntity) -> Unit
) : BaseQuickAdapter<CompanionCommentReplyEntity, BaseViewHolder>(R.layout.item_companion_detail_reply) {
    override fun convert(holder: BaseViewHolder, item: CompanionCommentReplyEntity) {
        val ivAvatar = holder.getView<ImageView>(R.id.ivAvatar)
        val tvName = holder.getView<TextView>(R.id.tvName)
        val tvContent = holder.getView<TextView>(R.id.tv_item_detail_comment_content)
        val ivMore = holder.getView<ImageButton>(R.id.ib_more)
        // Hidden users show the placeholder drawable. Otherwise the thumbnail is used, falling
        // back to avatar when the thumbnail is an empty string.
        val data: Any =
            if (item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.avatarThumb.ifEmpty { item.avatar }
        ivAvatar.load(
            data,
            "option_circle",
            false,
            com.ralrofen.common.R.drawable.svg_man_circle,
            com.ralrofen.common.R.drawable.svg_man_circle
        )
        tvName.text = StringUtils.deleteSugar(item.username).uppercase()
        // Both branches set a colour so a recycled row never keeps the grey of a hidden user.
        if (item.needHidden()) {
            tvName.setTextColor(tvName.color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvName.setTextColor(tvName.color(com.ralrofen.libs.R.color.text_theme))
        }
        tvContent.text = item.content.replaceBlankLeaveOne("\n")
        // Only the reply entity is passed; the owner finds the reply from the entity itself.
        ivMore.click {
            clickMore(item)
        }
        // The avatar and the name both open the profile with the same "companion_comment" origin
        // as parent comments, passing on the hidden flag.
        arrayOf<View>(ivAvatar, tvName).clicks {
            goProfile(
                userId = item.userId,
                from = "companion_comment",
                hidden = item.needHidden(),
                context = context
            )
        }
    }

}
