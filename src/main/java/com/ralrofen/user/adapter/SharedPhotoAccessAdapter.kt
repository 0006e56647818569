/*
 * Binds one row per ManagePhotoUserEntity, showing avatar, name, region, age, photo count, badges
 * and like or match labels. When isHideProfile is set, most personal details are replaced or
 * hidden. That entry gets a default avatar, a hidden-profile label in place of the region, and no
 * photo count, living-with text, badges or like labels. Taps on the more button report the item's
 * position to the optional onMoreClick callback.
 */
package com.ralrofen.user.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Priority
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ManagePhotoUserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.boolean__3
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import java.util.Locale

/**
 * 谁可以看我的相册adapter
 */
class SharedPhotoAccessAdapter(layoutResId: Int, private val onMoreClick: ((Int) -> Unit)? = null) :
    BaseQuickAdapter<ManagePhotoUserEntity, BaseViewHolder>(layoutResId) {

    override fun convert(helper: BaseViewHolder, item: ManagePhotoUserEntity) {

        helper.getView<ImageView>(R.id.ivHeader).load(
            if (item.isHideProfile) {
                com.ralrofen.common.R.drawable.default_avatar
            } else {
                item.avatar
            },
            isCircle = true,
            priority = Priority.HIGH,
        )

        // Locale.ROOT keeps the uppercasing independent of the device language.
        helper.setText(R.id.tvUserName, item.username.uppercase(Locale.ROOT))
        helper.getView<TextView>(R.id.tv_region_info).text =
            if (item.isHideProfile) {
                string(R.string.label_hide_profile)
            } else item.location.toDotAddress()
        // The text always starts with ", ". The show_discover_gender flag picks between the
        // gender-and-age text from UserHelper and the bare age.
        helper.getView<TextView>(R.id.tv_user_age).text =
            if (boolean__4(com.ralrofen.common.R.bool.show_discover_gender)) {
                ", ${UserHelper.getGenderAndAge(item.gender, item.age)}"
            } else {
                ", ${item.age}"
            }
        helper.getView<TextView>(R.id.tvSchoolName).apply {
            gone()
        }
        helper.setText(R.id.tvPhoto, item.photoCnt.toString())
        // Visible only for more than one photo on a shown profile; a user with photoCnt 1 gets no
        // count row.
        helper.getView<LinearLayout>(R.id.ln_photo_num)
            .visible(item.photoCnt > 1 && !item.isHideProfile)

        helper.getView<TextView>(R.id.tvLivingWith).run {
            if (boolean__3(com.ralrofen.common.R.bool.need_living_with) && !item.isHideProfile) {
                val livingText = UserHelper.getLivingWithValue(item.disability)
                text = livingText
                // An empty value hides the view instead of leaving a blank line.
                visible(livingText.isNotEmpty())
            } else {
                gone()
            }
        }

        bindLikeView(helper, item)
        helper.getView<View>(R.id.ivMore).click {
            // The position is looked up from the item at tap time, so it follows the item if the
            // list has changed since binding.
            onMoreClick?.invoke(getItemPosition(item))
        }

        helper.setGone(R.id.ivApproveIdea, !item.isApprovedIdea || item.isHideProfile)
        helper.setGone(R.id.ivVerify, !item.isVerified || item.isHideProfile)
    }

    private fun bindLikeView(helper: BaseViewHolder, userEntity: ManagePhotoUserEntity) {
        val matchYou = helper.getView<View>(R.id.matchYou)
        val likesYou = helper.getView<View>(R.id.likesYou)
        val tvMatch = helper.getView<TextView>(R.id.tv_match)
        val ivMatch = helper.getView<ImageView>(R.id.iv_match)
        // The checks run in order, so a mutual like shows the match label even for a gold user.
        // The likes-you label appears only for gold users when likedMe is 1 but liked is not.
        if (userEntity.isHideProfile) {
            matchYou.gone()
            likesYou.gone()
        } else if (userEntity.liked == 1 && userEntity.likedMe == 1) {
            matchYou.visible()
            likesYou.gone()
            // An expired match keeps the match row but switches to the expired text and hides the
            // icon.
            if (userEntity.matchedExpired()) {
                tvMatch.text = string(com.ralrofen.common.R.string._match_you_expired)
                ivMatch.gone()
            } else {
                tvMatch.text = string(com.ralrofen.common.R.string._match_you)
                ivMatch.visible()
            }
        } else if (userEntity.likedMe == 1
            && UserManager.getInstance().user?.isGold == true
        ) {
            matchYou.gone()
            likesYou.visible()
        } else {
            matchYou.gone()
            likesYou.gone()
        }
    }
}
