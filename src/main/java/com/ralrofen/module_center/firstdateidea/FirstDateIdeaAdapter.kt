/*
 * Binds first-date-idea cards in a RecyclerView. Each card shows the poster's avatar, name, info
 * line, category, location and content, plus like, chat and more buttons, a message box, and
 * photos or a video. convert fills one reused holder: buildInfo and buildLocation make its text,
 * initPhotos and initVideo set up its media, and like taps go to likeFirstDateIdea, which calls
 * applyLikeResult to undo the local change if the request fails. onItemViewHolderCreated sets up
 * the photo pager once per holder, before convert ever runs on it. The single sendEnable flag is
 * shared by every card: it is recomputed from the bound card's input on each bind and each text
 * change, then applied to the send button by changeSendEnable.
 */
package com.ralrofen.module_center.firstdateidea

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.FirstDateIdeaEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.provider.MessageProvider
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.view.UserCertifiedIconLayout
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.MasonGSYVideoPlayer
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack

import java.util.Locale

/**
 * goBlock and goReport are called only from the bottom dialog's block and report items. They hand
 * the tapped idea back to the owner of the adapter.
 */
class FirstDateIdeaAdapter(
    private val goBlock: (FirstDateIdeaEntity) -> Unit,
    private val goReport: (FirstDateIdeaEntity) -> Unit,
) :
    BaseQuickAdapter<FirstDateIdeaEntity, BaseViewHolder>(R.layout.item_first_date_idea) {

    /**
     * One flag for the whole adapter, not one per card. It holds whatever the last bound card or
     * the last changed input set, and changeSendEnable applies it to the button passed in.
     */
    private var sendEnable = false

    override fun convert(holder: BaseViewHolder, item: FirstDateIdeaEntity) {
        val likeCnt = holder.getView<TextView>(R.id.likeCnt)
        val input = holder.getView<EditText>(R.id.input_message)
        val sendMessage = holder.getView<TextView>(R.id.send_message)
        val inputLayout = holder.getView<LinearLayout>(R.id.ly_input)
        val certifiedIcon = holder.getView<UserCertifiedIconLayout>(R.id.certified_icon)
        // Joins the idea's place, city and state with the poster's country code, e.g. "Central
        // Park, Austin, TX, US".
        val location: String = buildLocation(
            item.place,
            item.cityName,
            item.stateAbbr,
            item.uCountryCode,
            item
        )
        //更多
        val moreBtn = holder.getView<ImageView>(R.id.ib_more)
        //添加蓝色的实名认证图标
        val certifiedUser = UserEntity().apply {
            // A UserEntity built only to carry membership and verified status, so the
            // certified-icon layout can be fed from the idea's fields.
            member = item.membership
            verified = item.verified
        }
        if (item.isHideProfile()) {
            certifiedIcon.gone()
        } else {
            certifiedIcon.visible()
            certifiedIcon.setUser(certifiedUser)
        }
        inputLayout.visible(item.showInput)
        input.hint = string(com.ralrofen.common.R.string.tips_first_date_idea_message)
        // A reused holder may still hold text typed for the previous item; a card starts empty.
        input.setText("")
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Text is trimmed, so whitespace alone such as "   " keeps the send button disabled.
            override fun afterTextChanged(s: Editable?) {
                sendEnable = input.text.trim().isNotEmpty()
                changeSendEnable(sendMessage)
            }

        })
        // This sets the button's enabled state and colour on bind from this card's own input,
        // before any text change happens.
        sendEnable = input.text.trim().isNotEmpty()
        changeSendEnable(sendMessage)
        // Sends whatever is in this holder's input to the idea's poster.
        sendMessage.click {//发送消息
            sendFirstDateIdea(holder, item)
        }


        //头像
        val iv_avatar = holder.getView<ImageView>(R.id.iv_avatar)
        // Hidden profiles get the hidden-circle drawable instead of the poster's avatar.
        iv_avatar.load(
            if (item.isHideProfile()) com.ralrofen.common.R.drawable.hidden_circle else item.avatar,
            "option_circle"
        )
        // The hidden flag is passed on, so the profile screen gets told the profile is hidden.
        iv_avatar.click {
            goProfile(
                userId = item.userId.toString(),
                from = "",
                hidden = item.isHideProfile(),
                context = iv_avatar.context
            )
        }
        //用户名
        val tv_username = holder.getView<TextView>(R.id.tv_username)
        // Locale.ROOT makes the uppercasing independent of the device language, for example the
        // Turkish dotted and dotless i.
        tv_username.text =
            if (tv_username.boolean(com.ralrofen.common.R.bool.username_need_cap)) {
                item.username.uppercase(Locale.ROOT)
            } else {
                item.username
            }
        // The name, info line, category and location all forward taps to the avatar, so each one
        // opens the same profile.
        tv_username.click { iv_avatar.performClick() }
        tv_username.setTextColor(tv_username.context.color(com.ralrofen.common.R.color.text_theme))


        // 内容详情
        val tv_content = holder.getView<ExpandableTextView>(R.id.tv_content)
        // Only the "&amp;" entity is turned back into "&"; other entities are left as they are.
        tv_content.setOriginalText(item.content.replace("&amp;", "&"))

        //用户信息
        val tv_my_info = holder.getView<TextView>(R.id.tv_my_info)
        // buildInfo already returns "" for hidden profiles, and the next line also removes the
        // view for them.
        tv_my_info.text = buildInfo(item)
        tv_my_info.click { iv_avatar.performClick() }
        if (item.isHideProfile()) tv_my_info.gone() else tv_my_info.visible()

        //Category
        val tv_category = holder.getView<TextView>(R.id.tv_category)
        val cateGory = item.category
        // The category line is a prefix string in the theme colour, not bold, followed by the
        // category. The span is built even when the category is empty, and the view is then
        // removed.
        tv_category.buildSpannableString {
            addText(
                string(com.ralrofen.common.R.string.category_start),
                true,
                {

                    config(
                        color = tv_category.context.color(com.ralrofen.common.R.color.text_theme),
                        isBold = false
                    ) { }

                }
            )
            addText(cateGory, true)
        }

        if (cateGory.isNotEmpty()) {
            tv_category.visible()
        } else {
            tv_category.gone()
        }

        tv_category.click { iv_avatar.performClick() }

        //用户详细信息
        val tv_info = holder.getView<TextView>(R.id.tv_info)
        // The location line is removed when there is no location or the profile is hidden.
        if (location.isEmpty() || item.isHideProfile()) {
            tv_info.gone()
        } else {
            tv_info.visible()
        }
        tv_info.buildSpannableString {
            addText(
                string(com.ralrofen.common.R.string.location_start),
                true,
                {
                    config(
                        color = tv_info.context.color(com.ralrofen.common.R.color.text_theme),
                        isBold = false
                    ) { }
                }
            )
            addText(location, true)
        }
        tv_info.click { iv_avatar.performClick() }
        //点赞功能
        //Likes
        val iv_like = holder.getView<LikeAnimView>(R.id.iv_like)
        // The current user's id falls back to "" when no one is logged in. That never equals a
        // real id, so the like button shows on every card then and is hidden only on the user's
        // own ideas.
        iv_like.visible(item.userId.toString() != UserManager.instance.user?.userId ?: "")
        // likedIdea is 1 when the current user has liked this idea and 0 when not.
        iv_like.isSelected = item.likedIdea == 1
        // The UI updates before the request is sent. For example, likedIdea 0 with 3 likes becomes
        // 1 with 4 likes, and the request goes out with status 1. Tapping again reverses this and
        // sends status 0.
        iv_like.click {
            iv_like.context.needVerify {
                if (item.likedIdea == 0) {
                    //手动变更点赞状态
                    item.likedIdea = 1
                    iv_like.isSelected = true
                    item.likeCnt = item.likeCnt + 1
                    likeCnt.text = item.likeCnt.toString()
                    // The count shows only when it is positive and the idea is not the user's own.
                    // Otherwise it is made invisible rather than gone, so its space is kept.
                    if (item.likeCnt>0){
                        if (item.userId.toString() != (UserManager.instance.user?.userId ?: ""))
                            likeCnt.visible()
                        else likeCnt.invisible()
                    }else{
                        likeCnt.invisible()
                    }
                    likeFirstDateIdea(holder, item, 1)
                } else {
                    //手动变更点赞状态
                    item.likedIdea = 0
                    iv_like.isSelected = false
                    item.likeCnt = item.likeCnt - 1
                    likeCnt.text = item.likeCnt.toString()
                    if (item.likeCnt>0){
                        if (item.userId.toString() != (UserManager.instance.user?.userId ?: ""))
                            likeCnt.visible()
                        else likeCnt.invisible()
                    }else{
                        likeCnt.invisible()
                    }
                    likeFirstDateIdea(holder, item, 0)
                }
            }
        }
        // The same count rule runs on bind, so a reused holder never keeps the previous item's
        // count or visibility.
        likeCnt.text = "${item.likeCnt}"
        if (item.likeCnt>0){
            if (item.userId.toString()!=(UserManager.instance.user?.userId?:""))
                likeCnt.visible()
            else likeCnt.invisible()
        }else{
            likeCnt.invisible()
        }

        // Any user font scale above 1 divides the base size of 15. For example, a scale of 1.5
        // gives a text size of 10, while a scale of 1 or less keeps 15.
        if (UserManager.instance.userSetFontScale>1f){
            likeCnt.textSize=15/UserManager.instance.userSetFontScale
        }else{
            likeCnt.textSize=15F
        }

        //评论功能
        val iv_comment = holder.getView<ImageView>(R.id.iv_comment)
        // The chat button is hidden on hidden profiles and on the user's own ideas.
        iv_comment.visible(!item.isHideProfile() && item.userId.toString() != UserManager.instance.user?.userId ?: "")
        iv_comment.click {
            // The click handler checks again for a hidden profile and for blockedMe == 1, showing
            // a toast in either case. Only otherwise does it open the chat screen, passing the
            // whole idea serialized to JSON.
            if (item.isHideProfile()) {
                ToastUtils.textToast(com.ralrofen.common.R.string.this_user_is_hidden)
                return@click
            } else if (item.blockedMe == 1) {
                ToastUtils.textToast(com.ralrofen.common.R.string.the_user_is_not_available_recently)
                return@click
            } else {
                go("/message/messageChat") {
                    withString("chat_user_item_data_key", JsonUtil.toJson(item))
                }
            }
        }

        // The more button is shown only on other users' ideas.
        moreBtn.visible(item.userId.toString() != UserManager.instance.user?.userId ?: "")
        moreBtn.click {
            showBottomDialog(item)
        }

        // The media frame is removed only when the idea has neither photos nor videos.
        if (item.attachments.isEmpty() && item.videoAttachments.isEmpty()) {
            //没有媒体文件
            holder.getView<View>(R.id.flMedia).gone()
        } else {
            //有媒体文件
            holder.getView<View>(R.id.flMedia).visible()
            if (item.attachments.isNotEmpty()) {
                initPhotos(holder, item)
            }
            // initVideo also runs for an item without a video, to hide a previous item's player.
            initVideo(holder, item)
        }

    }

    private var oldPosition = 0
    /**
     * A new pager adapter is built on every bind from the item's attachments. The counter starts
     * at scrollIndex + 1, e.g. "2 / 5", and shows only when there is more than one photo.
     */
    private fun initPhotos(holder: BaseViewHolder, item: FirstDateIdeaEntity) {
        holder.getView<RecyclerView>(R.id.rv_photos).apply {
            val rvPhotos = this
            val tvNum = holder.getView<TextView>(R.id.photo_num)
            if (item.attachments.isEmpty()) {
                rvPhotos.gone()
                tvNum.gone()
            } else {
                rvPhotos.visible()
                tvNum.visible(item.attachments.size > 1)
                tvNum.text = "${item.scrollIndex + 1} / ${item.attachments.size}"

                val adapter = MomentItemPicturePagerAdapter()
                adapter.setList(item.attachments.toMutableList())
                // Every attachment is turned into a PhotoEntity, and the photo browser opens at
                // the tapped position. content_id is filled from categoryId.
                adapter.setOnItemClickListener { _, _, position ->
                    //显示大图界面
                    val photoList = arrayListOf<PhotoEntity>()
                    for (attachmentEntity in item.attachments) {
                        val photo = PhotoEntity().apply {
                            attachId = attachmentEntity.id
                            userId = item.userId
                            url = attachmentEntity.url
                        }
                        photoList.add(photo)
                    }
                    val userEntity = UserEntity().apply { userId = item.userId }
                    val index = position
                    go("/common/photoBrowser") {
                        withString("photos", JsonUtil.toJson(photoList))
                        withInt("index", index)
                        withString("user_entity", JsonUtil.toJson(userEntity))
                        withBoolean("is_preview", false)
                        withBoolean("IS_BLOCK_FINISH_PAGE", true)
                        withBoolean("IS_SHOW_REPORT", true)
                        withString("content_id", item.categoryId.toString())
                    }
                }

                this.adapter = adapter
                // When the scroll state changes, the counter is read again from the first visible
                // page. For example, after snapping to the third of four photos, index 2 shows "3
                // / 4". It shows 0 as the total if the list has no adapter.
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    @SuppressLint("SetTextI18n")
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        (recyclerView.layoutManager as LinearLayoutManager).apply {
                            val index = findFirstVisibleItemPosition()
                            tvNum.text = "${index + 1} / ${recyclerView.adapter?.itemCount ?: 0}"
                        }
                    }
                })
                // Reopens the pager at the position stored on the item.
                this.scrollToPosition(item.scrollIndex)
            }

        }
    }

    /**
     * The player is released first, so a reused holder stops whatever it held for its previous
     * item. Only the first video is used.
     */
    private fun initVideo(holder: BaseViewHolder, item: FirstDateIdeaEntity) {
        val videoView = holder.getView<MasonGSYVideoPlayer>(R.id.videoView)
        val tvDuration = holder.getView<TextView>(R.id.videoDuration)
        videoView.release()
        if (item.videoAttachments.isEmpty()) {
            if (item.attachments.isEmpty()) {
                // With no video, photo visibility again follows the photo list alone, which undoes
                // a hide left by an earlier video item in this holder.
                holder.getView<View>(R.id.rv_photos).gone()
            } else {
                holder.getView<View>(R.id.rv_photos).visible()
            }
            videoView.gone()
            // Invisible keeps the label's space in the layout.
            tvDuration.visibility = View.INVISIBLE
        } else {
            //有视频文件
            holder.getView<View>(R.id.rv_photos).gone()
            videoView.visible()

            if (item.attachments.isNotEmpty()) {
                // The cover is the first photo's URL when the idea has photos. Otherwise it is the
                // video's own URL.
                videoView.loadCoverImage(item.attachments[0].url)
            } else {
                videoView.loadCoverImage(item.videoAttachments[0].url)
            }
            videoView.setUp(item.videoAttachments[0].url, true, "")
            // set full screen button
            videoView.fullscreenButton.click {
                // The fullscreen button opens the window fullscreen using this player's context.
                videoView.startWindowFullscreen(videoView.context, true, true)
            }
            // set callback about video on play\end\restart...etc.
            videoView.setVideoAllCallBack(object : GSYSampleCallBack() {
                // Once the player reports it is prepared, the duration label is hidden.
                override fun onPrepared(url: String?, vararg objects: Any?) {
                    super.onPrepared(url, *objects)
                    tvDuration.visibility = View.INVISIBLE
                }
            })

            val videoEntity = item.videoAttachments[0]
            //控制是否显示时间
            if (videoEntity.isShowDuration()) {
                tvDuration.visibility = View.VISIBLE
                tvDuration.text = videoEntity.getReformatDuration()
            } else {
                tvDuration.visibility = View.INVISIBLE
            }
        }
    }


    /**
     * Runs once for each new holder, not on each bind, so the layout manager, snap helper and
     * spacing are added to the photo list only once.
     */
    override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
        super.onItemViewHolderCreated(viewHolder, viewType)
        viewHolder.getView<RecyclerView>(R.id.rv_photos).apply {
            layoutManager = LinearLayoutManager(
                this.context,
                RecyclerView.HORIZONTAL,
                false
            )
            // PagerSnapHelper.attachToRecyclerView throws IllegalStateException if the list
            // already has an OnFlingListener, so any existing one is cleared first. The helper
            // then snaps to one photo per swipe.
            onFlingListener = null
            PagerSnapHelper().attachToRecyclerView(this)
            this.addGridItemDecoration(5.dp2Px(), 5.dp2Px())
        }
    }


    /**
     * Builds "age, gender, city, state, country". The gender lookup key is gender.id, or
     * genderValue when that id is 0. City, state and country are each left out when they are
     * empty, "NA" or "N/A". For example, 28 with city "NA", state "TX" and country "US" gives "28,
     * <gender>, TX, US".
     */
    private fun buildInfo(item: FirstDateIdeaEntity): String {
        val sb = StringBuilder()
        sb.append("${item.age}, ")
        sb.append(
            "${
                TypeConfig.instance.typeGender.getValueByKey(
                    if (item.gender.id == 0) item.genderValue else item.gender.id.toLong(),
                    true
                )
            }, "
        )
        val uCityName = item.uCityName
        if (uCityName.isNotEmpty() && uCityName != "NA" && uCityName != "N/A") {
            sb.append("${uCityName}, ")
        }
        val uStateAbbr = item.uStateAbbr
        if (uStateAbbr.isNotEmpty() && uStateAbbr != "NA" && uStateAbbr != "N/A") {
            sb.append("${uStateAbbr}, ")
        }
        val uCountryCode = item.uCountryCode
        if (uCountryCode.isNotEmpty() && uCountryCode != "NA" && uCountryCode != "N/A") {
            sb.append("${uCountryCode}")
        }
        //初始化用户年龄、性别、详细地址信息
        if (item.isHideProfile()) {
            return ""
        }
        return sb.toString()
    }


    /**
     * 举报、封禁对话框
     */
    private fun showBottomDialog(item: FirstDateIdeaEntity) {
        // A bottom dialog with block, report and cancel. Block and report pass the idea to the
        // constructor callbacks.
        val builder = MoreDialog.Builder(context)
        builder.addBlockItem { goBlock(item) }
        builder.addReportItem { goReport(item) }
        builder.cancelButton()
            .build()
            .show()
    }

    /**
     * Place comes first with its newlines removed, so "Central\nPark" becomes "CentralPark". City
     * and state are left out when they are empty, "NA" or "N/A". Country is only checked for null
     * or empty. For example, "Park", "NA", "TX", "US" gives "Park, TX, US".
     */
    private fun buildLocation(
        place: String?,
        city: String?,
        state: String?,
        country: String?,
        item: FirstDateIdeaEntity,
    ): String {
        val sb = StringBuilder()
        if (!place.isNullOrEmpty()) {
            sb.append(place.replace("\n", ""))
            sb.append(", ")
        }
        if (!city.isNullOrEmpty() && city != "NA" && city != "N/A") {
            sb.append(city)
            sb.append(", ")
        }
        if (!state.isNullOrEmpty() && state != "NA" && state != "N/A") {
            sb.append(state)
            sb.append(", ")
        }
        if (!country.isNullOrEmpty()) {
            sb.append(country)
        }
        return sb.toString()
    }

    /**
     * Success does nothing because convert has already changed the UI. An ApiException goes to
     * applyLikeResult to undo that change.
     */
    private fun likeFirstDateIdea(holder: BaseViewHolder, item: FirstDateIdeaEntity, status: Int) {
        ApiService.api.likeFirstDateIdeaList(
            item.perfectDateId,
            status
        )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {}, onError = { e ->
                applyLikeResult(status, item, holder, e)
            }))
    }

    /**
     * Reverts the optimistic like state when the request fails.
     */
    @SuppressLint("SetTextI18n")
    private fun applyLikeResult(
        status: Int,
        item: FirstDateIdeaEntity,
        holder: BaseViewHolder,
        e: ApiException,
    ) {
        // The same status that was sent picks the reversal. A failed like (status 1) sets
        // likedIdea back to 0 and lowers the count, e.g. from 4 to 3. A failed unlike restores 1
        // and adds one back. Visibility then follows the same count rule used in convert.
        if (status == 1) {
            item.likedIdea = 0
            holder.getView<LikeAnimView>(R.id.iv_like).isSelected = false
            item.likeCnt = item.likeCnt - 1
            val likeCnt = holder.getView<TextView>(R.id.likeCnt)
            likeCnt.text = item.likeCnt.toString()
            if (item.likeCnt>0){
                if (item.userId.toString() != (UserManager.instance.user?.userId ?: ""))
                    likeCnt.visible()
                else likeCnt.invisible()
            }else{
                likeCnt.invisible()
            }
        } else {
            item.likedIdea = 1
            holder.getView<LikeAnimView>(R.id.iv_like).isSelected = true
            item.likeCnt = item.likeCnt + 1
            val likeCnt = holder.getView<TextView>(R.id.likeCnt)
            likeCnt.text = item.likeCnt.toString()
            if (item.likeCnt>0){
                if (item.userId.toString() != (UserManager.instance.user?.userId ?: ""))
                    likeCnt.visible()
                else likeCnt.invisible()
            }else{
                likeCnt.invisible()
            }
        }
    }

    /**
     * The text is read from this holder's input and sent to the idea's poster only if a message
     * service is available. The success toast, clearing the input and disabling the button all
     * happen afterwards.
     */
    private fun sendFirstDateIdea(holder: BaseViewHolder, item: FirstDateIdeaEntity) {
        val edt = holder.getView<EditText>(R.id.input_message)
        MessageProvider.instance.service?.apply {
            sendMessage(
                edt.text.toString(),
                item.userId.toString(),
                "",
                10
            )
        }
        ToastUtils.messageToast(
            string(com.ralrofen.common.R.string.message_sent).lowercase(Locale.ROOT),
            toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS
        )
        edt.text.clear()
        // Clearing the text also fires the input's watcher. The flag is still set directly, so
        // this holder's button ends up disabled.
        sendEnable = false
        changeSendEnable(holder.getView<TextView>(R.id.send_message))
    }


    /**
     * Applies the shared flag to the given button: enabled with the theme colour when true,
     * disabled and grey when false.
     */
    private fun changeSendEnable(view: TextView) {
        view.isEnabled = sendEnable
        if (sendEnable) {
            view.setTextColor(context.color(com.ralrofen.libs.R.color.text_theme))
        } else {
            view.setTextColor(context.color(com.ralrofen.common.R.color.color_888888))
        }
    }

    /**
     * Shows one page per attachment, with no placeholder image. It hides each page's llBg view on
     * every bind.
     */
    inner class MomentItemPicturePagerAdapter :
        com.chad.library.adapter.base.BaseQuickAdapter<AttachmentEntity, com.chad.library.adapter.base.viewholder.BaseViewHolder>(
            com.ralrofen.moment.R.layout.item_moment_picture
        ) {
        override fun convert(holder: BaseViewHolder, item: AttachmentEntity) {
            val iv = holder.getView<ImageView>(com.ralrofen.moment.R.id.iv)
            iv.load(item.url, "option_normal", placeholder = 0)
            holder.getView<View>(com.ralrofen.moment.R.id.llBg).gone()
        }
    }
}
