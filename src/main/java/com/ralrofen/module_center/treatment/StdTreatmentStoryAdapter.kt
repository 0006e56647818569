/*
 * Binds each treatment story entity into a list row with an author header, a title, like and
 * comment counts, and a stack of content sections that is rebuilt on every bind. Anonymous stories
 * ("1") and hidden profiles get a placeholder avatar, a grey header and no info line. Block and
 * report actions come in through the constructor and run from the bottom dialog. Vote and detail
 * callbacks are set later through setters and stay null until then, so those clicks do nothing
 * before setup. Each callback receives the item's position, looked up with getItemPosition when
 * the click happens rather than when the row is bound.
 */
package com.ralrofen.module_center.treatment

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.StdTreatmentSortManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.StdTreatmentStoryEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.view.CustomTreatmentStoryItemView
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.module_center.R
import java.util.Locale
import com.ralrofen.common.R as CommonR

class StdTreatmentStoryAdapter(
    private val goBlock: (StdTreatmentStoryEntity) -> Unit,
    private val goReport: (StdTreatmentStoryEntity) -> Unit,
) :
    BaseQuickAdapter<StdTreatmentStoryEntity, BaseViewHolder>(R.layout.item_std_treatment_story) {

    /**
     * Set by setOnVoteClick and called with the clicked item's adapter position, but only after
     * needVerify lets the action through.
     */
    private var onVoteClick: ((Int) -> Unit)? = null
    private var onCommentClick: ((Int) -> Unit)? = null
    /**
     * The Boolean is true when the comment icon opens the detail, and false when the title or
     * content area opens it.
     */
    private var goDetail: ((Int, Boolean) -> Unit)? = null

    override fun convert(holder: BaseViewHolder, item: StdTreatmentStoryEntity) =
        with(holder) {
            val ivUserAvatar: ImageView = getView(R.id.ivUserAvatar)
            val tvUserName: TextView = getView(R.id.tvUserName)
            val tvUserInfo: TextView = getView(R.id.tvUserInfo)
            val tvStoryTitle: TextView = getView(R.id.tvStoryTitle)
            val llStoryContent: LinearLayout = getView(R.id.llStoryContent)
            //    FontScale
            val tvLikeCount = getView<TextView>(R.id.tv_like_count)
            val tvCommentCount = getView<TextView>(R.id.tv_comment_count)
            // Above scale 1, the 15f base is divided by the user's font scale, so scale 1.5 gives
            // 10f. At scale 1 or below, the text stays at 15f.
            if (UserManager.getInstance().getUserSetFontScale() > 1) {
                tvLikeCount.textSize = 15f / UserManager.getInstance().getUserSetFontScale()
                tvCommentCount.textSize = 15f / UserManager.getInstance().getUserSetFontScale()
            } else {
                tvLikeCount.textSize = 15f
                tvCommentCount.textSize = 15f
            }
            val ivLike = getView<LikeAnimView>(R.id.iv_like)
            val ivComment = getView<ImageView>(R.id.iv_comment)
            val ibMore = getView<ImageView>(R.id.ib_more)

            //    头像
            ivUserAvatar.load(
                if (item.anonymous == "1") CommonR.drawable.icon_anonymous_head else if (item.profile.needHidden()) CommonR.drawable.hidden_circle else item.profile.avatar,
                "option_circle",
                false,
                CommonR.drawable.svg_man_circle,
                CommonR.drawable.svg_man_circle,
            )
            //    用户名
            tvUserName.text =
                if (item.anonymous == "1") "Anonymous" else item.username.uppercase(Locale.ROOT)
            // Both text colors are set on every branch because rows are recycled, and a grey color
            // left over from an anonymous row would otherwise stay on a normal one.
            if (item.anonymous == "1") {
                tvUserName.setTextColor(context.color(CommonR.color.color_888888))
                tvUserInfo.setTextColor(context.color(CommonR.color.color_888888))
            } else if (item.profile.needHidden()) {
                tvUserName.setTextColor(context.color(CommonR.color.color_888888))
                tvUserInfo.setTextColor(context.color(CommonR.color.color_888888))
            } else {
                tvUserName.setTextColor(context.color(CommonR.color.text_theme))
                tvUserInfo.setTextColor(context.color(CommonR.color.text_theme))
            }
            //    用户信息 年龄，性别，地点
            var userInfo = buildInfo(item) + item.profile.location.toDotAddress()
            // For example, age 30 with a gender value gives "30, <gender>, " followed by the
            // dotted location. " | <type>" is added only when the disability code maps to a
            // non-empty display name.
            val type = StdTreatmentSortManager.getInstance()
                .getDisplayName(item.disability.toString())
            if (type.isNotEmpty()) {
                userInfo = "$userInfo | $type"
            }
            // The text is still assigned on the next line even when the view is hidden for
            // anonymous or hidden profiles.
            tvUserInfo.visible(!item.profile.needHidden() && item.anonymous != "1")
            tvUserInfo.text = userInfo
            //    标题
            tvStoryTitle.text = item.title
            //    评论数量
            tvCommentCount.text = if (item.commentCnt > 0) item.commentCnt.toString() else ""
            //    点赞数量
            tvLikeCount.text = if (item.voters.size > 0) item.voters.size.toString() else ""
            //    是否点赞
            ivLike.isSelected = item.isVoted == 1
            //    事件
            ivLike.click {
                needVerify(context) {
                    // The position is resolved at click time, so it matches the item's current
                    // index even if the list changed after binding.
                    onVoteClick?.invoke(getItemPosition(item))
                }
            }
            tvStoryTitle.click {
                goDetail?.invoke(getItemPosition(item), false)
            }
            ivComment.click {
                goDetail?.invoke(getItemPosition(item), true)
            }
            llStoryContent.click {
                goDetail?.invoke(getItemPosition(item), false)
            }
            // The avatar, name and info line all open the profile. Anonymous stories return early,
            // so no profile opens for them.
            arrayOf<View>(ivUserAvatar, tvUserName, tvUserInfo).clicks {
                if (item.anonymous == "1") {
                    return@clicks
                }
                goProfile(
                    userId = item.profile.userId,
                    from = "",
                    hidden = item.profile.needHidden(),
                    context = context
                )
            }

            // Shown unless the author's userId equals the logged-in user's. With no user, the
            // right side is null, so the button shows unless the author id is also null.
            ibMore.visible(item.profile.userId != UserManager.getInstance().getUser()?.userId)
            ibMore.click {
                showBottomDialog(item)
            }
            //    初始化内容
            initStoryContent(llStoryContent, item)
        }


    /**
     * Returns the age followed by ", gender, " when a gender value exists; otherwise the age followed by ", ".
     */
    private fun buildInfo(item: StdTreatmentStoryEntity): String {
        val userInfo = StringBuilder()
        val gender = TypeConfig.getInstance().typeGender.getValueByKey(item.profile.gender, true)
        userInfo.append(item.profile.age)
        if (gender.isNotEmpty()) {
            userInfo.append(", ").append(gender).append(", ")
        } else {
            userInfo.append(", ")
        }
        return userInfo.toString()
    }

    /**
     * The block entry is added only for non-anonymous stories, while report and cancel are always
     * added before the dialog is built and shown.
     */
    private fun showBottomDialog(item: StdTreatmentStoryEntity) {
        val moreDialog = MoreDialog.Builder(
            context
        )
        if (item.anonymous != "1")
            moreDialog.addBlockItem {
                goBlock.invoke(item)
            }
        moreDialog.addReportItem {
            goReport.invoke(item)
        }
        moreDialog
            .cancelButton()
            .build()
            .show()
    }


    /**
     * Setters replace any earlier callback, and clicks made before a setter is called are ignored.
     */
    fun setOnVoteClick(onVoteClick: (Int) -> Unit) {
        this.onVoteClick = onVoteClick
    }

    fun setOnCommentClick(onCommentClick: (Int) -> Unit) {
        this.onCommentClick = onCommentClick
    }

    fun setGoDetails(goDetails: (Int, Boolean) -> Unit) {
        this.goDetail = goDetails
    }

    /**
     * All views are removed first because a recycled row still holds the sections from its
     * previous item. The sections then follow a fixed order: details, dosages, efficacy, side
     * effects, other treatments, advice.
     */
    fun initStoryContent(llStoryContent: LinearLayout, item: StdTreatmentStoryEntity) {
        llStoryContent.removeAllViews()
        addContentItem(
            llStoryContent,
            string(R.string.details_of_condition_tip),
            item.details
        )
        addContentItem(
            llStoryContent,
            string(R.string.drugs_take_and_dosages_tip),
            item.dosages
        )
        addContentItem(
            llStoryContent,
            string(R.string.efficacy_tip),
            item.efficacy
        )
        addContentItem(
            llStoryContent,
            string(R.string.side_effects_tip),
            item.sideEffects
        )
        addContentItem(
            llStoryContent,
            string(R.string.other_types_of_treatments_tip),
            item.otherTreatments
        )
        addContentItem(
            llStoryContent,
            string(R.string.advice_to_other_members_tip),
            item.advice
        )
    }

    private fun addContentItem(
        llStoryContent: LinearLayout,
        title: String,
        content: String
    ) {
        // Empty fields add no view, so a story with only details filled renders a single section.
        if (content.isNotEmpty()) {
            llStoryContent.addView(
                CustomTreatmentStoryItemView(
                    context,
                    title = title,
                    content = content
                )
            )
        }
    }
}
