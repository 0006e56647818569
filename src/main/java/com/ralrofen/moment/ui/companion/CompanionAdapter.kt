/*
 * Binds one companion event per row of a RecyclerView, filling an item_companion view with the
 * poster's avatar and name, the title, event type, place, start and end times, photos, details,
 * comment and like counts, an action button and, behind a resource flag, an overlapping strip of
 * attendee avatars. BaseQuickAdapter calls convert for each row, and convert hands parts of the
 * work to private helpers; setButtonStatus and expiredUi both branch on item.isExpired(). Most
 * user actions go back to the caller through the constructor callbacks. Likes are the exception:
 * this adapter updates the item, posts an EventBusHelper event and calls ApiService itself. Rows
 * are recycled, so several steps reset state that an earlier bind left behind.
 */
package com.ralrofen.moment.ui.companion

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.CompanionEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.LikeTimeLineBlogEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.support2AppName
import com.ralrofen.common.manager.CompanionTypeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.addSymbol
import com.ralrofen.libs.extend.boolean__3
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.moment.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The lambdas receive the row's CompanionEntity and do the real work for delete, join, block,
 * report, invite, accept invite, attendee list, duplicate, edit and discussion.
 * clickShowUserDialog defaults to a no-op. feedType and isPosts are stored but not read anywhere
 * in this class.
 */
