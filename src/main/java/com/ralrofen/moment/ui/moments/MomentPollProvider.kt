/*
 * Binds a poll-type timeline entry (view type 3) in three steps: header, poll body, then the like
 * and comment bar. The header step resets isSupport and sets it when the displayed username
 * matches an entry in the support_username array. A match hides the location text and the more
 * button and turns off profile navigation. clickMore and clickDetail are callbacks supplied by the
 * owner for the more button and the comment icon.
 */
package com.ralrofen.moment.ui.moments

import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.StringUtils
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.support2AppName
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.boolean__3
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.cleanString
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R
import com.ralrofen.moment.likeMoment
import com.ralrofen.moment.widget.MomentPollLayout

class MomentPollProvider(private val clickMore: ((TimeLineEntity) -> Unit),private val clickDetail: ((TimeLineEntity,Boolean) -> Unit)) : BaseItemProvider<TimeLineEntity>() {

    /**
     * Shared by all rows and valid only during one header bind; the next row's bind overwrites it.
     */
    private var isSupport = false

    /**
     * Read once, when the provider is built.
     */
    private val supportArray: Array<String> = StringUtils.getStringArray(com.ralrofen.common.R.array.support_username)

    override val layoutId = R.layout.item_moment_poll

    override val itemViewType = 3

    override fun convert(helper: BaseViewHolder, item: TimeLineEntity) {
        helper.run {
            initMomentHeader(this,item)
            initMomentPoll(this,item)
            initMomentsLikeComment(this,item)
        }
    }


    private fun initMomentPoll(holder: BaseViewHolder, item: TimeLineEntity) {

        with(holder) {

            val clMomentPoll = getView<MomentPollLayout>(R.id.poll_layout)
            val tvContent = getView<ExpandableTextView>(R.id.tv_content)

            // The description is cleaned and shown wrapped in literal double quotes.
            tvContent.setOriginalText("\"${item.timelineDes.cleanString()}\"")

            // The length check uses the raw timelineDes, so a description that cleans down to
            // nothing is still shown as a pair of quotes.
            tvContent.visible(item.timelineDes.length > 0)
            clMomentPoll.run {
                // List rows always pass false for detail style before setData.
                setIsDetailStyle(false)
                setData(item)
            }
        }

    }

    private fun initMomentHeader(holder: BaseViewHolder, item: TimeLineEntity) {
        with(holder) {
            val ivName = getView<TextView>(R.id.tv_name)
            val ivLocation = getView<TextView>(R.id.tv_location)

            val ivPortrait = getView<ImageView>(R.id.iv_avatar)
            val ivMore = getView<ImageView>(R.id.ib_more)


                // Hidden authors get the hidden_circle drawable in place of their avatar;
                // default_avatar covers both loading and failure.
                ivPortrait.load(
                    if (item.needHidden() == true) com.ralrofen.common.R.drawable.hidden_circle else item.avatar,
                    "option_circle",
                    placeholder = com.ralrofen.common.R.drawable.default_avatar,
                    error = com.ralrofen.common.R.drawable.default_avatar,
                    isAvatar = true,
                    cropInfo = item.cropInfo
                )




            isSupport = false
            // The support check compares this processed name, not the raw item.username.
            val username = support2AppName(com.ralrofen.common.util.StringUtils.deleteSugar(item.username))
            // Uppercasing affects only the display, because the support comparison ignores case.
            ivName.text = if (ivName.boolean__3(com.ralrofen.common.R.bool.username_need_cap)) username.uppercase() else username

            if (supportArray.isNotEmpty()) {
                for (s in supportArray) {
                    if (s.equals(username, true)) {
                        isSupport = true
                        break
                    }
                }
            }
            // A null needHidden() counts as not hidden.
            if (item.needHidden() == true) {
                ivName.setTextColor(ivName.color(com.ralrofen.common.R.color.color_888888))
            } else {
                ivName.setTextColor(ivName.color(com.ralrofen.libs.R.color.text_theme))
            }


            val address = LocationEntity(
                city = item.city,
                country = item.country,
                countCode = item.countCode,
                state = item.state,
                stateAbbr = item.stateAbbr,
            ).toDotAddress()
            // The combined address, age and gender text is built whatever the support flag, and is
            // then just hidden for support accounts.
            ivLocation.text = UserHelper.getAddress2Age2Gender(address, item.age, item.gender)
            ivLocation.visible(!isSupport)
            ivMore.visible(!isSupport)
            ivMore.click {
                clickMore(item)
            }
            // Copies the flag into a local so the click handler keeps this row's value after
            // isSupport is overwritten.
            val rowIsSupport = isSupport
            listOf(ivName,ivLocation,ivPortrait).clicks {
                if (rowIsSupport) return@clicks
                // Passes the hidden flag through, so the profile screen is opened with the same
                // hidden state as the row.
                goProfile(userId = item.userId, from = "Moments", hidden = item.needHidden(), context = context)
            }
        }

    }

    private fun initMomentsLikeComment(holder: BaseViewHolder, item: TimeLineEntity) {
        with(holder) {
            val ivLike = getView<LikeAnimView>(R.id.iv_heart)
            val tvLikeCount = getView<TextView>(R.id.tv_like_count)

            val ivComment = getView<ImageView>(R.id.iv_message)
            val tvCommentCount = getView<TextView>(R.id.tv_comment_count)


            val commentCount = item.commentsCount
            // Zero or negative counts hide the comment count completely (gone).
            if (commentCount < 1) {
                tvCommentCount.gone()
            } else {
                tvCommentCount.text = commentCount.formatter()
                tvCommentCount.visible()
            }
            ivComment.click {
                // The true argument is what separates a comment-icon tap from other clickDetail
                // calls.
                clickDetail(item,true)
            }
            tvCommentCount.keepOriginTextSize(15F)
            tvLikeCount.keepOriginTextSize(15F)
            // Only liked == 1 counts as liked; any other value shows the heart unselected.
            ivLike.isSelected = item.liked == 1
            ivLike.click {
                // Liking one's own moment skips needVerify; for anyone else's moment the like runs
                // only inside needVerify. liked != 1 makes it a toggle, so a liked moment (1) is
                // unliked.
                if (item.userId == UserManager.getInstance().user?.userId) {
                    likeMoment(item, item.liked != 1)
                }else {
                    needVerify(context) {
                        likeMoment(item, item.liked != 1)
                    }
                }
            }
            
            val likedCount = item.likedCnt
            if (likedCount < 1) {
                // Invisible rather than gone, so the like count keeps its space, unlike the
                // comment count.
                tvLikeCount.invisible()
            } else {
                tvLikeCount.text = likedCount.formatter()
                tvLikeCount.visible()
            }
        }

    }
}
