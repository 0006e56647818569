/*
 * Fills each answer row with the posted date, the expandable answer text, the like state and
 * count, the author's name and avatar, and a delete control. Name and avatar follow a priority. A
 * counselor answer overrides both, then an anonymous answer, then a default icon when the avatar
 * URL is empty. Otherwise the avatar is loaded through Glide and cropped to a circle. The delete
 * control is visible only when the answer's authorId equals the signed-in user's id from
 * UserManager.
 */
package com.ralrofen.module_center.std

import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.StdAnswerEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.string
import com.ralrofen.module_center.R

class StdAnswerAdapter : BaseQuickAdapter<StdAnswerEntity, BaseViewHolder>(R.layout.item_std_answer_view) {
    override fun convert(helper: BaseViewHolder, item: StdAnswerEntity) {
        helper.setText(R.id.questionTime, item.postedDate)
        val ivLike = helper.getView<LikeAnimView>(R.id.iv_like)
        val tvLikeCount = helper.getView<TextView>(R.id.tv_like_count)
        val userNameTxt = helper.getView<TextView>(R.id.userName)
        val userHeadImg = helper.getView<ImageView>(R.id.userHead)
        val questionContent = helper.getView<ExpandableTextView>(R.id.questionContent)
        questionContent.originalText = item.answer
        ivLike.isSelected = item.liked == "1"
        // A missing or "0" vote count shows as blank instead of a number.
        tvLikeCount.text = if(item.voteCnt.isNullOrEmpty() || item.voteCnt == "0") "" else item.voteCnt
        userNameTxt.text = if (item.anonymously == "1") {
            string(com.ralrofen.common.R.string.setting_privacy_anonymous)
        } else {
            item.userName
        }
        // Cancels any Glide load still pending on this reused view so that it cannot overwrite the
        // image set below.
        Glide.with(context).clear(userHeadImg)
        // This check runs after the name is set, so a counselor answer shows the counselor label
        // even when anonymously is "1".
        if (item.isCounselor == "1") {
            userHeadImg.setImageResource(com.ralrofen.common.R.drawable.icon_std_counselor)
            userNameTxt.text = string(R.string.label_std_Counselor)
        } else {
            if (item.anonymously == "1") {
                userHeadImg.setImageResource(com.ralrofen.common.R.drawable.icon_anonymous_head)
            } else {
                if (item.avatar.isEmpty()) {
                    userHeadImg.setImageResource(com.ralrofen.common.R.drawable.svg_man_circle)
                } else {
                    Glide.with(context)
                        .asBitmap()
                        .apply(RequestOptions.bitmapTransform(CircleCrop()))
                        .load(item.avatar)
                        .into(userHeadImg)
                }
            }
        }

        // With no signed-in user, userId is null and authorId is compared against null.
        helper.setVisible(R.id.deleteComment, item.authorId == UserManager.getInstance().user?.userId)
    }
}
