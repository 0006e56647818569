/*
 * Binds each success-story entry of a list: avatar, name, info line, bold subject with a
 * relationship tag, expandable content, like and comment counts, and an optional horizontal photo
 * pager. convert fills a recycled row from one SuccessStoryEntity, while onItemViewHolderCreated
 * sets up the photo pager's layout manager, snapping and spacing once per created holder. A like
 * changes the entity and the row at once, then voteRequest sends the vote and, on error, moves the
 * stored count back. Blocking and reporting from the more dialog are handed to the two constructor
 * callbacks, so the hosting screen decides what they do.
 */
package com.ralrofen.module_center.success_story

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.SuccessStoryEntity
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
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R

/**
 * hasPhoto decides for the whole list whether the media frame is shown; goBlock and goReport each
 * receive the entity picked from the more dialog.
 */
class SuccessStoreListAdapter(private val hasPhoto: Boolean,private val goBlock:(SuccessStoryEntity)->Unit,private val goReport:(SuccessStoryEntity)->Unit) : BaseQuickAdapter<SuccessStoryEntity, BaseViewHolder>(R.layout.item_success_store_list) {
    /**
     * Runs on every bind, including rebinds of recycled holders, so each view state is set on both
     * branches to avoid keeping state from the item the holder showed before.
     */
    override fun convert(holder: BaseViewHolder, item: SuccessStoryEntity) {
        val ivLike=holder.getView<LikeAnimView>(R.id.iv_like)
        val tvLikeCount=holder.getView<TextView>(R.id.likeCnt)
        val profile = item.profile

        // The toggle only runs inside needVerify. The entity is changed before the request so a
        // rebind shows the same count. For example, voteCnt 3 and not selected gives isVoted 1,
        // voteCnt 4 and the text "4"; a second tap goes back to 3.
        ivLike.click {
            needVerify(ivLike.context) {
                ivLike.isSelected = !ivLike.isSelected
                val vote = if (ivLike.isSelected) {
                    item.isVoted = 1
                    item.voteCnt += 1
                    1
                } else {
                    item.isVoted = 0
                    item.voteCnt -= 1
                    0
                }
                // A count of zero or less uses invisible rather than gone, so the label keeps its
                // space in the layout.
                if (item.voteCnt>0){
                    tvLikeCount.text=item.voteCnt.toString()
                    tvLikeCount.visible()
                }else{
                    tvLikeCount.invisible()
                }
                // vote is 1 for a new like and 0 for a removed one; voteRequest uses it to pick
                // which way to undo the count on error.
                voteRequest(vote,item)
            }
        }

        // Restores the like state and count from the entity, since the holder may have shown
        // another story.
        ivLike.isSelected=item.isVoted == 1
        tvLikeCount.visible(item.voteCnt > 0)
        tvLikeCount.text= item.voteCnt.toString()
        tvLikeCount.visible(item.voteCnt > 0)

        // With hasPhoto false the media frame is hidden and initPhotos is skipped, so rv_photos
        // gets no adapter or scroll listener in this bind.
        if (!hasPhoto){
            holder.getView<View>(R.id.flMedia).gone()
        }else{
            holder.getView<View>(R.id.flMedia).visible()
            initPhotos(holder, item)
        }

        holder.getView<TextView>(R.id.tv_info).apply {
            // For example, age 28 and gender "Female" give "28, Female, " followed by the
            // location. With no gender text, "28, " is followed by the location.
            text = buildInfo(item)+(profile?.location?.toDotAddressContainCountry() ?: "")
            click {
                holder.getView<ImageView>(R.id.iv_avatar).performClick()
            }
            // A hidden profile hides the info line entirely.
            if (profile?.isHideProfile() == true) {
                gone()
            } else {
                visible()
            }
        }

        holder.getView<ImageView>(R.id.iv_avatar).apply {
            // A hidden profile shows a fixed hidden-circle drawable; otherwise the profile avatar
            // is loaded, which is null when there is no profile.
            val bindAvatar = if (profile?.isHideProfile() == true) {
                com.ralrofen.common.R.drawable.hidden_circle
            } else {
                profile?.avatar
            }
            load(
                bindAvatar,
                "option_circle",
                isAvatar = true
            )
            // The hidden flag is passed on, so the profile route opens in the same hidden or
            // visible mode the row uses.
            click {
                goProfile(userId = item.userId, from = "", hidden = profile?.isHideProfile() == true,context=context)
            }

        }

        holder.getView<TextView>(R.id.tv_username).apply {
            this.text = item.username
            if (profile?.isHideProfile()==true){
                setTextColor(context.color(com.ralrofen.common.R.color.color_888888))
            }else{
                setTextColor(context.color(com.ralrofen.common.R.color.text_theme))
            }
            click {
                val iv_avatar=holder.getView<ImageView>(R.id.iv_avatar)
                iv_avatar.performClick()
            }
            // For a hidden profile the name is tied to both the top and the bottom of the avatar,
            // which centres it vertically because the info line is gone; otherwise only the top is
            // tied, leaving room below for the info line. Assigning layoutParams again applies the
            // change.
            val params=this.layoutParams as ConstraintLayout.LayoutParams
            if (profile?.isHideProfile()==true){
                params.topToTop=R.id.iv_avatar
                params.bottomToBottom=R.id.iv_avatar
            }else{
                params.topToTop=R.id.iv_avatar
                params.bottomToBottom= ConstraintLayout.LayoutParams.UNSET
            }
            layoutParams=params
        }



        val tv_content=holder.getView<ExpandableTextView>(R.id.tv_content)
        val tv_smallerContent=holder.getView<TextView>(R.id.tv_smallerContent)

        // For example, subject "Met online" with relationship "Married" shows a bold "Met online"
        // directly followed by plain "#Married".
        val builder = SpannableStringBuilder()
        // 添加粗体部分
        builder.append(
            item.subject,
            StyleSpan(Typeface.BOLD),
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // 添加小字部分
        builder.append(
            "#"+item.relationship,
        )

        // An immutable copy of the builder's text and spans is what the view receives.
        tv_smallerContent.text=SpannedString(builder)
        // The content passes through StringUtils.deleteSugar before the ExpandableTextView gets it
        // as its original text.
        val data = StringUtils.deleteSugar(item.content)
        tv_content.setOriginalText(data )

        holder.getView<ImageView>(R.id.ic_more).apply {
            // The more icon shows only for stories whose userId differs from the logged-in user's
            // id.
            visible(item.userId != UserManager.instance.user?.userId)
            click {
                showBottomDialog(item)
            }
        }

        val ic_comment = holder.getView<ImageView>(R.id.ic_comment)
        val tv_comment_count = holder.getView<TextView>(R.id.tv_comment_count)
        tvLikeCount.keepOriginTextSize(15f)
        tv_comment_count.keepOriginTextSize(15f)
        // Zero comments show empty text rather than "0", while the icon stays visible.
        if (item.totalCommentNum > 0) {
            tv_comment_count.text = item.totalCommentNum.toString()
        } else {
            tv_comment_count.text = ""
        }
        // Both the icon and the count open the detail route, passing the whole entity as JSON
        // under info_entity.
        listOf(ic_comment, tv_comment_count).clicks {
            go("/tabAppCenter/success_story_info_detail") {
                withString("info_entity", JsonUtil.toJson(item))
            }
        }

    }
    /**
     * Builds the info prefix: the age, then the gender label that TypeConfig finds for the
     * profile's gender key, using key 0 when profile or gender is missing. Both branches end with
     * ", ", so the caller can append the location directly.
     */
    private fun buildInfo(item: SuccessStoryEntity): String {
        val builder = StringBuilder()
        val typeConfig = TypeConfig.instance.typeGender
        val gender = typeConfig.getValueByKey(item.profile?.gender?:0,true)
        builder.append(item.profile?.age)
        if (gender.isNotEmpty()) {
            builder.append(", ")
            builder.append(gender)
            builder.append(", ")
        } else {
            builder.append(", ")
        }

        return builder.toString()
    }

    /**
     * onSuccess stores status in isVoted. onError reverses the count change made by the click
     * handler: a failed unlike (0) adds 1 back, a failed like (1) subtracts 1. Only the entity
     * changes here, not the views; the label shows the entity's count when the row is next bound.
     */
    private fun voteRequest(status:Int, item: SuccessStoryEntity) {
        ApiService.api.successStoreVote(status, item.storyId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<BooleanEntity>(onSuccess={
                item.isVoted=status
            } ,onError={
                if (status == 0){
                    item.voteCnt += 1
                }else if (status == 1){
                    item.voteCnt -= 1
                }
            }))
    }

    /**
     * The dialog is built with the adapter's context and offers block, report and cancel; block
     * and report forward the item to the constructor callbacks.
     */
    private fun showBottomDialog(item:SuccessStoryEntity) {
        val builder = MoreDialog.Builder(context)
        builder.addBlockItem { goBlock(item) }
        builder.addReportItem { goReport(item) }
        builder.cancelButton().build().show()
    }

    /**
     * One page per attachment: the image loads from its url with placeholder 0, and the llBg view
     * is hidden on every page.
     */
    inner class MomentItemPicturePagerAdapter :
        BaseQuickAdapter<AttachmentEntity, BaseViewHolder>(com.ralrofen.moment.R.layout.item_moment_picture) {
        override fun convert(holder: BaseViewHolder, item: AttachmentEntity) {
            holder.getView<ImageView>(com.ralrofen.moment.R.id.iv).load(item.url, "option_normal", placeholder = 0)
            holder.getView<View>(com.ralrofen.moment.R.id.llBg).gone()
        }
    }
    /**
     * An empty attachment list hides both the pager and the counter and returns early. The counter
     * shows only for more than one photo and starts at scrollIndex+1, so scrollIndex 0 with 3
     * photos gives "1 / 3".
     */
    private fun initPhotos(holder: BaseViewHolder, item: SuccessStoryEntity) {
        val rv = holder.getView<RecyclerView>(R.id.rv_photos)
        val photoNum=holder.getView<TextView>(R.id.photo_num)
        if (item.attachments.isEmpty()) {
            rv.gone()
            photoNum.gone()
            return
        }
        rv.visible()
        photoNum.visible(item.attachments.size>1)
        photoNum.text=
            "${item.scrollIndex+1} / ${item.attachments.size}"

        // A new page adapter is created and filled with a copy of the attachments on every bind.
        val adapter = MomentItemPicturePagerAdapter()
        adapter.setList(item.attachments.toMutableList())
        // Each attachment becomes a PhotoEntity carrying the story's userId and the attachment id,
        // and the photo browser opens at the tapped position.
        adapter.setOnItemClickListener { _, _, position ->
            val list = ArrayList<PhotoEntity>()
            for (a in item.attachments) {
                val p = PhotoEntity(url = a.url)
                p.userId=item.userId
                p.attachId = a.id
                list.add(p)
            }
            val user=UserEntity(userId = item.userId)
            go("/common/photoBrowser") {
                withString("photos", JsonUtil.toJson(list))
                withInt("index",position)
                withString("user_entity",JsonUtil.toJson(user))
                withBoolean("is_preview",false)
                withBoolean("IS_BLOCK_FINISH_PAGE",true)
                withBoolean("IS_SHOW_REPORT",true)
            }
        }
        rv.adapter = adapter

        // Keeps the "current / total" indicator in step with the visible page
        val listener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Only idle states are handled, after the snap helper has settled on a page; a
                // position of -1, meaning no page is fully visible, leaves the counter unchanged.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                    val position = layoutManager.findFirstCompletelyVisibleItemPosition()
                    if (position >= 0) {
                        photoNum.text = "${position + 1} / ${recyclerView.adapter?.itemCount ?: 0}"
                    }
                }
            }
        }
        rv.addOnScrollListener(listener)
        // Starts the pager at the entity's scrollIndex; the scroll listener updates only the
        // counter text and does not write the page back into scrollIndex.
        rv.scrollToPosition(item.scrollIndex)


    }


    /**
     * Runs once per created holder rather than per bind, so pager setup done here is not repeated
     * on rebinds. onFlingListener is cleared first because PagerSnapHelper.attachToRecyclerView
     * throws when a fling listener is already set. A spacing of 5 dp is given to the item
     * decoration in both directions.
     */
    override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
        super.onItemViewHolderCreated(viewHolder, viewType)
        val rv = viewHolder.getView<RecyclerView>(R.id.rv_photos)
        rv.layoutManager = LinearLayoutManager(rv.context, LinearLayoutManager.HORIZONTAL, false)
        rv.onFlingListener = null
        val snap = PagerSnapHelper()
        snap.attachToRecyclerView(rv)
        val itemDecoration = 5.dp2Px()
        rv.addGridItemDecoration(itemDecoration, itemDecoration)
    }


}
