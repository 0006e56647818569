/*
 * Binds the search-result user card of view type 1 and is open so subclasses can change layout,
 * view type and avatar corners through photoRadius. convert fills the text views, then runs
 * showTags, the ivCertified visibility rule, bindLikeView and checkShowQualitySingle in that
 * order; the last step may overwrite the drawable and visibility set earlier, so reordering
 * changes which badge wins. The match and like markers depend on both the item and the signed-in
 * user from UserManager.
 */
package com.ralrofen.discover.adapter

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.bumptech.glide.Priority
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.util.userNeedShowVerifyIncomeIcon
import com.ralrofen.common.util.userNeedShowVerifyMIcon
import com.ralrofen.discover.R
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible

open class SearchListNormalProvider(private val isShowCertified: Boolean = false,
                                    private val isShowSchool: Boolean = false) :
    BaseItemProvider<ListUserEntity>() {
    override val itemViewType = 1

    override val layoutId = R.layout.item_certified_list

    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        val photo = item.photoCnt != 0 && item.photos.isNotEmpty()
        // Radius comes from photoRadius, so a subclass override changes the corners without
        // touching convert.
        helper.getView<ImageView>(R.id.ivHeader).load(
            item.avatar, option = "option_corner", radius = photoRadius(),
            cropInfo = item.cropInfo, priority = Priority.HIGH
        )
        helper.setText(R.id.tvUserName, item.username.uppercase())
        helper.getView<TextView>(R.id.tv_region_info).text = UserHelper.getLocation(item)
        helper.getView<TextView>(R.id.tv_user_age).text =
            if (boolean(com.ralrofen.common.R.bool.show_discover_gender)) ", ${UserHelper.getGenderAndAge(item.gender, item.age)}" else ", ${item.age}"
        val tvSchoolName = helper.getView<TextView>(R.id.tvSchoolName)
        if (boolean(com.ralrofen.common.R.bool.is_search_show_school) && isShowSchool) {
            if (!TextUtils.isEmpty(item.school)) {
                tvSchoolName.visible()
                tvSchoolName.text = item.school
            } else {
                tvSchoolName.gone()
            }
        } else {
            tvSchoolName.gone()
        }
        helper.setText(R.id.tvPhoto, "${item.photoCnt}")
        helper.getView<LinearLayout>(R.id.ln_photo_num).visible(item.photoCnt > 1)
        // The relocation tag needs the need_relocate flag and relocationPreference exactly 1L.
        helper.getView<View>(R.id.tvRelocation)
            .visible(boolean(com.ralrofen.common.R.bool.need_relocate) && item.relocationPreference == 1L)
        showTags(helper, item)
        helper.getView<View>(R.id.ivCertified).visible(
            isShowCertified && item.incomeVerified() && boolean(com.ralrofen.common.R.bool.show_certified_millionaire)
        )
        val tvLivingWith = helper.getView<TextView>(R.id.tvLivingWith)
        if (tvLivingWith.boolean(com.ralrofen.common.R.bool.need_living_with)) {
            val livingWithValue = UserHelper.getLivingWithValue(item.disability)
            tvLivingWith.text = livingWithValue
            tvLivingWith.visible(livingWithValue.isNotEmpty())
        } else {
            tvLivingWith.gone()
        }
        val ivLgbt = helper.getView<ImageView>(R.id.ivLgbt)
        if (item.lightLgbtLogo()) {
            ivLgbt.isSelected = true
            ivLgbt.visible()
        } else {
            ivLgbt.gone()
        }

        bindLikeView(helper, item)
        checkShowQualitySingle(helper, item)
    }

    /**
     * Shows the match marker, the likes marker or neither; at least one of the two is hidden on
     * every path.
     */
    private fun bindLikeView(helper: BaseViewHolder, userEntity: ListUserEntity) {
        val matchYou = helper.getView<View>(R.id.matchYou)
        val likesYou = helper.getView<View>(R.id.likesYou)
        if (userEntity.matchedExpired == 0) {
            // An unexpired match shows matchYou and hides likesYou whatever likedMe holds.
            if (userEntity.isMatch()) {
                matchYou.visible()
                likesYou.gone()
            } else {
                if (userEntity.likedMe == 1) {
                    // apply is inline, so this return leaves bindLikeView at once and skips the
                    // hide-both lines; with no signed-in user, or one who is not gold, both
                    // markers are hidden.
                    UserManager.getInstance().getUser()?.apply {
                        if (this.isGold) {
                            matchYou.gone()
                            likesYou.visible()
                            return
                        }
                    }
                }
                matchYou.gone()
                likesYou.gone()
            }
        } else {
            // Any matchedExpired other than 0 hides both markers, even if the user liked you.
            matchYou.gone()
            likesYou.gone()
        }
    }


    /**
     * Avatar corner radius, read from the fillet_radius_browse dimension.
     */
    open fun photoRadius() = dimen(context, R.dimen.fillet_radius_browse)

    private fun showTags(helper: BaseViewHolder, item: ListUserEntity) {
        // Income only counts when the multi-millionaire badge does not apply, so when both apply
        // the second branch is taken; both branches set the same drawable.
        val verifiedIncome = userNeedShowVerifyIncomeIcon(item.incomeVerified(), item.gender)
            && !userNeedShowVerifyMIcon(item.multiMillionaireVerified(), item.gender)
        val verifiedMultiMillionaire = userNeedShowVerifyMIcon(item.multiMillionaireVerified(), item.gender)
        val ivCertified = helper.getView<ImageView>(R.id.ivCertified)
        when {
            verifiedIncome -> {
                ivCertified.setImageResource(com.ralrofen.common.R.drawable.icon_millinaioricon_badge)
            }
            verifiedMultiMillionaire -> {
                ivCertified.setImageResource(com.ralrofen.common.R.drawable.icon_millinaioricon_badge)
            }
        }
        // ivVerify is hidden when the item is not verified; lnTags is always hidden.
        helper.setGone(R.id.ivVerify, !item.isVerified)
        helper.setGone(R.id.lnTags, true)
    }

    private fun checkShowQualitySingle(helper: BaseViewHolder, item: ListUserEntity) {
        val ivCertified = helper.getView<ImageView>(R.id.ivCertified)
        // Runs only when has_quality_single is on and isShowCertified is false; otherwise
        // ivCertified keeps the drawable and visibility set earlier in convert.
        if (boolean(com.ralrofen.common.R.bool.has_quality_single) && !isShowCertified) {
            // An advanced-verified user gets the quality-singles drawable and a visible badge;
            // anyone else has the badge hidden, overriding the earlier visibility rule.
            if (item.isVerifiedAdvanced()) {
                ivCertified.setImageResource(com.ralrofen.common.R.drawable.icon_quality_singles)
                if (!ivCertified.isVisible) {
                    ivCertified.visible()
                }
            } else {
                ivCertified.gone()
            }
        }
    }
}
