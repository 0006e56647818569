/*
 * Binds one "likes me" row in a multi-type list built from item providers, and decides for each
 * row whether the viewer sees the liker's full profile, a masked and blurred teaser, or a
 * hidden-profile placeholder. The full convert reads the signed-in user's gold status, their coin
 * ability and the current special offer. From these it derives realHideProfile, then picks
 * bindProfile or bindHidden, and bindProfile hands the field-by-field work to bindProfileState.
 * The payload convert only touches the new tip, so a partial refresh does not redo the whole row.
 * Like, chat and more clicks are forwarded to the constructor callbacks, and subclasses can
 * override noGoldHideInfo to change what non-gold viewers see.
 */
package com.ralrofen.contact.ui.like.adapter

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.getMultiData
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.SpecialOfferManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.UserHelper
import com.ralrofen.contact.R
import com.ralrofen.libs.extend.Otherwise
import com.ralrofen.libs.extend.WithData
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.widget.ThemeImageView

/**
 * likeUser and toChat receive the bound item, while moreBtnClick receives the item's adapter
 * position. itemViewType and layoutId identify this provider to its multi-type adapter, so each
 * provider in the same adapter needs its own itemViewType.
 */
open class ContactLikeMeAdapter(
    val likeUser: (user: ListUserEntity) -> Unit,
    val toChat: (user: ListUserEntity) -> Unit,
    private val moreBtnClick: ((position: Int) -> Unit)? = null,
    override val itemViewType: Int = 1,
    override val layoutId: Int = R.layout.item_contacts_likes_me,
) :
    BaseItemProvider<ListUserEntity>() {
    override fun convert(helper: BaseViewHolder, item: ListUserEntity, payloads: List<Any>) {
        super.convert(helper, item, payloads)
        val tvNewTip = helper.getView<TextView>(R.id.tv_new_tip)
        // A payload whose first element is 0 means only the new tip should be hidden; any other
        // payload leaves the row untouched here.
        if (payloads.isNotEmpty() && payloads[0] == 0) {
            tvNewTip.gone()
        }
    }

    /**
     * Full bind: every visibility below is set explicitly on each call because rows are recycled
     * and a previous item's state would otherwise stay on screen.
     */
    override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
        val tvUserName = helper.getView<TextView>(R.id.tv_user_name)
        val tvUserAge = helper.getView<TextView>(R.id.tv_user_age)
        val ivAvatar = helper.getView<ImageView>(R.id.iv_avatar)
        val maskOne = helper.getView<View>(R.id.mask_one)
        val maskTwo = helper.getView<View>(R.id.mask_two)
        val tvRegion = helper.getView<TextView>(R.id.tv_region)
        val tvStd = helper.getView<TextView>(R.id.tv_std)
        val ibMessage = helper.getView<ImageButton>(R.id.ib_message)
        val ibLike = helper.getView<ImageButton>(R.id.ib_like)
        val ivPhotoVerify = helper.getView<ImageView>(R.id.iv_photo_verify)
        val tagPremium = helper.getView<TextView>(R.id.tag_premium)
        val tvNewTip = helper.getView<TextView>(R.id.tv_new_tip)
        val ivMatch = helper.getView<LinearLayout>(R.id.iv_match)
        val profileIvLike = helper.getView<ImageView>(R.id.profile_iv_like)
        val profileTvLike = helper.getView<TextView>(R.id.profile_tv_like)

        val tvOnline = helper.getView<TextView>(R.id.tv_online)
        val tvIncomeVerify = helper.getView<TextView>(R.id.tv_income_verify)
        val tvVerifyMultimillionaire = helper.getView<TextView>(R.id.tvVerifyMultimillionaire)
        val iconLyt = helper.getView<View>(R.id.icon_lyt)
        val constraint = helper.getView<ConstraintLayout>(R.id.constraint)
        val ivLock = helper.getView<ImageView>(R.id.ivLock)
        val tvPhotoLyt = helper.getView<View>(R.id.tv_photo_lyt)
        val tvPhotoNum = helper.getView<TextView>(R.id.tv_photo_num)
        helper.getView<View>(R.id.top_layer)
        val ivApproveIdea = helper.getView<ThemeImageView>(R.id.ivApproveIdea)
        val unMatchTv = helper.getView<ImageView>(R.id.unMatchTv)
        val tvGold = helper.getView<TextView>(R.id.tvGold)

        // hideProfile is the liker's own hide flag, while blockedMe means the liker blocked the
        // viewer; either one replaces the avatar with the default drawable.
        val hideProfile = item.isHideProfile

        val blockedMe = item.isBlockedMe()

        // With no signed-in user both flags fall back to false, so the viewer is treated as
        // non-gold without coins.
        val isGold = UserManager.getInstance().user?.isGold ?: false
        val canUseCoins = UserManager.getInstance().user?.isCanUseCoins() ?: false
        val specialOfferValue = SpecialOfferManager.getInstance().specialOffLiveData.value
        val isSpecialOffer = specialOfferValue?.specialOffer ?: false

        // Worked cases for a non-gold viewer with noGoldHideInfo() true: no coins and no offer
        // gives true; coins allowed and usedCoin 1 gives false; usedCoin 0 gives true whatever the
        // coins or offer. Gold viewers keep false.
        var realHideProfile = false
        if (!isGold) {
            realHideProfile = if (!noGoldHideInfo()) {
                //全部正常显示
                false
            } else if ((!canUseCoins && !isSpecialOffer) || item.usedCoin == 0) {
                true
            } else {
                false
            }
        }

        // The liker's gold badge is only updated for gold viewers, and is suppressed when the
        // liker hides their profile.
        if (isGold) {
            tvGold.visible(item.isGold && !hideProfile)
        }

        // The new tip is hidden on blurred rows so a locked row gives nothing away.
        tvNewTip.visible(item.isNew() && !realHideProfile)

        if (UserManager.getInstance().user != null) {
            // WithData carries the substitute drawable for hidden or blocked likers; Otherwise
            // falls through to the liker's own avatar URL.
            val avatar = when (val ret = when {
                (hideProfile || blockedMe) -> WithData(com.ralrofen.common.R.drawable.default_avatar)
                else -> Otherwise
            }) {
                is Otherwise -> item.avatar
                is WithData -> ret.data
            }
            // The avatar is blurred exactly when realHideProfile is true, and cropInfo is passed
            // along with a 10 dp corner radius.
            ivAvatar.load(
                url = avatar,
                option = "option_corner",
                isBlur = realHideProfile,
                radius = 10.dp2Px(),
                cropInfo = item.cropInfo
            )
        }

        // Local helper that captures this row's views so the decision tree below can call it from
        // three branches.
        fun bindProfile() {
            bindProfileState(
                tvUserName,
                tvUserAge,
                maskOne,
                maskTwo,
                ibLike,
                ibMessage,
                tvRegion,
                unMatchTv,
                ivLock,
                tvStd,
                blockedMe,
                item,
                ivPhotoVerify,
                ivApproveIdea,
                ivMatch,
                tagPremium,
                tvIncomeVerify,
                tvVerifyMultimillionaire,
                tvPhotoLyt,
                tvOnline,
                hideProfile,
                profileTvLike,
                tvPhotoNum,
                realHideProfile
            )
        }

        // Teaser layout: both masks cover the name and region, actions and badges are hidden, but
        // the photo count stays visible when photoCnt is at least 1.
        fun bindHidden() {
            tvUserName.text = null
            tvUserName.invisible()
            tvUserAge.gone()
            maskOne.visible()
            ivMatch.gone()
            tvRegion.gone()
            tvStd.gone()
            ibLike.gone()
            ibMessage.gone()
            maskTwo.visible()
            tvGold.gone()

            tagPremium.gone()
            ivPhotoVerify.gone()
            ivApproveIdea.gone()
            tvIncomeVerify.gone()
            unMatchTv.gone()
            tvVerifyMultimillionaire.gone()
            tvOnline.gone()
            tvPhotoLyt.visible(item.photoCnt >= 1)
            tvPhotoNum.text = "${item.photoCnt}"
        }

        // Same branching as realHideProfile. Example: non-gold viewer with coins allowed gets the
        // full profile for usedCoin 1, and a hidden row with a lock for usedCoin 0.
        if (!isGold) {
            if (noGoldHideInfo()) {
                if (canUseCoins || isSpecialOffer) {
                    if (item.usedCoin == 1) {
                        bindProfile()
                    } else {
                        bindHidden()
                        if (isSpecialOffer) {
                            // Under a special offer the lock only appears when the offer can be
                            // bought or still holds a positive coin count.
                            if ((specialOfferValue?.canBuy == true) || (specialOfferValue?.coins
                                    ?: 0) > 0
                            ) {
                                ivLock.visible()
                            } else {
                                ivLock.gone()
                            }
                        } else {
                            ivLock.visible()
                        }
                    }
                } else {
                    // With neither coins nor an offer there is no way to unlock, so the row is
                    // hidden and no lock is shown.
                    bindHidden()
                    ivLock.gone()
                }
            } else {
                bindProfile()
            }
        } else {
            bindProfile()
        }

        // This must run after the bind branches, because it reads the badge visibilities they just
        // set; the container collapses when all three badges are hidden.
        if (tagPremium.isVisible || tvVerifyMultimillionaire.isVisible || tvIncomeVerify.isVisible) {
            iconLyt.visible()
        } else {
            iconLyt.gone()
        }

        // Listeners are reassigned on every bind so they always capture the item currently shown
        // in this recycled row.
        ibLike.click {
            likeUser(item)
        }
        ibMessage.click {
            toChat(item)
        }

        unMatchTv.click {
            // When the provider has no adapter, position 0 is passed instead.
            moreBtnClick?.invoke(getAdapter()?.getItemPosition(item) ?: 0)
        }

        // The name colour follows the liker's own hide flag, not realHideProfile, so a blurred but
        // unhidden row keeps a white name.
        if (item.isHideProfile) {
            tvUserName.setTextColor(tvUserName.context.color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvUserName.setTextColor(tvUserName.context.color(com.ralrofen.common.R.color.white))
        }
    }

    /**
     * Fills the visible-profile layout. maskName and maskRegion are the two masks that bindHidden
     * shows, and blockedMe is checked before hideProfile.
     */
    private fun bindProfileState(
        tvUserName: TextView,
        tvUserAge: TextView,
        maskName: View,
        maskRegion: View,
        ibLike: ImageButton,
        ibMessage: ImageButton,
        tvRegion: TextView,
        unMatchTv: ImageView,
        ivLock: ImageView,
        tvStd: TextView,
        blockedMe: Boolean,
        item: ListUserEntity,
        ivPhotoVerify: ImageView,
        ivApproveIdea: ThemeImageView,
        ivMatch: LinearLayout,
        tagPremium: TextView,
        ivIncomeVerify: TextView,
        tvVerifyMultimillionaire: TextView,
        photoLayout: View,
        tvOnline: TextView,
        hideProfile: Boolean,
        profileTvLike: TextView,
        tvPhotoNum: TextView,
        realHideProfile: Boolean
    ) {
        // Undoes anything bindHidden may have left on a recycled row before the per-case changes
        // below; the lock and tvStd start hidden.
        tvUserName.visible()
        tvUserAge.visible()
        maskName.gone()
        maskRegion.gone()
        ibLike.visible()
        ibMessage.visible()
        tvRegion.visible()

        unMatchTv.visible()
        ivLock.gone()
        tvStd.gone()

        when {
            // A liker who blocked the viewer shows only the name with a hidden-profile region
            // text, and loses the actions and badges.
            blockedMe -> {
                tvUserName.text = item.username
                tvRegion.text = string(com.ralrofen.common.R.string.hidden_profile)
                tvUserAge.gone()
                ivPhotoVerify.gone()
                ivApproveIdea.gone()
                ivMatch.gone()
                tagPremium.gone()
                ivIncomeVerify.gone()
                tvVerifyMultimillionaire.gone()
                ibLike.gone()
                ibMessage.gone()
                photoLayout.gone()
                tvOnline.gone()
            }

            // This case runs only when the liker is not blocking; it produces the same reduced
            // layout as the blocked case.
            hideProfile -> {
                tvUserName.text = item.username
                tvRegion.text = string(com.ralrofen.common.R.string.hidden_profile)
                tvUserAge.gone()
                ivPhotoVerify.gone()
                ivApproveIdea.gone()
                ivMatch.gone()
                tagPremium.gone()
                ivIncomeVerify.gone()
                tvVerifyMultimillionaire.gone()
                ibLike.gone()
                ibMessage.gone()
                photoLayout.gone()
                tvOnline.gone()
            }

            else -> {
                // The match indicator needs both liked and likedMe equal to 1, and its text
                // switches to the expired variant when matchedExpired() is true.
                ivMatch.visible(item.liked == 1 && item.likedMe == 1)
                if (item.matchedExpired()) {
                    profileTvLike.text = string(com.ralrofen.common.R.string._match_you_expired)
                } else {
                    profileTvLike.text = string(com.ralrofen.common.R.string._match_you)
                }
                tvUserAge.visible()
                tvUserName.text = item.username
                // Yields ", 25" for age 25, with the gender string appended directly after the age
                // when the show_discover_gender flag is set.
                tvUserAge.text =
                    if (boolean(com.ralrofen.common.R.bool.show_discover_gender)) ", ${item.age}${
                        UserHelper.getGenderStr(
                            item.gender
                        )
                    }" else ", ${item.age}"
                tvRegion.text = item.location.toDotAddress()
                // The disability abbreviation is only bound when the need_living_with flag is set;
                // otherwise tvStd keeps the gone state set at the top.
                if (boolean(com.ralrofen.common.R.bool.need_living_with)) {
                    val stdStr =
                        TypeConfig.getInstance().typeDisabilityAbbr.getValueListByKey(item.disability)
                            .getMultiData()
                    tvStd.text = stdStr
                    tvStd.visible(stdStr.isNotEmpty())
                }

                photoLayout.visible(item.photoCnt >= 1)
                tvPhotoNum.text = "${item.photoCnt}"

                tvOnline.gone()
                if ((!item.isOnline() || realHideProfile) && (!item.isOnLineRecently() || realHideProfile)) {
                    tvOnline.gone()
                }

                // The verification badge needs a verified liker and is withheld on blurred rows.
                ivPhotoVerify.visible(item.isVerified && !realHideProfile)
                ivApproveIdea.gone()
            }
        }
    }

    /**
     * Returns true by default, so non-gold viewers get coin-gated or hidden rows; a subclass
     * returning false shows full profiles to every viewer.
     */
    open fun noGoldHideInfo() = true
}
