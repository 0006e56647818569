package com.ralrofen.module_center

import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.DynamicDrawableSpan
import android.text.style.LeadingMarginSpan
import android.text.style.TextAppearanceSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AppCenterEntity
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.VerticalCenterSpan
import com.ralrofen.common.view.BadgeView
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.firstLetterUppercase
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.willy.ratingbar.ScaleRatingBar
import java.math.BigDecimal

class AppCenterAdapter constructor(
    private val add: (AppCenterEntity) -> Unit,
    private val goToRateAppCenterPage: (Int) -> Unit,
    private val goToReviewListPage: (Int) -> Unit,
    private val trackClickEvent: (Int) -> Unit,
    private val isSearch: Boolean = false,
) :
    BaseQuickAdapter<AppCenterEntity, BaseViewHolder>(R.layout.item_app_center_list) {

    override fun convert(holder: BaseViewHolder, item: AppCenterEntity) {
        val tvTitle: TextView = holder.getView(R.id.appTitle)
        val tvContent: TextView = holder.getView(R.id.appAction)
        val tvAdd: TextView = holder.getView(R.id.add)
        holder.getView<TextView>(R.id.appContent).text = item.content
        holder.getView<ImageView>(R.id.appIcon).setImageResource(item.icon)
        if (item.id == 43 || item.id == 44) {
            if (boolean(com.ralrofen.common.R.bool.moment_need_video_tab)) {
                tvTitle.text = string(com.ralrofen.common.R.string.app_center_moment_videos_title)
            } else {
                tvTitle.text = string(com.ralrofen.common.R.string.app_center_moment_title)
            }
        } else {
            tvTitle.text = item.title
        }
        // When isNewTip is set, the title is rebuilt from item.title, replacing the resource title
        // chosen above for ids 43 and 44.
        if (item.isNewTip) {
            val spannableString = SpannableStringBuilder(
                item.title + string(com.ralrofen.common.R.string.label_new).firstLetterUppercase()
            )
            // Styling spans cover only the appended label. For title "Chat" plus "New", they run
            // from 4 to 7, so the title text keeps its own style.
            val start = item.title.length
            val end = spannableString.length
            spannableString.setSpan(
                LeadingMarginSpan.Standard(5.dp2Px()),
                start, end, SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                VerticalCenterSpan(8.dp2Px(), 0.5f),
                start,
                end,
                SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                TextAppearanceSpan(
                    BaseApplication.gContext,
                    com.ralrofen.common.R.style.badge_text_style
                ), start, end, SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tvTitle.text = spannableString
        } else {
            // Reused holders may carry text from an earlier bind. Only DynamicDrawableSpan
            // instances are removed, and only when the text is a SpannableString.
            val text = tvTitle.text
            if (text is SpannableString) {
                for (span in text.getSpans(0, text.length, DynamicDrawableSpan::class.java)) {
                    text.removeSpan(span)
                }
            }
        }
        // Apps already in myAppList lose the add button and get no left margin. Both cases set the
        // margin, because holders are reused.
        val leftMargin: Int = if (AppCenterManager.getInstance().myAppList.any { it.id == item.id }) {
            tvAdd.gone()
            0
        } else {
            tvAdd.visible()
            32.dp2Px()
        }
        // Layout params are assigned back so the new margin takes effect.
        tvContent.layoutParams =
            (tvContent.layoutParams as ConstraintLayout.LayoutParams).apply {
                this.leftMargin = leftMargin
            }
        tvAdd.click {
            add.invoke(item)
        }
        //未开通vip的用户会看到名字旁边有个金色图标
        val userGoldTag: View = holder.getView(R.id.tvUpgrade)
        val user = UserManager.getInstance().user
        val showVipTag = item.needGoldIcon && user != null && !user.isGold()
        userGoldTag.visible(showVipTag)

        // Id 32 also needs the expiry over a week old, and this overrides the visibility set just
        // above. A missing user or expiry falls back to 0L.
        if (item.id == 32) {
            //会员过期已超过一周才显示图标
            val showVipTag = item.needGoldIcon && user != null && !user.isGold()
                    && DateUtils.isTimestampWeekOld(
                UserManager.getInstance().user?.expiredDate ?: 0L
            )
            userGoldTag.visible(showVipTag)
        } else {
            val showVipTag = item.needGoldIcon && user != null && !user.isGold()
            userGoldTag.visible(showVipTag)
        }

        // Every click is tracked, but ids with no entry in appCenterActions run no action.
        holder.itemView.click {
            trackClickEvent(item.id)
            AppCenterManager.appCenterActions[item.id]?.invoke(item.title)
        }

        //漂流瓶草稿箱展示未读气泡
        val tvNewTip: BadgeView = holder.getView(R.id.newTips)
        if (boolean(com.ralrofen.common.R.bool.has_bottle_draft)) {
            if (item.id == 31) {
                // The badge count defaults to 0 when the LiveData or its value is null, which
                // hides the badge.
                val badgeCount = BadgeManager.getInstance().badgeLiveData?.value?.newDriftCount ?: 0
                // contains compares by equality, so only items not in myAppList show the draft
                // badge.
                if (badgeCount > 0 && AppCenterManager.getInstance().myAppList.contains(item).not()) {
                    tvNewTip.visible()
                    tvNewTip.setBadgeNum(badgeCount)
                } else {
                    tvNewTip.gone()
                }
            } else {
                tvNewTip.gone()
            }
        } else {
            tvNewTip.gone()
        }

        val avgScore: TextView = holder.getView(R.id.tvRate)
        val simpleRatingBar: ScaleRatingBar = holder.getView(R.id.simpleRatingBar)
        val reviewCount: TextView = holder.getView(R.id.tvCommentCount)
        val tvWriteComment: TextView = holder.getView(R.id.tvWriteComment)
        if (boolean(com.ralrofen.common.R.bool.app_center_has_review)) {
            if (item.reviewCnt > 0) {
                // The score is rounded half-up to one decimal, so 4.25 shows "4.3" and 4.0 shows
                // "4.0".
                avgScore.text = BigDecimal.valueOf(item.avgScore).setScale(1, BigDecimal.ROUND_HALF_UP).toDouble().toString()
                simpleRatingBar.rating = item.avgScore.toFloat()
                // The singular "comment" is used only for exactly one review.
                if (item.reviewCnt > 1) {
                    reviewCount.text = item.reviewCnt.toString() + " comments"
                } else {
                    reviewCount.text = item.reviewCnt.toString() + " comment"
                }

                avgScore.visible()
                simpleRatingBar.visible()
                reviewCount.visible()
                tvWriteComment.gone()
            } else {
                //跳转用户评论界面
                avgScore.gone()
                simpleRatingBar.gone()
                reviewCount.gone()
                tvWriteComment.visible()
            }
        } else {
            //不跳转评论列表/用户评论界面
            avgScore.gone()
            simpleRatingBar.gone()
            reviewCount.gone()
            tvWriteComment.gone()
        }
        tvWriteComment.click {
            //跳转用户评论界面
            goToRateAppCenterPage(item.id)
        }
        reviewCount.click {
            //跳转评论列表界面
            goToReviewListPage(item.id)
        }
        holder.getView<View>(R.id.clickRateView).click {
            //扩大点击区域
            goToReviewListPage(item.id)
        }
    }

}
