/*
 * Binds each photo-feed entry into a card with the author header, optional about and brand texts,
 * the picture, up to two comment previews, vote counters and a "more" menu, and adds a helper that
 * reverts a like. The author's isHideProfile flag drives the name colour, the avatar source,
 * whether the location line shows and which view the brand text is anchored under. Clicks either
 * call the constructor callbacks or open router paths (profile, photo browser, details page), with
 * each needed value read from the item when the click happens. Like and dislike taps pass the
 * item's current adapter position to the host, and undoLike reverses a like change on an entity.
 */
package com.ralrofen.module_center.showoff

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.ProfilePhotoCommentEntity
import com.ralrofen.common.data.entity.TypePhotoFeedEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.support2AppName
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.util.userNeedShowVerifyIncomeIcon
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import java.io.Serializable

/**
 * Callbacks supplied by the host screen. A null delete means no delete entry is offered; the same
 * null check also decides whether the more icon shows on the user's own posts and is passed to the
 * details page as KEY_HAS_DELETE_ACTION.
 */
class ShowOffYourPicsAdapter(
    private val onPostBtnClick: (TypePhotoFeedEntity, String) -> Unit,
    private val onLikeBtnClick: (Int) -> Unit,
    private val onDisLikeBtnClick: (Int) -> Unit,
    private val goBlock: (TypePhotoFeedEntity) -> Unit,
    private val goReport: (TypePhotoFeedEntity) -> Unit,
    private val delete: ((TypePhotoFeedEntity) -> Unit)? = null,
    private val clickPhoto: (() -> Unit)? = null,
    private val clickAvatar: (() -> Unit)? = null
) : BaseQuickAdapter<TypePhotoFeedEntity, BaseViewHolder>(R.layout.item_show_off_your_pics) {
    /**
     * Views are recycled, so every branch below writes its view in both cases; otherwise a holder
     * would keep the previous item's colour, text or visibility.
     */
    override fun convert(holder: BaseViewHolder, item: TypePhotoFeedEntity) {
        val tvUsername = holder.getView<TextView>(R.id.tvUsername)
        val tvLocation = holder.getView<TextView>(R.id.tvLocation)
        val tvAvatar = holder.getView<ImageView>(R.id.avatar)
        //姓名
        tvUsername.text = StringUtils.deleteSugar(item.userData.username).support2AppName()
        // A hidden profile gets a grey name instead of the theme text colour.
        if (item.userData.isHideProfile) {
            tvUsername.setTextColor(tvUsername.color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvUsername.setTextColor(tvUsername.color(com.ralrofen.common.R.color.text_theme))
        }
        if (!item.userData.isHideProfile) {
            tvAvatar.load(
                item.userData.avatar,
                "option_circle",
                placeholder = com.ralrofen.common.R.drawable.default_avatar,
                error = com.ralrofen.common.R.drawable.default_avatar,
                isAvatar = true,
            )
        } else {
            // For a hidden profile the avatar URL is never loaded; a local drawable is shown
            // instead.
            tvAvatar.load(
                com.ralrofen.common.R.drawable.hidden_circle,
                "option_circle",
                placeholder = com.ralrofen.common.R.drawable.default_avatar,
                error = com.ralrofen.common.R.drawable.default_avatar,
                isAvatar = true,
            )
        }
        // Name and location taps are forwarded to the avatar, so all three run one handler.
        tvUsername.click {
            tvAvatar.performClick()
        }
        tvLocation.click {
            tvAvatar.performClick()
        }
        // clickAvatar runs before navigation, and the hidden flag goes to the profile page along
        // with the user id.
        tvAvatar.click {
            clickAvatar?.invoke()

            goProfile(
                from = "PAGE_FROM_SHOW_OFF_YOUR_PICS",
                userId = item.userData.userId,
                hidden = item.userData.isHideProfile,
                context = context
            )
        }
        val ivPremium = holder.getView<TextView>(R.id.ivPremium)
        val tvVerifyMultimillionaire = holder.getView<TextView>(R.id.tvVerifyMultimillionaire)
        val ivVerify = holder.getView<ImageView>(R.id.ivVerify)
        // Both are hidden on every bind, whatever the item holds.
        ivPremium.visible(false)
        ivVerify.visible(false)
        if (userNeedShowVerifyIncomeIcon(
                item.userData.incomeVerified(),
                item.userData.gender
            )
        ) {
            tvVerifyMultimillionaire.text =
                string(com.ralrofen.common.R.string.label_certified_millionaires)
        } else {
            // Cleared to an empty string rather than hidden, so a recycled row doesn't keep the
            // label.
            tvVerifyMultimillionaire.text = ""
        }
        //地址年龄 性别
        tvLocation.visible(!item.userData.isHideProfile)
        // The text is filled even for hidden profiles, although the view isn't shown then.
        tvLocation.text =
            UserHelper.getAddress2Age2Gender(
                item.userData.location.toDotAddress(),
                item.userData.age,
                item.userData.gender
            )

        val tvContent = holder.getView<ExpandableTextView>(R.id.tvContent)
        if (!TextUtils.isEmpty(item.about)) {
            tvContent.visible()
            tvContent.setOriginalText(item.about)
        } else {
            tvContent.gone()
        }

        val tvBrandContent = holder.getView<ExpandableTextView>(R.id.tvBrandContent)
        if (!TextUtils.isEmpty(item.brand)) {
            tvBrandContent.visible()
            tvBrandContent.setOriginalText("Brand: " + item.brand)
        } else {
            tvBrandContent.gone()
        }

        // When the profile is hidden the location line isn't shown, so the brand text is
        // constrained under the avatar instead; the params are set back so the change is applied.
        val tbLayoutParams = tvBrandContent.layoutParams
        (tbLayoutParams as ConstraintLayout.LayoutParams).topToBottom =
            if (item.userData.isHideProfile) {
                R.id.avatar
            } else {
                R.id.tvLocation
            }
        tvBrandContent.layoutParams = tbLayoutParams

        //图片
        val ivPicture = holder.getView<ImageView>(R.id.ivPicture)
        ivPicture.load(item.url, "option_normal")
        ivPicture.click {
            clickPhoto?.invoke()

            // The browser gets a one-element list built from this item, so index 0 always points
            // at this photo.
            val photoEntity = PhotoEntity()
            photoEntity.attachId = item.attachId
            photoEntity.userId = item.userData.userId
            val list = mutableListOf<PhotoEntity>()
            photoEntity.url = item.url
            list.add(photoEntity)
            val userEntity = UserEntity()
            userEntity.userId = item.userData.userId
            go(
                "/common/photoBrowser",
                params = {

                    withString("photos", JsonUtil.toJson(list))

                    withInt("index", 0)
                    withString(
                        "user_entity", JsonUtil.toJson(userEntity)
                    )
                    withBoolean("is_preview", false)
                    withBoolean("IS_BLOCK_FINISH_PAGE", true)
                    withBoolean("IS_SHOW_REPORT", true)

                })
        }
        val tvComment = holder.getView<TextView>(R.id.tvComment)

        // Fills the comment previews, the comment count and the tap that opens the details page.
        initMomentsComment(holder, item)
        val tvMatch = holder.getView<TextView>(R.id.tvMatch)
        val ivLoveIco = holder.getView<LikeAnimView>(R.id.ivUpVote)
        // Only liked == 1 selects the icon; a count of 0 or less shows as empty text instead of
        // "0".
        ivLoveIco.isSelected = item.liked == 1
        tvMatch.text = if (item.likeCnt > 0) item.likeCnt.toString() else ""
        ivLoveIco.click {
            needVerify(ivLoveIco.context) {
                // The position is looked up when tapped rather than captured at bind time, so it
                // follows later inserts or removals in the list.
                onLikeBtnClick.invoke(getItemPosition(item))
            }
        }

        // Counter text is shrunk when the user's font scale is above 1, e.g. a scale of 1.5 gives
        // 15 / 1.5 = 10; at 1.0 or below it stays 15.
        if (UserManager.getInstance().userSetFontScale > 1.0f) {
            tvMatch.textSize = 15f / UserManager.getInstance().userSetFontScale
            tvComment.textSize = 15f / UserManager.getInstance().userSetFontScale
        } else {
            tvMatch.textSize = 15f
            tvComment.textSize = 15f
        }
        val tvUnmatch = holder.getView<TextView>(R.id.tvUnmatch)
        val ivUnVote = holder.getView<ImageView>(R.id.ivUnVote)
        ivUnVote.isSelected = item.downLiked == 1
        tvUnmatch.text = if (item.downVoteCnt > 0) item.downVoteCnt.toString() else ""
        ivUnVote.click {
            needVerify(ivUnVote.context) {
                onDisLikeBtnClick.invoke(getItemPosition(item))
            }
        }

        // The downvote state and listener are bound above, but both views are then hidden on every
        // bind.
        tvUnmatch.gone()
        ivUnVote.gone()

        val mIvMore = holder.getView<ImageView>(R.id.ic_more)
        // Shown for other users' posts, and for the user's own posts only when delete is given.
        // With no logged-in user the ids never match, so the icon shows.
        mIvMore.visible(item.userData.userId != UserManager.getInstance().user?.userId || delete != null)
        mIvMore.click {
            showBottomDialog(item)
        }

        val groupComment = holder.getView<View>(R.id.group_comment)
        // The comment group is hidden on every bind.
        groupComment.gone()

    }

    /**
     * Own posts get only a delete entry; all other cases get block and report. An own post without
     * delete never reaches here, because its more icon is hidden.
     */
    private fun showBottomDialog(item: TypePhotoFeedEntity) {
        val builder = MoreDialog.Builder(context)
        if (item.userData.userId == UserManager.getInstance().user?.userId && delete != null) {
            builder.addDeleteItem {
                delete.invoke(item)
            }
        } else {
            builder.addBlockItem { goBlock.invoke(item) }
            builder.addReportItem { goReport.invoke(item) }
        }

        builder.cancelButton().build().show()
    }

    private fun initMomentsComment(holder: BaseViewHolder, item: TypePhotoFeedEntity) {
        val comment1 = holder.getView<TextView>(R.id.tv_comment1)
        val comment2 = holder.getView<TextView>(R.id.tv_comment2)
        val viewMoreComments = holder.getView<TextView>(R.id.tv_view_more_comments)
        val tvComment = holder.getView<TextView>(R.id.tvComment)

        // At most two comments are previewed; e.g. five comments give 2 and an empty list gives 0.
        val commentCounts = item.comments.size.coerceAtMost(2)

        for (i in 0 until commentCounts) {
            val commentEntity: ProfilePhotoCommentEntity = item.comments[i]
            val span = getSpan(
                StringUtils.deleteSugar(commentEntity.username).plus(":").lowercase(),
                StringUtils.deleteSugar(commentEntity.commentContent)
            )
            // Index 0 fills the first preview and index 1 the second; the loop never goes higher.
            when (i) {
                0 -> {
                    comment1.text = span
                }
                1 -> {
                    comment2.text = span
                }
            }
        }

        when {
            // Visibility follows the number of previews filled: 1 shows only the first, 2 shows
            // both, 0 hides both.
            commentCounts > 0 -> {
                when (commentCounts) {
                    1 -> {
                        comment1.visible()
                        comment2.gone()
                    }
                    2 -> {
                        comment1.visible()
                        comment2.visible()
                    }
                }
            }
            else -> {
                comment1.gone()
                comment2.gone()
            }
        }

        // The counter uses commentCnt, the item's total, not the size of the comments list.
        if (item.commentCnt < 1) {
            tvComment.text = ""
        } else {
            tvComment.text = item.commentCnt.formatter()
        }

        // The details page receives the whole item plus whether deleting is allowed.
        tvComment.click {
            go("/tabAppCenter/showOffYourPicsDetails", params = {
                withSerializable("KEY_SHOW_OFF_YOUR_PICS_DETAILS", item as Serializable)
                withBoolean("KEY_HAS_DELETE_ACTION", delete != null)
            })
        }

        // The link appears only when the total exceeds the two previews, e.g. commentCnt 3 shows
        // it and 2 hides it.
        viewMoreComments.visible(item.commentCnt > 2)
        viewMoreComments.text = string(com.ralrofen.common.R.string.view_more_comments, item.commentCnt)
    }

    /**
     * Builds "name:  content" with two spaces between them and styles only the name part.
     */
    private fun getSpan(commentUserName: String, commentContent: String): SpannableStringBuilder {
        val spannableStringBuilder = SpannableStringBuilder("$commentUserName  $commentContent")

        // Renders the commenter's name in the medium font
        val failspan = object : ClickableSpan() {
            // The tap does nothing; the span is used only to change how the name is drawn.
            override fun onClick(widget: View) {
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.typeface =
                    ResourcesCompat.getFont(
                        context.applicationContext,
                        com.ralrofen.libs.R.font.mm_hind_medium
                    )
            }
        }
        // The span covers 0 until the name's length, e.g. "amy:" covers indices 0 to 4, so the two
        // spaces and the content keep the default font.
        spannableStringBuilder.setSpan(
            failspan,
            0,
            commentUserName.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        return spannableStringBuilder
    }
}

/**
 * Takes back a like [type] ("upVote" or "cancel") that was applied before its request, which the
 * server refused; an upvote also gives back the downvote it cleared ([hadDownVote]).
 */
fun TypePhotoFeedEntity.undoLike(type: String, hadDownVote: Boolean) {
    // Any type other than "upVote" takes the else branch and is undone as a cancel. E.g. after an
    // upvote took likeCnt from 4 to 5 and cleared a downvote, this sets it back to 4, liked to 0,
    // downLiked to 1 and adds 1 to downVoteCnt.
    if (type == "upVote") {
        liked = 0
        likeCnt -= 1
        if (hadDownVote) {
            downLiked = 1
            downVoteCnt += 1
        }
    } else {
        liked = 1
        likeCnt += 1
    }
}
