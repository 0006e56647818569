/*
 * Binds MoreInfoStoryEntity rows into the item_quotes layout and sends like votes through
 * ApiService. The two-argument convert does a full bind: it fills the content, comment count,
 * author line, like state and avatar, and it sets the click handlers. A tap on the like view
 * changes the entity and the views first, and only then calls voteRequest. If that request fails,
 * the entity is rolled back and notifyItemChanged rebinds the row. The payload convert changes
 * only the like views, and it takes the new vote state from payloads[0].
 */
package com.ralrofen.module_center.quotes

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.glideTransform.CustomRoundedCorners
import com.ralrofen.module_center.R

class QuotesListAdapter : BaseQuickAdapter<MoreInfoStoryEntity, BaseViewHolder>(R.layout.item_quotes) {
    override fun convert(holder: BaseViewHolder, item: MoreInfoStoryEntity) {
        holder.run {
            val ivLike = getView<LikeAnimView>(R.id.iv_like)
            val tvLikeCnt = getView<TextView>(R.id.likeCnt)
            val tvName = getView<TextView>(R.id.tv_name)
            val tvCommentCount = getView<TextView>(R.id.tv_comment_count)
            val tvContent = getView<ExpandableTextView>(R.id.tv_content).apply {
                keepOriginTextSize(this, 15f)
                setOriginalText(StringUtils.deleteSugar(item.content))
                // A count of zero shows empty text instead of "0". The text is set on every bind
                // so that a recycled view never keeps an earlier row's count.
                if (item.totalCommentNum != 0) tvCommentCount.text =
                    "${item.totalCommentNum}" else tvCommentCount.setText("")
            }
            val tvQuotesAuthor = getView<TextView>(R.id.tv_quotes_author).apply {
                // The author line shows only when categoryName is exactly "favorite_quotes" and
                // smallerContent is not empty. In every other case it is hidden with invisible().
                val visible = item.categoryName == "favorite_quotes"
                if (visible && item.smallerContent.isNotEmpty()) {
                    visible()
                    text = string(R.string.quotes_author, item.smallerContent)
                } else invisible()
            }
            // The handler is set again on each bind and captures this bind's item, so a recycled
            // view acts on the row it currently shows.
            ivLike.click {
                // The like state changes only inside the needVerify block.
                ivLike.context.needVerify {
                    // The state is updated before the request is sent. For example, an unselected
                    // row with voteCnt 3 becomes selected with voteCnt 4, and then voteRequest(1,
                    // item) runs.
                    ivLike.isSelected = !ivLike.isSelected
                    var status = 0//点赞 1，取消点赞 0
                    if (ivLike.isSelected) {
                        item.isVoted = 1
                        item.voteCnt += 1
                        status = 1
                    } else {
                        item.isVoted = 0
                        item.voteCnt -= 1
                        status = 0
                    }
                    // A count of zero or less hides the number instead of showing it.
                    if (item.voteCnt > 0) {
                        tvLikeCnt.text = item.voteCnt.toString()
                        tvLikeCnt.visible()
                    } else tvLikeCnt.invisible()
                    voteRequest(status,item)
                }
            }
            // Selection is restored from isVoted on each bind, so a recycled view does not carry
            // over the previous row's like state.
            ivLike.isSelected = item.isVoted == 1//是否已点赞
            tvLikeCnt.visible(item.voteCnt > 0)
            tvLikeCnt.text = item.voteCnt.toString()
            tvLikeCnt.visible(item.voteCnt > 0)
            // When needHidden() is true, the default avatar resource replaces the user's avatar.
            // The same flag is passed to goProfile.
            val showAvatar = if (item.needHidden()) com.ralrofen.common.R.drawable.default_avatar else item.avatar
            tvName.text = item.username
            getView<ImageView>(R.id.iv_avatar).let { imageView ->
                Glide.with(imageView.context).load(showAvatar)
                    .transform(CustomRoundedCorners(imageView.context.dimen(com.chad.library.R.dimen.dp_4)))
                    .apply(RequestOptions().placeholder(imageView.drawable(com.ralrofen.common.R.drawable.default_avatar)))
                    .into(imageView)
                imageView.click {
                    goProfile(
                        userId = item.userId,
                        from = "",
                        hidden = item.needHidden(),
                        context = imageView.context
                    )
                }
            }
        }
    }

    /**
     * payloads must be non-empty and payloads[0] must be an Int. A value of 1 adds one to voteCnt
     * and any other value subtracts one. For example, payload 0 with voteCnt 5 gives isVoted 0 and
     * voteCnt 4.
     */
    override fun convert(holder: BaseViewHolder, item: MoreInfoStoryEntity, payloads: List<Any>) {
        super.convert(holder, item, payloads)
        holder.run {
            val ivLike = getView<LikeAnimView>(R.id.iv_like)
            val tvLikeCnt = getView<TextView>(R.id.likeCnt)
            item.isVoted = payloads[0] as Int//是否已点赞
            if (payloads[0] == 1) item.voteCnt += 1 else item.voteCnt -= 1
            tvLikeCnt.visible(item.voteCnt > 0)
            tvLikeCnt.text = item.voteCnt.toString()
            tvLikeCnt.visible(item.voteCnt > 0)
            ivLike.isSelected = item.isVoted == 1//是否已点赞
        }
    }

    /**
     * On success voted takes the sent type; on failure voted and voteCnt are moved back and the
     * row is shown again from them.
     */
    private fun voteRequest(type: Int, item: MoreInfoStoryEntity) {
        // Sends categoryId as a string, the row's userId and type, where 1 votes and 0 removes the
        // vote.
        ApiService.api
            .moreInfoVote(
                item.categoryId.toString(),
                item.userId,
                type
            )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                item.isVoted = type
            }, onError = {
                when (type) {
                    // Undoes the click's change to the count. For example, a failed vote on 4 goes
                    // back to 3. headerLayoutCount is added because getItemPosition gives the
                    // index in the data list, while notifyItemChanged needs the adapter position.
                    0 -> item.voteCnt += 1
                    1 -> item.voteCnt -= 1
                }
                item.isVoted = 1 - type
                notifyItemChanged(getItemPosition(item) + headerLayoutCount)
            }))
    }
}
