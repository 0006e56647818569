/*
 * Binds each saved bookmark entry to a list row showing the author (avatar, name, certified icons,
 * and an age, gender and location line), the story text, and the like, bookmark, comment and
 * more-action controls. The full convert fills a whole row from a MoreInfoStoryEntity, while the
 * payload overload refreshes only the like icon and count. The host handles subscribe,
 * unsubscribe, block and report through the constructor lambdas, but likes are sent by this
 * adapter itself through voteRequest. Entries whose needHidden() is true get a placeholder avatar,
 * a grey name, and no info line or icons.
 */
package com.ralrofen.user.adapter

import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.view.UserCertifiedIconLayout
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R

/**
 * Each callback receives the tapped entity, and unSubscribe also gets the row's binding position.
 * categoryName is only forwarded to the detail screen when comments are opened.
 */
class BookMarkAdapter(
        private val categoryName: String,
        private val goBlock: (MoreInfoStoryEntity) -> Unit,
        private val goReport: (MoreInfoStoryEntity) -> Unit,
        private val subscribe: (MoreInfoStoryEntity) -> Unit,
        private val unSubscribe: (Int, MoreInfoStoryEntity) -> Unit,
) : BaseQuickAdapter<MoreInfoStoryEntity, BaseViewHolder>(R.layout.item_saved_bookmark) {

    /**
     * This is a partial rebind. payloads[0] is read as the new vote flag, and the count moves by
     * one toward it: 1 counts as a like and any other value as an unlike. For example, voteCnt 4
     * with payload 1 becomes 5 with the icon selected, and with payload 0 it becomes 3. Only the
     * like icon and count views are touched.
     */
    override fun convert(holder: BaseViewHolder, item: MoreInfoStoryEntity, payloads: List<Any>) {
        super.convert(holder, item, payloads)

        val ivLike = holder.getView<LikeAnimView>(R.id.iv_like)
        val tvLike = holder.getView<TextView>(R.id.likeCnt)
        item.isVoted = payloads[0] as Int
        if (payloads[0] == 1) {
            item.voteCnt = item.voteCnt + 1
        } else {
            item.voteCnt = item.voteCnt - 1
        }
        tvLike.visible(item.voteCnt > 0)
        tvLike.text = item.voteCnt.toString()

        tvLike.visible(item.voteCnt > 0)
        ivLike.isSelected = item.isVoted == 1
    }

    /**
     * This is the full bind. Every listener is set again on each bind because RecyclerView rows
     * are recycled, so each closure captures the item the row currently shows.
     */
    override fun convert(holder: BaseViewHolder, item: MoreInfoStoryEntity) {
        val ivLike = holder.getView<LikeAnimView>(R.id.iv_like)
        val tvLike = holder.getView<TextView>(R.id.likeCnt)
        val ivBookMark = holder.getView<ImageView>(R.id.iv_bookmark)
        val tvBookMark = holder.getView<TextView>(R.id.tv_bookmark)
        val certifiedIconLayout = holder.getView<UserCertifiedIconLayout>(R.id.certified_icon)
        if (item.needHidden()) {
            certifiedIconLayout.gone()
        } else {
            certifiedIconLayout.visible()
            item.initIcons(certifiedIconLayout)
        }

        //bookmark
        ivBookMark.isSelected = (item.isSubscribed == 1)
        // The icon flips at once, before the host callback runs. The choice of callback reads
        // item.isSubscribed, which this adapter never writes, so the host must update it. A value
        // other than 0 or 1 flips the icon but calls neither callback.
        ivBookMark.click {
            ivBookMark.isSelected = !ivBookMark.isSelected
            if (item.isSubscribed == 0) {
                subscribe(item)
            } else if (item.isSubscribed == 1) {
                unSubscribe(holder.bindingAdapterPosition, item)
            }
        }
        //点赞
        ivLike.click {
            // The toggle runs inside needVerify. The icon, isVoted and voteCnt change locally
            // first, and only then is the request sent. For example, from 1 liked, a tap gives 0
            // and the count turns invisible, which keeps its layout space. From 1 unliked, a tap
            // shows 2.
            ivLike.context.needVerify {
                ivLike.isSelected = !ivLike.isSelected
                val voted =
                    if (ivLike.isSelected) {
                        item.isVoted = 1
                        item.voteCnt = item.voteCnt + 1
                        1
                    } else {
                        item.isVoted = 0
                        item.voteCnt = item.voteCnt - 1
                        0
                    }
                if (item.voteCnt > 0) {
                    tvLike.text = item.voteCnt.toString()
                    tvLike.visible()
                } else {
                    tvLike.invisible()
                }
                voteRequest(voted, item)
            }
        }

        // These lines set the initial state from the entity, and the count text is hidden when
        // voteCnt is zero or less.
        ivLike.isSelected = (item.isVoted == 1)
        tvLike.visible(item.voteCnt > 0)
        tvLike.text = item.voteCnt.toString()
        tvLike.visible(item.voteCnt > 0)
        val tvInfo = holder.getView<TextView>(R.id.tv_info)
        // With age 28 and gender "Female" this gives "28, Female, " and the location follows. If
        // gender is empty, "28, " is followed by the location.
        val info = buildInfo(item)
        tvInfo.text = info + item.location.toDotAddressContainCountry()
        // Tapping the info line triggers the avatar's click handler, so it opens the same profile.
        tvInfo.click {
            holder.getView<ImageView>(R.id.iv_avatar).performClick()
        }

        if (item.needHidden()) {
            tvInfo.gone()
        } else {
            tvInfo.visible()
        }

        //头像
        val url = if (item.needHidden()) {
            // A hidden author gets a drawable resource id instead of the avatar URL, and load
            // receives whichever one applies.
            com.ralrofen.common.R.drawable.hidden_circle
        } else {
            item.avatar
        }

        val ivAvatar = holder.getView<ImageView>(R.id.iv_avatar)
        ivAvatar.load(url, option = "option_circle", isAvatar = true)
        ivAvatar.click {
            // The hidden flag passes needHidden() through to the profile route.
            goProfile(
                    userId = item.userId,
                    from = "",
                    hidden = item.needHidden(),
                    context = ivAvatar.context
            )
        }
        //username
        val tvUserName = holder.getView<TextView>(R.id.tv_username)
        tvUserName.text = (item.username)
        if (item.needHidden()) {
            tvUserName.setTextColor(tvUserName.context.color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvUserName.setTextColor(tvUserName.context.color(com.ralrofen.common.R.color.text_theme))
        }
        tvUserName.click {
            holder.getView<ImageView>(R.id.iv_avatar).performClick()
        }
        // Hidden users are centred vertically on the avatar; others stay top-aligned
        val params = tvUserName.layoutParams as ConstraintLayout.LayoutParams
        if (item.needHidden()) {
            params.topToTop = R.id.iv_avatar
            params.bottomToBottom = R.id.iv_avatar
        } else {
            params.topToTop = R.id.iv_avatar
            params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
        }
        tvUserName.layoutParams = params

        //内容
        val tvContent = holder.getView<ExpandableTextView>(R.id.tv_content)
        val tvSmallerContent = holder.getView<TextView>(R.id.tv_smallerContent)

        if (item.smallerContent.isNotEmpty()) {
            var contentDescription = ""

            if (item.categoryName == "business_story") {
                contentDescription += "I'm in the field of "
            }

            contentDescription += item.smallerContent
            tvSmallerContent.text = contentDescription
            tvSmallerContent.visible()
        } else {
            tvSmallerContent.gone()
        }

        tvContent.originalText = StringUtils.deleteSugar(item.content)

        //更多操作
        val icMore = holder.getView<ImageView>(R.id.ic_more)
        // The more button is hidden on the current user's own entries. With no user, getUser()
        // gives null, so the button stays visible unless item.userId is also null.
        icMore.visible(item.userId != UserManager.instance.getUser()?.userId)
        icMore.click {
            showBottomDialog(item)
        }

        //评论
        val ivComment = holder.getView<ImageView>(R.id.ic_comment)
        val tvCommentCount = holder.getView<TextView>(R.id.tv_comment_count)
        // A count of zero or less leaves the label empty instead of showing 0.
        if (item.totalCommentNum > 0) {
            tvCommentCount.text = item.totalCommentNum.toString()
        } else {
            tvCommentCount.text = ""
        }

        // Both the icon and the count open the detail screen, passing the whole entity as JSON and
        // asking for the soft keyboard.
        listOf(ivComment, tvCommentCount).clicks {
            go("/tabAppCenter/more_info_detail") {
                withString("more_info_entity", JsonUtil.toJson(item))
                withString("category_name", categoryName)
                withBoolean("key_show_softboard", true)
            }
        }
        // This runs after all the text is set, applying keepOriginTextSize(16f) to the like,
        // comment and bookmark labels.
        keepOriginTextSize(tvLike, tvCommentCount, tvBookMark)
    }

    private fun keepOriginTextSize(tvLikeCnt: TextView, commentCountTv: TextView, tvBookMark: TextView) {
        listOf(tvLikeCnt, commentCountTv, tvBookMark).forEach { textView ->
            textView.keepOriginTextSize(16f)
        }
    }

    /**
     * The result is the age followed by ", ". When the gender lookup for item.gender is non-empty,
     * the gender and another ", " are added as well. The caller appends the location directly
     * after this text.
     */
    private fun buildInfo(item: MoreInfoStoryEntity): String {
        return StringBuilder().apply {
            // 性别
            val gender = TypeConfig.instance.typeGender.getValueByKey(item.gender, true)
            append(item.age)
            if (gender.isNotEmpty()) {
                append(", ")
                append(gender)
                append(", ")
            } else {
                append(", ")
            }
        }.toString()
    }

    /**
     * Sends the new state, 1 for a like and 0 for an unlike, for the entry's category and author.
     * On success, isVoted is set to type. On error, the local count change is reversed in the
     * entity, so a like that moved 5 to 6 goes back to 5.
     */
    private fun voteRequest(type: Int, item: MoreInfoStoryEntity) {
        ApiService.api.moreInfoVote(item.categoryId.toString(), item.userId, type)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(
                        onSuccess = {
                            item.isVoted = type
                        },
                        onError = {
                            when (type) {
                                1 -> {
                                    item.voteCnt = item.voteCnt - 1
                                }
                                0 -> {
                                    item.voteCnt = item.voteCnt + 1
                                }
                            }
                        }))
    }

    /**
     * The dialog offers block, report and cancel. Block and report just hand the entry to the host
     * callbacks.
     */
    private fun showBottomDialog(item: MoreInfoStoryEntity) {
        MoreDialog.Builder(context)
                .addBlockItem {
                    goBlock(item)
                }
                .addReportItem {
                    goReport(item)
                }.cancelButton().build()
                .show()
    }
}

/**
 * Copies the membership, verification, gender and income fields into a new UserEntity, because
 * UserCertifiedIconLayout takes a user when drawing the author's icons.
 */
private fun MoreInfoStoryEntity.initIcons(iconLayout: UserCertifiedIconLayout) {
    val user = UserEntity()
    user.member = member
    user.verified = verified
    user.gender = gender
    user.verifiedIncome = verifiedIncome
    user.verifiedIncomeType = verifiedIncomeType
    iconLayout.setUser(user)
}