class CompanionAdapter constructor(
    private val feedType: Int,
    private val isPosts: Boolean = false,
    private val clickDelete: (data: CompanionEntity) -> Unit,
    private val clickJoin: (data: CompanionEntity) -> Unit,
    private val clickBlock: (data: CompanionEntity) -> Unit,
    private val clickReport: (data: CompanionEntity) -> Unit,
    private val clickInvite: (data: CompanionEntity) -> Unit,
    private val clickAcceptInvite: (data: CompanionEntity) -> Unit,
    private val clickShowUserDialog: (data: CompanionEntity) -> Unit = {},
    private val clickDuplicate: (data: CompanionEntity) -> Unit,
    private val clickEdit: (data: CompanionEntity) -> Unit,
    private val clickDiscuss: (data: CompanionEntity) -> Unit,
): BaseQuickAdapter<CompanionEntity, BaseViewHolder>(R.layout.item_companion) {
    // Called for each bound row. The order of steps only matters where two steps touch the same
    // view; expiredUi recolours the title, times and details after they are filled. Text sizes for
    // the tip and value labels are applied last, so they override whatever the layout declared.
    override fun convert(holder: BaseViewHolder, item: CompanionEntity) {
        val tv_name = holder.getView<TextView>(R.id.tv_name)
        val tv_location = holder.getView<TextView>(R.id.tv_location)
        val iv_avatar = holder.getView<ImageView>(R.id.iv_avatar)
        val ib_more = holder.getView<ImageButton>(R.id.ib_more)

        val tv_content = holder.getView<ExpandableTextView>(R.id.tv_content)

        val sizeTip = holder.getView<TextView>(R.id.sizeTip)
        val eventSize = holder.getView<TextView>(R.id.eventSize)
        val locationDetail = holder.getView<TextView>(R.id.location_detail)

        val iv_time_start = holder.getView<ImageView>(R.id.iv_time_start)
        val iv_time_end = holder.getView<ImageView>(R.id.iv_time_end)

        // 照片列表
        initPhotosRecycler(holder, item)


        // 头像和昵称
        iv_avatar.load(if(item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.avatarThumb, "option_circle", error = com.ralrofen.common.R.drawable.default_avatar, placeholder = com.ralrofen.common.R.drawable.default_avatar, isAvatar = true)
        // A hidden poster's name is greyed; otherwise the theme colour is set again, because a
        // recycled row may still carry grey.
        if(item.needHidden()){
            tv_name.setTextColor(color(context, com.ralrofen.common.R.color.color_888888))
        }else{
            tv_name.setTextColor(color(context, com.ralrofen.common.R.color.text_theme))
        }
        // For a visible poster this builds "age, gender" and appends the address only when it is
        // non-empty, e.g. age 28 with an empty address gives "28, " followed by the gender text.
        // Without an address there is no trailing comma.
        tv_location.text = if(item.needHidden()) string(com.ralrofen.common.R.string.label_hidden_small) else {
            val address = item.location?.toDotAddress() ?: ""
            mutableListOf(item.age.toString(), TypeConfig.instance.typeGender.getValueByKey(item.gender, true)).apply {
                if (address.isNotEmpty()) add(address)
            }.joinToString(", ")
        }
        // The name is upper-cased with Locale.ROOT only when the username_need_cap bool resource,
        // read through boolean__3, is true.
        tv_name.text = if(tv_name.boolean__3(com.ralrofen.common.R.bool.username_need_cap)) support2AppName(StringUtils.deleteSugar(item.username)).uppercase(Locale.ROOT) else support2AppName(StringUtils.deleteSugar(item.username))

        var title = holder.getView<TextView>(R.id.title)
        val titleStr: String =  StringUtils.deleteSugar(item.title)?.replaceBlankLeaveOne("\n").orEmpty().addSymbol()
        val stringBuilder = StringBuilder()
        // updatedTime is in seconds and is multiplied by 1000 for SimpleDateFormat. A value of 0
        // means there is no update line. Otherwise the text reads "Update: " plus the date, then a
        // blank line before the title.
        if (item.updatedTime != 0L) {
            val simpleDateFormat =
                SimpleDateFormat("MM/dd/yyyy, HH:mm", Locale.US)
            val updateTime = simpleDateFormat.format(item.updatedTime * 1000)
            stringBuilder.append("Update: ")
            stringBuilder.append(updateTime).append("\n\n")
        }
        stringBuilder.append(titleStr)
        title.text = stringBuilder.toString()

        ib_more.click { showBottomDialog(item, context) }

        listOf(tv_name, tv_location, iv_avatar).clicks {
            goProfile(userId = item.userId, from = "Moments", hidden = item.needHidden(), context = context)
        }


        val eventType = holder.getView<TextView>(R.id.eventType)
        // Type 100 shows the poster's own otherEventDesc. If that is empty, it falls back to the
        // descr looked up in CompanionTypeManager by the type id. Any other type uses that lookup
        // directly.
        eventType.text = if (item.type.toString() == "100") {
            item.otherEventDesc?.run {
                if(isEmpty()){
                    CompanionTypeManager.instance.companionTypeList.find { it.id == item.type.toString() }?.descr
                }else this
            }
        } else {
            CompanionTypeManager.instance.companionTypeList.find { it.id == item.type.toString() }?.descr
        }


        val tv_destination = holder.getView<TextView>(R.id.destination)
        tv_destination.text = item.destination?.toDotAddress()
        // Location detail is shown only when it has non-blank text once trimmed. Null or
        // whitespace-only text hides the view.
        if (item.detailLocation != null) {
            val detailLocation = item.detailLocation
            if (detailLocation!!.trim().isNotEmpty()) {
                locationDetail.text = detailLocation.trim().replaceBlankLeaveOne("\n")

                locationDetail.visible();
            } else {
                locationDetail.gone()
            }
        } else {
            locationDetail.gone()
        }



        val startTime = holder.getView<TextView>(R.id.startTime)
        // departureTime and expectedTime are seconds, turned into Dates in milliseconds. Both get
        // the same timezoneAbbr suffix and go through formatTime.
        startTime.text = formatTime(Date(item.departureTime * 1000), "MMM dd, yyyy h:mm aa") + " " + item.timezoneAbbr
        val endTime = holder.getView<TextView>(R.id.endTime)
        Date(item.expectedTime * 1000).run {
            endTime.text = formatTime(this, "MMM dd, yyyy h:mm aa") + " " + item.timezoneAbbr
        }
        val mask = holder.getView<View>(R.id.mask)
        // The mask is hidden on every bind, whatever the event's state.
        mask.gone()


        // Must run on every bind: it resets isAllCaps and the button's click and colours for this
        // item.
        setButtonStatus(holder, item)
        expiredUi(holder, item)
        // Two or more line breaks separated only by whitespace collapse into a single blank line,
        // and "&amp;" is turned back into "&".
        tv_content.setOriginalText("Details："+ StringUtils.deleteSugar(item.describe.replace(Regex("(\\r?\\n(\\s*\\r?\\n)+)"),"\r\n\n").replace("&amp;","&")))

        // 评论+点赞
        initComment(holder, item)
        initLike(holder, item)




        val typeTip = holder.getView<TextView>(R.id.typeTip)
        val locationTip = holder.getView<TextView>(R.id.locationTip)
        val timeTip = holder.getView<TextView>(R.id.timeTip)
        // Above a user font scale of 1.3 the labels drop to 12sp and the two time lines to 11sp.
        // At 1.3 or below, all of them are 15sp.
        if (UserManager.instance.userSetFontScale > 1.3f) {
            typeTip.textSize = 12f
            eventType.textSize = 12f
            locationTip.textSize = 12f
            locationDetail.textSize = 12f
            sizeTip.textSize = 12f
            eventSize.textSize = 12f;
            tv_destination.textSize = 12f
            timeTip.textSize = 12f
            startTime.textSize = 11f
            endTime.textSize = 11f

        } else {

            typeTip.textSize = 15f
            eventType.textSize = 15f
            locationTip.textSize = 15f
            locationDetail.textSize = 15f
            sizeTip.textSize = 15f
            eventSize.textSize = 15f;
            tv_destination.textSize = 15f
            timeTip.textSize = 15f
            startTime.textSize = 15f
            endTime.textSize = 15f
        }


        // The attendee strip is built only when the fun_event_logic_optimization bool, read
        // through boolean__4, is true; the two time icons are hidden in that case. Without the
        // flag, this block leaves these views alone.
        if (boolean__4(com.ralrofen.common.R.bool.fun_event_logic_optimization)){
            iv_time_start.gone()
            iv_time_end.gone()

            val tv_attendees_number = holder.getView<TextView>(R.id.tv_attendees_number)
            val rv_attendees = holder.getView<RecyclerView>(R.id.rv_attendees)

            rv_attendees.visible()
            tv_attendees_number.visible()

            tv_attendees_number.text = string(R.string.label_attendees_number,item.attendeesNum)

            // With more than four attendees only the first four are kept. Four or fewer keep the
            // full list. For example, 6 attendees give entries 0 to 3, which are then reversed
            // before display.
            item.attendees?.let { attendees ->
                val data = attendees.run {
                    if (attendees.size > 4) take(4) else null
                } ?: item.attendees

                val companionAttendeesCoverAdapter = CompanionAttendeesCoverAdapter()
                companionAttendeesCoverAdapter.setList(data?.reversed())
                // Tapping any avatar or the count opens the same attendee dialog for the whole
                // event. The tapped position is not used.
                companionAttendeesCoverAdapter.setOnItemClickListener { adapter, view, position ->
                    clickShowUserDialog.invoke(item)
                }
                tv_attendees_number.click {
                    clickShowUserDialog.invoke(item)
                }
                rv_attendees.adapter = companionAttendeesCoverAdapter
                val linearLayoutManager = LinearLayoutManager(rv_attendees.context, RecyclerView.HORIZONTAL, false)
                // stackFromEnd lays the row out from its right edge, and it is paired with the
                // reversed list.
                linearLayoutManager.stackFromEnd = true
                rv_attendees.layoutManager = linearLayoutManager
                // Only one decoration is ever expected. Removing the old one keeps recycled rows
                // from stacking a further -8dp overlap on every bind.
                if (rv_attendees.itemDecorationCount > 0) {
                    rv_attendees.removeItemDecorationAt(0)
                }
                rv_attendees.addItemDecoration(object : RecyclerView.ItemDecoration() {
                    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                        // Overlap the attendee avatars, except for the last one
                        val position = parent.getChildAdapterPosition(view)
                        // Every avatar except the last in data gets a negative right offset of 8dp
                        // converted to pixels. With density 3.0 that is -24px, so each avatar
                        // slides under its neighbour.
                        if (position != (data?.size ?: 0) - 1) {
                            outRect.right = -(8 * parent.resources.displayMetrics.density).toInt()
                        }
                    }
                })
            } ?: run {
                // A recycled row drops the previous event's avatars and click, as a new row has none.
                rv_attendees.adapter = null
                tv_attendees_number.setOnClickListener(null)
            }
        }
    }




    // Drives the join button from item.buttonStatus, but only while the event is not expired.
    // Expired events hide both the button and the invite link.
    private fun setButtonStatus(holder: BaseViewHolder, item: CompanionEntity) {
        val requestJoin = holder.getView<TextView>(R.id.requestJoin)
        // Case 3 turns caps off, so every bind turns them back on first; otherwise a recycled row
        // would keep the mixed-case text.
        requestJoin.isAllCaps = true;
        val ivAttending = holder.getView<ImageView>(R.id.iv_attending)
        val llRequestJoin = holder.getView<LinearLayout>(R.id.ll_requestJoin)
        val tvInviteOthers = holder.getView<CustomUnderlineTextView>(R.id.tv_invite_others)


        // 首先判断eventStutus
        if (!item.isExpired()) {
            llRequestJoin.visible()
            when (item.buttonStatus) {

                // Status 0: the user is not in the event. anyoneCanAttend == 1 gives the "attend"
                // label, and any other value gives "request to attend". Both labels lead to
                // clickJoin.
                0 -> {
                    tvInviteOthers.gone()
                    ivAttending.gone()
                    if (item.anyoneCanAttend == 1) {
                        llRequestJoin.background = drawable(context, com.ralrofen.common.R.drawable.shape_request_companion_btn)
                        requestJoin.setTextColor(color(context, com.ralrofen.common.R.color.text_theme))
                        requestJoin.text = string(com.ralrofen.common.R.string.label_attend)
                    } else {
                        llRequestJoin.background = drawable(context, com.ralrofen.common.R.drawable.shape_request_companion_btn)
                        requestJoin.setTextColor(color(context, com.ralrofen.common.R.color.text_theme))
                        requestJoin.text = string(com.ralrofen.common.R.string.request_to_attend)
                    }
                    llRequestJoin.click { clickJoin.invoke(item) }

                }
                // Status 1: the button reads "event discussions" and the invite link is shown.
                // With status 1 both are active. Any other status greys them and replaces their
                // clicks with empty handlers.
                1 -> {
                    ivAttending.gone()
                    tvInviteOthers.visible()
                    tvInviteOthers.click { clickInvite.invoke(item) }
                    tvInviteOthers.setTextColor(color(context, com.ralrofen.common.R.color.text_theme))
                    requestJoin.text = string(com.ralrofen.common.R.string.label_event_discussions)
                    if (item.status == 1) {
                        llRequestJoin.background = drawable(context, com.ralrofen.common.R.drawable.shape_request_companion_btn)
                        requestJoin.setTextColor(color(context, com.ralrofen.common.R.color.text_theme))

                        llRequestJoin.click {
                            clickDiscuss.invoke(item)
                        }
                    } else {
                        tvInviteOthers.click {  }
                        tvInviteOthers.setTextColor(color(context, com.ralrofen.common.R.color.color_888888))
                        llRequestJoin.background = drawable(context, com.ralrofen.common.R.drawable.shape_requestion_companion_btn_disable)
                        requestJoin.setTextColor(color(context, com.ralrofen.common.R.color.color_888888))

                        llRequestJoin.click {

                        }

                    }

                }
                // Status 2: shows the attending icon, and the button opens the discussion.
                2 -> {
                    tvInviteOthers.gone()
                    ivAttending.visible()
                    llRequestJoin.background = drawable(context, com.ralrofen.common.R.drawable.shape_request_companion_btn)
                    requestJoin.setTextColor(color(context, com.ralrofen.common.R.color.text_theme))
                    requestJoin.text = string(com.ralrofen.common.R.string.label_attending_discuss)
                    llRequestJoin.click { clickDiscuss.invoke(item) }


                }
                // Status 3: a request is pending, so the button is greyed, keeps mixed case and
                // gets an empty click.
                3 -> {
                    tvInviteOthers.gone()
                    ivAttending.gone()
                    llRequestJoin.background = drawable(context, com.ralrofen.common.R.drawable.shape_requestion_companion_btn_disable)
                    requestJoin.setTextColor(color(context, com.ralrofen.common.R.color.color_888888))
                    requestJoin.text = string(com.ralrofen.common.R.string.label_requested)
                    requestJoin.isAllCaps = false
                    llRequestJoin.click { }
                }

                // Status 4: an invitation is waiting, and the button goes to clickAcceptInvite.
                4 -> {
                    tvInviteOthers.gone()
                    ivAttending.gone()
                    llRequestJoin.background = drawable(context, com.ralrofen.common.R.drawable.shape_request_companion_btn)
                    requestJoin.setTextColor(color(context, com.ralrofen.common.R.color.text_theme))
                    requestJoin.text = string(com.ralrofen.common.R.string.label_accept_invite)
                    llRequestJoin.click { clickAcceptInvite.invoke(item) }
                }
            }
        } else {
            tvInviteOthers.gone()
            llRequestJoin.gone()
        }


    }




    // Formats the date with Locale.US, lower-cases the whole string, then title-cases only its
    // first character. The month name keeps its capital, while the AM/PM marker from "aa" becomes
    // "am" or "pm".
    private fun formatTime(time: Date, dateFormat: String): String {
        val simpDate = SimpleDateFormat(dateFormat, Locale.US)
        val format = simpDate.format(time)
        return format.lowercase().replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString() }

    }

    // The menu depends on ownership. If the current user's id matches item.userId, it offers EDIT
    // (only while the event is neither expired nor started), DUPLICATE and delete. Anyone else
    // gets report and block. A null current user never counts as the owner.
    private fun showBottomDialog(item: CompanionEntity, context: Context) {
        val isMine = item.userId == UserManager.instance.user?.userId

        val bottomDialogs = MoreDialog.Builder(context).run {
            if (isMine) {
                if(!item.isExpired() && !item.isStart()) addItem(MoreDialog.Item(com.ralrofen.common.R.drawable.ic_report, "EDIT") to { clickEdit.invoke(item) })
                addItem(MoreDialog.Item(com.ralrofen.common.R.drawable.ic_report, "DUPLICATE") to { clickDuplicate.invoke(item) })
                addDeleteItem { clickDelete.invoke(item) }
            } else {
                addReportItem { clickReport.invoke(item) }
                addBlockItem { clickBlock.invoke(item) }
            }
        }
        bottomDialogs.cancelButton(
            typeface = ResourcesCompat.getFont(context, com.ralrofen.libs.R.font.mm_hind_semi_bold)
        ).build().show()
    }







    // Displays one picture URL per page in the photos strip, loaded with radius 0. It is inner
    // only so that initPhotosRecycler can create it per row.
    inner class CompanionItemPicturePagerAdapter() : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_companion_picture) {
        override fun convert(holder: BaseViewHolder, item: String) {
            val iv = holder.getView<ImageView>(R.id.iv)
            iv.load(item, "option_normal", radius = 0)
        }

    }

    // The photo-count label is hidden on every bind. backGroundUrl, when present, replaces the
    // attachments, so only that one image is shown. The strip is hidden only when there is no
    // background and attachments is a non-null empty list; a null attachments list leaves it
    // visible and empty.
    private fun initPhotosRecycler(holder: BaseViewHolder, item: CompanionEntity) {
        val photos = holder.getView<RecyclerView>(R.id.photos)
        holder.getView<TextView>(R.id.photo_num).gone()
        if (item.backGroundUrl.isNullOrEmpty() && item.attachments?.isEmpty() == true){
            photos.gone()
            return
        }
        photos.visible();

        photos.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        // PagerSnapHelper.attachToRecyclerView throws when the RecyclerView already has an
        // OnFlingListener. A recycled row keeps the listener from its earlier bind, so it is
        // cleared before a new helper attaches.
        photos.onFlingListener = null
        PagerSnapHelper().attachToRecyclerView(photos)
        val adapter = CompanionItemPicturePagerAdapter()
        if(item.backGroundUrl.isNullOrEmpty()){
            adapter.setList(ArrayList<String>().apply {
                item.attachments?.forEach {
                    add(it.url)
                }
            })
        }else{
            adapter.setList(listOf(item.backGroundUrl!!))
        }
        // The browser gets the same source the strip shows: one PhotoEntity made from the
        // background URL, otherwise the attachments, or an empty list. A negative position is
        // clamped to 0.
        adapter.setOnItemClickListener { _,_, position ->
            val list = item.backGroundUrl.takeIf { !it.isNullOrEmpty() }?.run {
                arrayListOf(PhotoEntity(url=item.backGroundUrl!!))
            } ?: (item.attachments ?: ArrayList())
            // When no user is signed in, the UserEntity carries an empty id.
            val userEntity = UserEntity(userId = UserManager.instance.user?.userId ?: "")
            go("/common/photoBrowser") {
                withString("photos", JsonUtil.toJson(list))
                withInt("index", if (position < 0) 0 else position)
                withString("PARAM_USER_ID", UserManager.instance.user?.userId)
                withString("user_entity", JsonUtil.toJson(userEntity))
                withString("companionId", item.companionId)
            }
        }
        photos.adapter = adapter

    }

    private fun initComment(holder: BaseViewHolder, item: CompanionEntity) {
        val tv_comment_count = holder.getView<TextView>(R.id.tv_comment_count)
        val iv_message = holder.getView<ImageView>(R.id.iv_message)
        // A count of zero or less shows empty text, so the icon stands alone.
        if (item.commentsCnt > 0) {
            tv_comment_count.text = item.commentsCnt.toString()
        } else {
            tv_comment_count.text = ""
        }
        // Above scale 1.0 the size is 15 divided by the scale; a scale of 1.5 gives 10sp. At 1.0
        // or below it stays 15sp.
        if (UserManager.instance.userSetFontScale > 1.0f) {
            tv_comment_count.textSize = 15 / UserManager.instance.userSetFontScale
        } else {
            tv_comment_count.textSize = 15f
        }

    }


    private fun initLike(holder: BaseViewHolder, item: CompanionEntity) {
        val iv_heart = holder.getView<LikeAnimView>(R.id.iv_heart)
        val tv_like_count = holder.getView<TextView>(R.id.tv_like_count)
        // Any non-zero liked value shows the heart as selected.
        iv_heart.isSelected = (item.liked != 0)
        // Invisible, rather than gone, keeps the heart from shifting when the count hides.
        if (item.likedCnt > 0) {
            tv_like_count.text = item.likedCnt.toString()
            tv_like_count.visible()
        } else {
            tv_like_count.invisible()
        }
        // The toggle runs inside needVerify's block. It flips the heart, then changes liked and
        // likedCnt on the item before any server reply. With 5 likes, liking gives 6; unliking
        // from 1 gives 0 and hides the count.
        listOf(iv_heart, tv_like_count).clicks {
            needVerify(context) {
                iv_heart.isSelected = !iv_heart.isSelected
                var likeType = 1
                if (iv_heart.isSelected) {
                    likeType = 1
                    item.liked = 1
                    item.likedCnt = item.likedCnt + 1
                } else {
                    likeType = 0
                    item.liked = 0
                    item.likedCnt = item.likedCnt - 1
                }

                if (item.likedCnt > 0) {
                    tv_like_count.text = item.likedCnt.toString()
                    tv_like_count.visible()
                } else {
                    tv_like_count.invisible()
                }
                likeAction(likeType, item)
            }
        }
        // Same 15 divided by scale rule as the comment count.
        if (UserManager.instance.userSetFontScale > 1.0f) {
            tv_like_count.textSize = 15 / UserManager.instance.userSetFontScale
        } else {
            tv_like_count.textSize = 15f
        }
    }

    // Posts LikeTimeLineBlogEvent with the new state first, then sends type 1 (like) or 0 (unlike)
    // to the server. On success liked is set to type again. On error only likedCnt on the item is
    // moved back by one; the row is not redrawn here.
    private fun likeAction(type: Int, item: CompanionEntity) {
        EventBusHelper.post(LikeTimeLineBlogEvent(item.companionId, type == 1))
        ApiService.api.setCompanionLike(item.companionId, type).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber<BooleanEntity>(onSuccess = {
            item.liked = type
        }, onError = {
            when(type) {
                1 -> item.likedCnt = item.likedCnt - 1
                0 -> item.likedCnt = item.likedCnt + 1
            }
        }))
    }



    // Expired events draw the title, type, location, times, details and attendee count in the grey
    // color_888888, and live ones in the theme colour. Every bind sets the colour again for
    // recycled rows.
    private fun expiredUi(holder: BaseViewHolder, item: CompanionEntity) {
        val color = if(!item.isExpired())  color(context, com.ralrofen.common.R.color.text_theme) else color(context, com.ralrofen.common.R.color.color_888888)


        holder.getView<TextView>(R.id.title).setTextColor(color)

        holder.getView<TextView>(R.id.typeTip).setTextColor(color)
        holder.getView<TextView>(R.id.eventType).setTextColor(color)


        holder.getView<TextView>(R.id.locationTip).setTextColor(color)
        holder.getView<TextView>(R.id.destination).setTextColor(color)
        holder.getView<TextView>(R.id.location_detail).setTextColor(color)


        holder.getView<TextView>(R.id.timeTip).setTextColor(color)
        holder.getView<TextView>(R.id.startTime).setTextColor(color)
        holder.getView<TextView>(R.id.endTime).setTextColor(color)

        holder.getView<TextView>(R.id.tv_content).setTextColor(color)

        holder.getView<TextView>(R.id.tv_attendees_number).setTextColor(color)



    }

}
