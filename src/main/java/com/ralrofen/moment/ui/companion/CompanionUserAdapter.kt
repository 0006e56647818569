/*
 * Binds one attendee row of a companion activity from a CompanionAttendEntity, all through
 * convert. A row takes one of two shapes. A masked profile shows only a hidden-avatar image and a
 * muted name, with its icon row centered on the avatar. A full profile shows the avatar, online
 * dot, address/age/gender line, membership and verification badges, with its icon row hanging
 * below the avatar's top. Because holders are reused, each branch sets every view and constraint
 * it touches, so no state carries over from a previous row.
 */
package com.ralrofen.moment.ui.companion

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.flexbox.FlexboxLayout
import com.ralrofen.common.data.entity.CompanionAttendEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.util.userNeedShowVerifyIncomeIcon
import com.ralrofen.common.util.userNeedShowVerifyMIcon
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R

class CompanionUserAdapter(private var status: Int, private val isExpired: Boolean) :
    BaseQuickAdapter<CompanionAttendEntity, BaseViewHolder>(R.layout.item_companion_user) {
    override fun convert(holder: BaseViewHolder, bean: CompanionAttendEntity) {
        val flexIcons = holder.getView<FlexboxLayout>(R.id.flex_icons)
        val ivAvatar = holder.getView<ImageView>(R.id.iv_avatar)
        val ivPremiumPlus = holder.getView<TextView>(R.id.ivPremiumPlus)
        val ivGold = holder.getView<TextView>(R.id.ivGold)
        val vOnline = holder.getView<View>(R.id.vOnline)
        val tvInfo = holder.getView<TextView>(R.id.tvInfo)
        val isHostView = holder.getView<TextView>(R.id.is_host)
        val btnDecline = holder.getView<TextView>(R.id.btnDecline)

        val profile = bean.profile
        val hideProfile = bean.isHideProfile
        val tvName = holder.getView<TextView>(R.id.tvName)
        val ivVerifyPhoto = holder.getView<ImageView>(R.id.ivVerifyPhoto)
        val tvVerifyIncome = holder.getView<ImageView>(R.id.tvVerifyIncome)
        tvName.text = StringUtils.deleteSugar(profile.username)
        isHostView.visible(bean.is_host == 1)
        // Decline is offered only for status 0 rows of a non-expired activity whose joinType is
        // not 3; a status 1 row, or any row once isExpired is true, never shows it.
        btnDecline.visible(status == 0 && !isExpired && bean.joinType != 3)

        if (hideProfile) {
            // Hidden profiles load a fixed drawable instead of the avatar URL, with caching off,
            // and fall back to the generic circle on failure.
            ivAvatar.load(
                com.ralrofen.common.R.drawable.hidden_circle,
                "option_circle",
                false,
                placeholder = com.ralrofen.common.R.drawable.svg_man_circle,
                error = com.ralrofen.common.R.drawable.svg_man_circle,
                useCache = false
            )
            ivPremiumPlus.gone()
            ivGold.gone()
            vOnline.gone()
            tvInfo.gone()
            ivVerifyPhoto.gone()
            tvVerifyIncome.gone()
            tvName.setTextColor(tvName.color(com.ralrofen.common.R.color.text_sub_theme))
            // Hidden profiles: center the icon row vertically on the avatar
            val params = flexIcons.layoutParams as ConstraintLayout.LayoutParams
            params.topToTop = R.id.iv_avatar
            params.bottomToBottom = R.id.iv_avatar
            params.topMargin = 0.dp2Px()
            // Reassigning the params is what makes the view pick up the changed constraints.
            flexIcons.layoutParams = params
        } else {
            ivAvatar.load(
                profile.avatar,
                "option_circle",
                false,
                placeholder = com.ralrofen.common.R.drawable.default_avatar,
                error = com.ralrofen.common.R.drawable.default_avatar
            )

            // Made visible first so that a row recycled from the hidden branch or from an offline
            // user can show the dot again; the when below hides it when the user is neither online
            // nor recently online.
            vOnline.visible()
            when {
                profile.isOnline() ->
                    vOnline.background =
                        this@CompanionUserAdapter.context.drawable(com.ralrofen.common.R.drawable.shape_online)
                profile.isOnLineRecently() ->
                    vOnline.background =
                        this@CompanionUserAdapter.context.drawable(com.ralrofen.common.R.drawable.shape_online_recent)
                else -> vOnline.gone()
            }

            tvInfo.visible()
            tvInfo.text = UserHelper.getAddress2Age2Gender(
                bean.location.toDotAddress(),
                profile.age,
                profile.gender
            )
            tvName.setTextColor(tvName.color(com.ralrofen.common.R.color.text_theme))

            // Membership 2 shows the Premium Plus badge, any other positive value such as 1 or 3
            // shows the gold badge, and zero or below shows neither.
            if (profile.member > 0) {
                if (2 == profile.member) {
                    ivPremiumPlus.visible(true)
                    ivGold.gone()
                } else {
                    ivGold.visible(true)
                    ivPremiumPlus.gone()
                }
            } else {
                ivGold.gone()
                ivPremiumPlus.gone()
            }

            ivVerifyPhoto.visible(profile.verified == 1)
            // Both halves must hold: one of the two verification rules must pass for this
            // profile's gender, and either the signed-in user is gold or the profile has
            // displayCertifiedIncomeIcon 1; with no signed-in user the gold check is false.
            val showIncome = (userNeedShowVerifyIncomeIcon(
                profile.incomeVerified(),
                profile.gender
            ) || userNeedShowVerifyMIcon(profile.multiMillionaireVerified(), profile.gender)) && (UserManager.instance.user?.isGold == true || profile.displayCertifiedIncomeIcon == 1)
            tvVerifyIncome.visible(showIncome)
            val params = flexIcons.layoutParams as ConstraintLayout.LayoutParams
            params.topToTop = R.id.iv_avatar
            // The bottom constraint is cleared so the icon row sits 5dp below the avatar's top
            // instead of staying centered as the hidden branch sets it.
            params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            params.topMargin = 5.dp2Px()
            flexIcons.layoutParams = params
        }
    }
}
