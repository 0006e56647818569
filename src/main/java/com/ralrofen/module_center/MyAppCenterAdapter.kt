/*
 * Shows the user's app-center entries from AppCenterManager.instance.myAppList as cards in a
 * RecyclerView. Each bind maps the adapter position back onto that list, then sets the card width,
 * title, description, icon, premium tag, drift badge and rating section. Taps go to the action
 * registered for the entry id in AppCenterManager.appCenterActions, or to one of the two
 * constructor callbacks. Both callbacks receive the entry id. The adapter keeps no copy of the
 * list, so it reads the manager's current list on every count and bind.
 */
package com.ralrofen.module_center

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.view.BadgeView
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper
import com.willy.ratingbar.ScaleRatingBar
import java.math.BigDecimal

class MyAppCenterAdapter(
    private val context: Context,
    private val goToRateAppCenterPage: (Int) -> Unit,
    private val goToReviewListPage: (Int) -> Unit,
) :
    RecyclerView.Adapter<MyAppCenterAdapter.MyAppViewHolder>() {
    private var isShowAll = false

    fun setIsShowAll(isShowAll: Boolean) {
        this.isShowAll = isShowAll
    }

    inner class MyAppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById(R.id.appTitle)
        var appDesc: TextView = itemView.findViewById(R.id.appDesc)
        var ivIcon: ImageView = itemView.findViewById(R.id.appIcon)
        var tvPlay: TextView = itemView.findViewById(R.id.tv_play)
        var numNewTips: BadgeView = itemView.findViewById(R.id.newTips)
        var tvPremium: TextView = itemView.findViewById(R.id.tvUpgrade)

        val tvRate: TextView = itemView.findViewById(R.id.tvRate)
        val simpleRatingBar: ScaleRatingBar = itemView.findViewById(R.id.simpleRatingBar)
        val tvCommentCount: TextView = itemView.findViewById(R.id.tvCommentCount)
        val tvWriteComment: TextView = itemView.findViewById(R.id.tvWriteComment)
        val clickRateView: View = itemView.findViewById(R.id.clickRateView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyAppViewHolder {
        return MyAppViewHolder(
            UIHelper.inflate(
                context,
                R.layout.item_my_app_center_list,
                parent,
                false
            )!!
        )
    }

    // With more than one app the list reports a large count so it scrolls in a loop;
    // positions wrap around the real list in onBindViewHolder.
    override fun getItemCount(): Int {
        return when {
            AppCenterManager.instance.myAppList.isEmpty() -> {
                0
            }
            AppCenterManager.instance.myAppList.size == 1 -> {
                1
            }
            else -> 1000
        }
    }

    override fun onBindViewHolder(holder: MyAppViewHolder, position: Int) {
        // A lone entry gets the screen width minus 16dp. With several entries each card is the
        // screen width minus 64dp. The width is written only when it differs from the current
        // value.
        if (AppCenterManager.instance.myAppList.size == 1) {
            if (holder.itemView.layoutParams.width != (ScreenUtil.getScreenWidth() - 16.dp2Px())) {
                holder.itemView.layoutParams.width = ScreenUtil.getScreenWidth() - 16.dp2Px()
            }
        } else {
            if (holder.itemView.layoutParams.width != (ScreenUtil.getScreenWidth() - 64.dp2Px())) {
                holder.itemView.layoutParams.width = ScreenUtil.getScreenWidth() - 64.dp2Px()
            }
        }

        // The position wraps onto the real list. For example, with 3 apps, position 7 reads index
        // 7 % 3 = 1.
        val entity =
            AppCenterManager.instance.myAppList[position % AppCenterManager.instance.myAppList.size]
        // Entries 43 and 44 take their title from a string resource chosen by a boolean resource,
        // not from entity.title. Their click action below still receives entity.title.
        if (entity.id == 43 || entity.id == 44) {
            if (boolean__4(com.ralrofen.common.R.bool.moment_need_video_tab)) {
                holder.title.text = string(com.ralrofen.common.R.string.app_center_moment_videos_title)
            } else {
                holder.title.text = string(com.ralrofen.common.R.string.app_center_moment_title)
            }
        } else {
            holder.title.text = entity.title
        }
        // An empty content string hides the description line.
        holder.appDesc.visible(entity.content.isNotEmpty())
        holder.appDesc.text = entity.content
        holder.ivIcon.setImageResource(entity.icon)

        // If no action is registered for this id, the safe call makes the tap do nothing.
        holder.itemView.click {
            (AppCenterManager.appCenterActions[entity.id])?.invoke(entity.title)
        }
        // The premium tag needs both needGoldIcon and a logged-in user who is not gold. A null
        // user gives false, so the tag stays hidden.
        holder.tvPremium.visible(entity.run {
            needGoldIcon && UserManager.instance.user?.let { !it.isGold } ?: false
        })

        // Every branch sets the badge's visibility, so a recycled holder never keeps a badge from
        // an earlier entry. Only entry 31 can show the badge, and only when this resource flag is
        // on.
        if (boolean__4(com.ralrofen.common.R.bool.has_bottle_draft)) {
            if (entity.id == 31) {
                val numNewTips = holder.numNewTips
                // Reads the badge LiveData's current value once, with no observation. A missing
                // value counts as 0, which hides the badge.
                val newDriftCount = BadgeManager.instance.badgeLiveData.value?.newDriftCount ?: 0
                if (newDriftCount > 0) {
                    numNewTips.visible()
                    numNewTips.setBadgeNum(newDriftCount)
                } else {
                    numNewTips.gone()
                }
            } else {
                holder.numNewTips.gone()
            }
        } else {
            holder.numNewTips.gone()
        }

        if (boolean__4(com.ralrofen.common.R.bool.app_center_has_review)) {
            if (entity.reviewCnt > 0) {
                // setScale(1, 4) rounds half-up to one decimal place. For example, 4.25 becomes
                // 4.3 and 3.14 becomes 3.1. The bar and the label both show that rounded score.
                val reviewScore = BigDecimal.valueOf(entity.avgScore).setScale(1, 4).toDouble()
                holder.simpleRatingBar.rating = reviewScore.toFloat()
                holder.tvRate.text = "$reviewScore"
                // A count of exactly one takes the singular word.
                if (entity.reviewCnt > 1) {
                    holder.tvCommentCount.text = "${entity.reviewCnt}" + " comments"
                } else {
                    holder.tvCommentCount.text = "${entity.reviewCnt}" + " comment"
                }
                holder.tvRate.visible()
                holder.simpleRatingBar.visible()
                holder.tvCommentCount.visible()
                holder.tvWriteComment.gone()
            } else {
                holder.tvRate.gone()
                holder.simpleRatingBar.gone()
                holder.tvCommentCount.gone()
                holder.tvWriteComment.visible()
            }
        } else {
            // With the review feature off, all four review views are hidden.
            holder.tvRate.gone()
            holder.simpleRatingBar.gone()
            holder.tvCommentCount.gone()
            holder.tvWriteComment.gone()
        }

        // These listeners are set on every bind, whatever the views' visibility. Each bind
        // captures the current entry's id. The rating area and the comment count both open the
        // review list, while the write link opens the rating page.
        holder.clickRateView.click {
            goToReviewListPage(entity.id)
        }
        holder.tvCommentCount.click {
            goToReviewListPage(entity.id)
        }
        holder.tvWriteComment.click {
            goToRateAppCenterPage(entity.id)
        }
    }
}
