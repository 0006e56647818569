/*
 * Fills a search-result user card of view type 1 from a ListUserEntity, mixing item fields with
 * boolean resource flags and the isShowCertified and isShowSchool options. showTags runs before
 * the ivCertified visibility line, so it picks the badge drawable while convert decides whether
 * the badge is shown. Every view whose visibility can change is set shown or hidden on each bind,
 * as holders are reused.
 */
package com.ralrofen.discover.adapter

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Priority
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.util.userNeedShowVerifyIncomeIcon
import com.ralrofen.common.util.userNeedShowVerifyMIcon
import com.ralrofen.discover.R
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible

class SearchListNormalOldProvider(val isShowCertified: Boolean = false, val isShowSchool: Boolean = false) :
    BaseItemProvider<ListUserEntity>() {
    override val itemViewType = 1

    override val layoutId = R.layout.item_certified_list

    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        val ivHeader = helper.getView<ImageView>(R.id.ivHeader)
        ivHeader.load(
            item.avatar, option = "option_corner", radius = dimen(ivHeader, R.dimen.fillet_radius_browse),
            cropInfo = item.cropInfo, priority = Priority.HIGH
        )
        helper.setText(R.id.tvUserName, item.username.uppercase())
        helper.getView<TextView>(R.id.tv_region_info).text = UserHelper.getExtendLocation(item)
        // The age text starts with a comma so it reads after the region text; with
        // show_discover_gender on it comes from UserHelper.getGenderAndAge, otherwise it is just
        // the age, e.g. ", 34".
        helper.getView<TextView>(R.id.tv_user_age).text =
            if (boolean(com.ralrofen.common.R.bool.show_discover_gender)) ", ${UserHelper.getGenderAndAge(item.gender, item.age)}" else ", ${item.age}"

        val tvSchoolName = helper.getView<TextView>(R.id.tvSchoolName)
        // School shows only when the resource flag and isShowSchool are both true and item.school
        // is non-empty; every other case hides it.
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
        // The count row needs at least two photos: photoCnt 1 hides it, 2 shows it.
        helper.getView<LinearLayout>(R.id.ln_photo_num).visible(item.photoCnt > 1)
        showTags(helper, item)
        // All three conditions must hold.
        helper.getView<View>(R.id.ivCertified).visible(
            isShowCertified && item.incomeVerified() && boolean(com.ralrofen.common.R.bool.show_certified_millionaire)
        )

        val tvLivingWith = helper.getView<TextView>(R.id.tvLivingWith)
        // The flag is read through the TextView's own boolean extension; an empty living-with
        // value hides the view even when the flag is on.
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
        helper.getView<View>(R.id.likesYou).visible(
            item.likedMe == 1 && boolean(com.ralrofen.common.R.bool.discover_show_liked_me_tag)
        )
    }

    /**
     * Sets the certified badge drawable and shows or hides the verify, approve-idea and tags
     * views; ivCertified visibility is left to convert.
     */
    private fun showTags(helper: BaseViewHolder, item: ListUserEntity) {
        val userNeedShowVerifyIncomeIcon = userNeedShowVerifyIncomeIcon(item.incomeVerified(), item.gender)
        val userNeedShowVerifyMIcon = userNeedShowVerifyMIcon(item.multiMillionaireVerified(), item.gender)
        val ivCertified = helper.getView<ImageView>(R.id.ivCertified)
        // Both branches set the same drawable; when neither helper returns true, no drawable is
        // set in this call.
        when {
            userNeedShowVerifyIncomeIcon && !userNeedShowVerifyMIcon -> {
                ivCertified.setImageResource(com.ralrofen.common.R.drawable.icon_millinaioricon_badge)
            }
            userNeedShowVerifyMIcon -> {
                ivCertified.setImageResource(com.ralrofen.common.R.drawable.icon_millinaioricon_badge)
            }
        }
        helper.setGone(R.id.ivVerify, !item.isVerified)
        helper.setGone(R.id.ivApproveIdea, !item.isApprovedIdea)
        // lnTags is hidden on every bind.
        helper.setGone(R.id.lnTags, true)
    }
}
