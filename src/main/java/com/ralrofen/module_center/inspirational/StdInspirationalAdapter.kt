/*
 * Binds each story to a list card that shows the author, a summary line, like and comment counts,
 * body and advice text, and a horizontal photo pager. convert fills one row each time a holder is
 * bound, and initPhotoView rebuilds that row's pager. The pager writes the visible page back into
 * the story's attachScrollPosition, so a story restores its page when it is bound again. Taps
 * reach the host through callbacks: goBlock and goReport come from the constructor and run from
 * the more dialog, while the vote and detail callbacks come from setters and do nothing while
 * unset. Positions given to callbacks are looked up with getItemPosition at tap time.
 */
package com.ralrofen.module_center.inspirational

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.InspirationalSortManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.StdInspirationalStoryEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.view.CustomTreatmentStoryItemView
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R

import java.util.Locale

/**
 * The adapter starts with null data. lifecycleOwner is only handed to each row's photo pager
 * adapter. goBlock and goReport receive the whole story entity.
 */
class StdInspirationalAdapter(
    private val lifecycleOwner: LifecycleOwner,
    private val goBlock: (StdInspirationalStoryEntity) -> Unit,
    private val goReport: (StdInspirationalStoryEntity) -> Unit
) :
    BaseQuickAdapter<StdInspirationalStoryEntity, BaseViewHolder>(
        R.layout.item_std_inspirational_story, null
    ) {

    /**
     * Receives the story's list position once needVerify lets a like tap through. While null, the
     * tap has no effect.
     */
    private var onVoteClick: ((position: Int) -> Unit)? = null

    private var onCommentClick: ((position: Int) -> Unit)? = null

    /**
     * isComment is false for a tap on the card and true for a tap on the comment icon.
     */
    private var goDetail: ((position: Int, isComment: Boolean) -> Unit)? = null

    /**
     * Each view is set in both directions (visible or gone, grey or theme colour) because holders
     * are reused and would otherwise keep the previous story's state.
     */
    override fun convert(holder: BaseViewHolder, item: StdInspirationalStoryEntity) {
        with(holder) {
            val ivUserAvatar = getView<ImageView>(R.id.ivUserAvatar)
            val tvUserName = getView<TextView>(R.id.tvUserName)
            val tvUserInfo = getView<TextView>(R.id.tvUserInfo)
            val tvStoryTitle = getView<TextView>(R.id.tvStoryTitle)
            val tvLikeCount = getView<TextView>(R.id.tv_like_count)
            val ivLike = getView<LikeAnimView>(R.id.iv_like)
            val ivComment = getView<ImageView>(R.id.iv_comment)
            val tvCommentCount = getView<TextView>(R.id.tv_comment_count)
            val ibMore = getView<ImageView>(R.id.ib_more)
            val tvAdviceTitle = getView<TextView>(R.id.tvAdviceTitle)
            val tvAdviceContent = getView<ExpandableTextView>(R.id.tvAdviceContent)
            val tvContent = getView<ExpandableTextView>(R.id.tvContent)
            initPhotoView(holder, item)
            // A needHidden profile shows the hidden drawable instead of its avatar. anonymous ==
            // "1" overrides both with the anonymous head.
            val avatar =
                if (item.profile.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.profile.avatar
            ivUserAvatar.load(
                if (item.anonymous == "1") com.ralrofen.common.R.drawable.icon_anonymous_head else avatar,
                option = "option_circle",
                placeholder = com.ralrofen.common.R.drawable.svg_man_circle,
                error = com.ralrofen.common.R.drawable.svg_man_circle,
            )
            // Anonymous stories get a fixed grey name. Otherwise the name is upper-cased with
            // Locale.ROOT when the username_need_cap bool resource is true, and it is grey only
            // for hidden profiles.
            if (item.anonymous == "1") {
                tvUserName.text = "Anonymous"
                tvUserName.setTextColor(context.color(com.ralrofen.common.R.color.color_888888))
                tvUserInfo.setTextColor(context.color(com.ralrofen.common.R.color.color_888888))
            } else {
                tvUserName.text =
                    if (boolean__4(com.ralrofen.common.R.bool.username_need_cap)) item.username.uppercase(Locale.ROOT) else item.username
                if (item.profile.needHidden()) {
                    tvUserName.setTextColor(context.color(com.ralrofen.common.R.color.color_888888))
                } else {
                    tvUserName.setTextColor(context.color(com.ralrofen.common.R.color.text_theme))
                }
                tvUserInfo.setTextColor(context.color(com.ralrofen.common.R.color.text_theme))
            }

            var info = item.buildInfo()
            info += item.profile.location.toDotAddress()

            val partnerName = InspirationalSortManager.instance.getDisplayName(item.disability)
            if (partnerName.isNotEmpty()) {
                info += " | $partnerName"
            }
            // The text is still set when the line is hidden, which happens for hidden profiles and
            // anonymous stories.
            tvUserInfo.visible(!item.profile.needHidden() && item.anonymous != "1")
            tvUserInfo.text = info
            // Name, avatar and summary share one handler. For anonymous stories it returns early,
            // so the author's profile is never opened.
            listOf(tvUserName, ivUserAvatar, tvUserInfo).clicks {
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

            // Zero shows as empty text rather than "0". The like count is the size of voters, not
            // a stored number.
            tvCommentCount.text =
                if (item.commentCnt > 0) item.commentCnt.toString() else ""
            tvLikeCount.text = if (item.voters.size > 0) item.voters.size.toString() else ""
            ivLike.isSelected = item.isVoted == 1


            // The position is looked up when the heart is tapped, so list changes after binding do
            // not send an outdated index.
            ivLike.click {
                needVerify(context, action = {
                    onVoteClick?.invoke(getItemPosition(item))
                })
            }

            tvStoryTitle.text = item.subject
            itemView.click {
                goDetail?.invoke(getItemPosition(item), false)
            }

            ivComment.click {
                goDetail?.invoke(getItemPosition(item), true)
            }

            // The button is hidden only when the author's id equals the signed-in user's id. With
            // no signed-in user the comparison is against null.
            ibMore.visible(item.profile.userId != UserManager.getInstance().user?.userId)
            ibMore.click {
                showBottomDialog(item)
            }

            // An empty body or empty advice hides its views, and advice hides its title too.
            if (item.text.isNotEmpty()) {
                tvContent.setOriginalText(item.text)
                tvContent.visible()
            } else {
                tvContent.gone()
            }
            if (item.advice.isNotEmpty()) {
                tvAdviceTitle.visible()
                tvAdviceContent.visible()
                tvAdviceContent.setOriginalText(item.advice)
            } else {
                tvAdviceTitle.gone()
                tvAdviceContent.gone()
            }
            ibMore.visible(item.profile.userId != UserManager.getInstance().user?.userId)
            ibMore.click {
                showBottomDialog(item)
            }
        }
    }

    /**
     * If the gender lookup is empty, the result is just the age and a separator. For example, age
     * 25 gives "25, ".
     */
    private fun StdInspirationalStoryEntity.buildInfo(): String {
        val sb = StringBuilder()
        val gender =
            TypeConfig.getInstance().typeGender.getValueByKey(profile.gender, true)
        sb.append(profile.age)
        if (gender.isNotEmpty()) {
            sb.append(", ").append(gender).append(", ")
        } else {
            sb.append(", ")
        }
        return sb.toString()
    }

    /**
     * Block is offered only for stories that are not anonymous; report is always offered. Both
     * options pass the same entity to the constructor callbacks.
     */
    private fun showBottomDialog(entity: StdInspirationalStoryEntity) {
        val builder = MoreDialog.Builder(context)
        if (entity.anonymous != "1") {
            builder.addBlockItem {
                goBlock(entity)
            }
        }
        builder.addReportItem {
            goReport(entity)
        }
        builder.cancelButton().build().show()
    }


    private fun initPhotoView(holder: BaseViewHolder, item: StdInspirationalStoryEntity) {
        val rvPhotos = holder.getView<RecyclerView>(R.id.rvPhotos)
        val tvPhotoNum = holder.getView<TextView>(R.id.tvPhotoNum)
        // With no attachments, the pager and the counter are both hidden and no pager is set up.
        if (item.attachments.isEmpty()) {
            rvPhotos.gone()
            tvPhotoNum.gone()
        } else {
            // A saved page outside the list starts over. For example, saved index 3 with 2
            // attachments becomes 0, so the counter and scroll stay in range.
            if (item.attachScrollPosition >= item.attachments.size) {
                item.attachScrollPosition = 0
            }
            // The counter is 1-based, so index 0 of 3 shows "1/3". It is shown only when there are
            // at least two photos.
            tvPhotoNum.text = "${item.attachScrollPosition + 1}/${item.attachments.size}"
            rvPhotos.visible()
            if (item.attachments.size > 1) {
                tvPhotoNum.visible()
            } else {
                tvPhotoNum.gone()
            }

            rvPhotos.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            // A reused RecyclerView still carries the previous bind's listeners. The fling
            // listener must be cleared because PagerSnapHelper.attachToRecyclerView throws
            // IllegalStateException when one is already set.
            rvPhotos.clearOnScrollListeners()
            rvPhotos.onFlingListener = null
            PagerSnapHelper().attachToRecyclerView(rvPhotos)
            val adapter = StdStoryPhotoPagerAdapter(lifecycleOwner)
            adapter.setList(item.attachments.toMutableList())
            // Tapping photo i opens the browser at index i with all of the story's photos as JSON.
            // Each photo carries the author id and its attachment id. The block option and
            // anonymous flag follow item.anonymous.
            adapter.setOnItemClickListener { _, _, i ->
                val photos = ArrayList<PhotoEntity>()
                item.attachments.forEach {
                    val photoEntity = PhotoEntity(url = it.url)
                    photoEntity.userId = item.profile.userId
                    photoEntity.attachId = it.id
                    photos.add(photoEntity)
                }
                val user = UserEntity(userId = item.profile.userId)
                go("/common/photoBrowser") {
                    withString("photos", JsonUtil.toJson(photos))
                    withInt("index", i)
                    withString("user_entity", JsonUtil.toJson(user))
                    withBoolean("is_preview", false)
                    withBoolean("IS_BLOCK_FINISH_PAGE", true)
                    withBoolean("IS_SHOW_REPORT", true)
                    withBoolean("IS_SHOW_BLOCK", item.anonymous != "1")
                    withBoolean("is_anonymous", item.anonymous == "1")
                }
            }
            rvPhotos.adapter = adapter
            // Keeps the page counter and the story's saved position in step with the pager
            rvPhotos.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                        return
                    }
                    // The story comes from the view's tag, which is set at the end of
                    // initPhotoView. The counter update therefore uses the story this row
                    // currently shows.
                    val story = recyclerView.tag as? StdInspirationalStoryEntity ?: return
                    val position = (recyclerView.layoutManager as? LinearLayoutManager)
                        ?.findFirstCompletelyVisibleItemPosition() ?: return
                    // findFirstCompletelyVisibleItemPosition returns -1 when no page is fully
                    // visible. In that case the saved page is left unchanged.
                    if (position < 0) {
                        return
                    }
                    story.attachScrollPosition = position
                    tvPhotoNum.text = "${position + 1}/${story.attachments.size}"
                }
            })
            // Jumps straight to the saved page, so a rebound row opens where the user left it.
            rvPhotos.scrollToPosition(item.attachScrollPosition)
            rvPhotos.tag = item
        }
    }

    /**
     * Must be set before like taps matter. The lambda gets the position found at tap time.
     */
    fun setOnVoteClick(onVoteClick: (position: Int) -> Unit) {
        this.onVoteClick = onVoteClick
    }

    fun setOnCommentClick(onCommentClick: (position: Int) -> Unit) {
        this.onCommentClick = onCommentClick
    }

    /**
     * Stores the detail callback used by both the card tap and the comment icon.
     */
    fun setGoDetails(goDetails: (position: Int, isComment: Boolean) -> Unit) {
        goDetail = goDetails
    }

    /**
     * Adds a titled item view only when content is non-empty. Empty content leaves the layout
     * unchanged.
     */
    private fun addContentItem(contentLayout: LinearLayout, title: String, content: String) {
        if (content.isNotEmpty()) {
            contentLayout.addView(
                CustomTreatmentStoryItemView(
                    context, title = title, content = content
                )
            )
        }
    }
}
