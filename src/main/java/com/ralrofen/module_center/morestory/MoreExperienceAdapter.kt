/*
 * Binds each TimeLineEntity into a feed row with avatar, name, an age/gender/location line,
 * expandable text, like and comment counts, and an overflow menu. The full convert builds every
 * view, and the payload convert only updates the like icon and count in place. Taps leave the
 * adapter through the four constructor lambdas: goDetail for row and comment taps, and goBlock,
 * goReport or delete from the bottom dialog. needHidden() switches a row to a masked look: default
 * avatar, grey name, no certification icons, and the name centred on the avatar.
 */
package com.ralrofen.module_center.morestory

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.view.UserCertifiedIconLayout
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import com.ralrofen.moment.likeMoment

/**
 * Each lambda gets the tapped row's entity. goDetail's Boolean is true only when the tap came from
 * the comment icon or count.
 */
class MoreExperienceAdapter(
    private val goBlock: (mEntity: TimeLineEntity) -> Unit,
    private val goReport: (mEntity: TimeLineEntity) -> Unit,
    private val delete: (mEntity: TimeLineEntity) -> Unit,
    private val goDetail: (mEntity: TimeLineEntity, isComment: Boolean) -> Unit
) : BaseQuickAdapter<TimeLineEntity, BaseViewHolder>(R.layout.item_more_experience_list) {

    private var onLikeCallback: (() -> Unit)? = null

    fun setOnVoteCallback() {
        onLikeCallback
    }

    // The first payload carries the new liked state of the item
    override fun convert(holder: BaseViewHolder, item: TimeLineEntity, payloads: List<Any>) {
        super.convert(holder, item, payloads)
        val tvVoteCount = holder.getView<TextView>(R.id.likeCnt)
        val liegAnimView = holder.getView<LikeAnimView>(R.id.iv_like)
        // The payload must be an Int, and 1 means liked. Any other value takes one off the count,
        // so a count of 4 becomes 5 for payload 1 and 3 for payload 0. This path writes the raw
        // number with toString(), not formatter().
        val data = payloads[0] as Int
        item.liked = data
        if (payloads[0] == 1) {
            item.likedCnt = item.likedCnt + 1
        } else {
            item.likedCnt = item.likedCnt - 1
        }
        // Hides the count when it reaches 0 or below.
        tvVoteCount.visible(item.likedCnt > 0)
        tvVoteCount.text = item.likedCnt.toString()
        liegAnimView.isSelected = item.liked == 1
    }

    /**
     * Full bind. Click listeners are set again on every bind, so each one captures the row's
     * current item.
     */
    override fun convert(holder: BaseViewHolder, item: TimeLineEntity) {
        val tvVoteCount = holder.getView<TextView>(R.id.likeCnt)
        val liegAnimView = holder.getView<LikeAnimView>(R.id.iv_like)
        val certifiedIcon = holder.getView<UserCertifiedIconLayout>(R.id.certified_icon)
        // Masked rows show no certification icons, and the others get icons from member, verified
        // and gender.
        if (item.needHidden()) {
            certifiedIcon.gone()
        } else {
            initIcons(item, certifiedIcon)
        }
        liegAnimView.isSelected = item.liked == 1
        tvVoteCount.visible(item.likedCnt > 0)
        tvVoteCount.text = item.likedCnt.formatter()

        // The like tap always runs inside needVerify. The author's own moment calls likeMoment
        // straight away, and anyone else's goes through a second needVerify confirm. The inverse
        // of the current liked flag is passed as the target state. The icon and count are then
        // refreshed from item.liked and item.likedCnt as they stand after the call.
        liegAnimView.click {
            context.needVerify {
                if (item.userId == UserManager.instance.user?.userId) {
                    likeMoment(item, item.liked != 1)
                    liegAnimView.isSelected = item.liked == 1
                    tvVoteCount.visible(item.likedCnt > 0)
                    tvVoteCount.text = item.likedCnt.formatter()
                } else {
                    context.needVerify(
                        confirm = {
                            likeMoment(item, item.liked != 1)
                            liegAnimView.isSelected = item.liked == 1
                            tvVoteCount.visible(item.likedCnt > 0)
                            tvVoteCount.text = item.likedCnt.formatter()
                        }
                    )
                }
            }
        }
        holder.itemView.click { goDetail.invoke(item, false) }
        val tvInfo = holder.getView<TextView>(R.id.tv_info)
        // Location fields of the moment are turned into a LocationEntity so its dot-address text
        // can be added after the age and gender.
        val dotAddress = LocationEntity(
            item.city,
            stateAbbr = item.stateAbbr,
            state = item.state,
            country = item.country,
            countCode = item.countCode
        ).toDotAddress()
        // buildInfo always ends with ", ", so the address follows it directly. For age 25 with
        // gender "Male" the text begins "25, Male, ".
        tvInfo.text = buildInfo(item).plus(dotAddress)

        // Taps on the info line and the username are sent to the avatar's click, so all three open
        // the same profile.
        tvInfo.click {
            holder.getView<ImageView>(R.id.iv_avatar).performClick()
        }
        val ivAvatar = holder.getView<ImageView>(R.id.iv_avatar)
        // Masked rows load the bundled default avatar instead of the author's image URL.
        ivAvatar.load(
            if (item.needHidden()) {
                com.ralrofen.common.R.drawable.default_avatar
            } else {
                item.avatar
            },
            "option_circle",
            isAvatar = true
        )
        ivAvatar.click {
            goProfile(userId = item.userId, from = "")
        }
        val tvUserName = holder.getView<TextView>(R.id.tv_username)
        tvUserName.text = item.username
        if (item.needHidden()) {
            tvUserName.setTextColor(tvUserName.context.color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvUserName.setTextColor(tvUserName.context.color(com.ralrofen.common.R.color.text_theme))
        }
        tvUserName.click {
            holder.getView<ImageView>(R.id.iv_avatar).performClick()
        }
        val tvUserNameParams = (tvUserName.layoutParams as ConstraintLayout.LayoutParams)
        // A hidden user's name is centred on the avatar by constraining top and bottom. Otherwise
        // only the top is pinned, and the bottom constraint is unset.
        if (item.needHidden()) {
            tvUserNameParams.topToTop = R.id.iv_avatar
            tvUserNameParams.bottomToBottom = R.id.iv_avatar
        } else {
            tvUserNameParams.topToTop = R.id.iv_avatar
            tvUserNameParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
        }
        // The params are set back on the view so the constraint change takes effect. Changing the
        // object alone would not trigger a new layout.
        tvUserName.layoutParams = tvUserNameParams

        holder.getView<ExpandableTextView>(R.id.tv_content)
            .setOriginalText(StringUtils.deleteSugar(item.timelineDes))
        holder.getView<ImageView>(R.id.ic_more).click {
            showBottomDialog(item)
        }
        val icComment = holder.getView<ImageView>(R.id.ic_comment)
        val tvCommentCount = holder.getView<TextView>(R.id.tv_comment_count)
        // A count of zero leaves the label empty rather than showing "0".
        if (item.commentsCount > 0) {
            tvCommentCount.text = item.commentsCount.toString()
        } else {
            tvCommentCount.text = ""
        }
        // The 15f base size is divided by the user's font scale when that scale is above 1. For
        // example, a scale of 1.5 gives 10f. At 1.0 or below, both labels stay at 15f.
        if (UserManager.instance.userSetFontScale > 1.0f) {
            tvVoteCount.textSize =
                15f / UserManager.instance.userSetFontScale
            tvCommentCount.textSize =
                15f / UserManager.instance.userSetFontScale
        } else {
            tvVoteCount.textSize = 15.0f
            tvCommentCount.textSize = 15.0f
        }
        // The comment icon and its count share one handler that opens the detail with isComment =
        // true.
        listOf(icComment, tvCommentCount).clicks {
            goDetail.invoke(item, true)
        }
    }

    /**
     * A viewer who is not the author sees block and report options, and the author sees only
     * delete. Both cases get a cancel button.
     */
    private fun showBottomDialog(item: TimeLineEntity) {
        MoreDialog.Builder(context)
            .apply {
                if (item.userId != UserManager.instance.user?.userId) {
                    addBlockItem {
                        goBlock.invoke(item)
                    }
                    addReportItem {
                        goReport.invoke(item)
                    }
                } else {
                    addDeleteItem {
                        delete.invoke(item)
                    }
                }
            }
            .cancelButton()
            .build().show()
    }

    /**
     * The gender label comes from TypeConfig's gender table keyed by item.gender. If no label is
     * found, only the age is written. For age 30 the result is "30, ".
     */
    private fun buildInfo(item: TimeLineEntity): String {
        val info = StringBuilder()
        val gender = TypeConfig.instance.typeGender.getValueByKey(item.gender, true)
        info.append(item.age).let {
            if (gender.isNotEmpty()) {
                info.append(", ").append(gender).append(", ")
            } else {
                info.append(", ")
            }
        }

        return info.toString()
    }

    /**
     * Copies the three fields the icon layout uses into a new UserEntity, so setUser gets a user
     * object rather than the timeline entity.
     */
    private fun initIcons(user: TimeLineEntity, iconLayout: UserCertifiedIconLayout) {
        iconLayout.setUser(UserEntity().apply {
            member = user.member
            verified = user.verified
            gender = user.gender
        })
    }

    private fun previewPhoto(
        index: Int,
        user: UserEntity,
        attachments: List<AttachmentEntity>
    ) {
        // Only the URLs of the attachments are passed on. The photo list and the user are sent to
        // the browser route as JSON strings.
        val photos = attachments.map { PhotoEntity(url = it.url) }
        go("/common/photoBrowser") {
            withString(
                "photos",
                JsonUtil.toJson(photos),
            )
            // Clamps a negative index to 0, so -1 opens the first photo.
            withInt("index", if (index < 0) 0 else index)
            withString("user_entity", JsonUtil.toJson(user))
            withBoolean("is_preview", true)
        }
    }
}
