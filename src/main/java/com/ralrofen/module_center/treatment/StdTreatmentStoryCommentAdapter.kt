/*
 * Binds each comment row with an avatar, a lowercased user name passed through
 * StringUtils.deleteSugar, and an expandable body. Before the body is shown, runs of blank content
 * are collapsed by replaceBlankLeaveOne with "\n". Hidden users get a placeholder avatar and a
 * grey name. The more button appears only on the current user's own comments.
 */
package com.ralrofen.module_center.treatment

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.TreatmentStoryComment
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.visible
import com.ralrofen.module_center.R
import java.util.Locale
import com.ralrofen.common.R as CommonR

class StdTreatmentStoryCommentAdapter :
    BaseQuickAdapter<TreatmentStoryComment, BaseViewHolder>(R.layout.item_std_treatment_story_comment) {

    override fun convert(holder: BaseViewHolder, item: TreatmentStoryComment) {
        with(holder) {
            val ivAvatar: ImageView = getView(R.id.ivAvatar)
            val tvUserName: TextView = getView(R.id.tvUserName)
            val tvCommentContent: ExpandableTextView = getView(R.id.tvCommentContent)
            val ibMore = getView<View>(R.id.ibMore)
            // Visible only when the comment's userId equals the logged-in user's. With no user,
            // the comparison is against null.
            ibMore.visible(item.userId == UserManager.getInstance().getUser()?.userId)
            //    头像
            ivAvatar.load(
                if (item.needHidden()) CommonR.drawable.hidden_circle else item.avatar,
                "option_circle",
                false,
                CommonR.drawable.svg_man_circle,
                CommonR.drawable.svg_man_circle
            )
            //    用户名
            tvUserName.text = StringUtils.deleteSugar(item.username).lowercase(Locale.ROOT)
            // The color is set in both branches so that a recycled row does not keep the grey name
            // of a hidden user.
            if (item.needHidden()) {
                tvUserName.setTextColor(tvUserName.color(CommonR.color.color_888888))
            } else {
                tvUserName.setTextColor(tvUserName.color(CommonR.color.text_theme))
            }
            //    评论内容
            tvCommentContent.setOriginalText(
                StringUtils.deleteSugar(item.content)
                    .replaceBlankLeaveOne("\n")
            )
        }
    }
}
