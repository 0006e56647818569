/*
 * Builds the chat screen's message-list adapter and turns taps on its rows into navigation,
 * dialogs, websocket messages or HTTP calls. create makes a ConversationProviderMultiAdapter, then
 * initAdapter registers the footer, the diff callback, long-press handling and the clickable child
 * ids. initListener then maps each tapped id to a branch. A row may carry history fields and also
 * a webSocketData copy, so most branches read the webSocketData value when it is present and use
 * the history field otherwise. The network calls run through RxUtil.ioMain and the fragment's
 * loading wrapper, and their success callbacks update userEntity, extraUserData, the row and the
 * view model before redrawing.
 */
package com.ralrofen.message.fragment.merge

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.KEY_WINK
import com.ralrofen.common.action.WinkForVerifyFactor
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.common.dialog.WinkDialog
import com.ralrofen.common.event.CompanionStateChangeEvent
import com.ralrofen.common.event.SharePrivatePhoto
import com.ralrofen.common.event.SharePrivatePhotoEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.helper.PremiumWinkIconEntity
import com.ralrofen.common.helper.PremiumWinkLottieHelper
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.MsgCustomUnderlineTextView
import com.ralrofen.common.wink.PremiumWinkDialog
import com.ralrofen.libs.action.DelayAction
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.R
import com.ralrofen.message.activity.BurnAfterReadingImageActivity
import com.ralrofen.message.activity.PhotoLoadingFailActivity
import com.ralrofen.message.adapter.ConversationProviderMultiAdapter
import com.ralrofen.message.adapter.diffUtil.DiffConversationCallback
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.MessageReplyCacheEntity
import com.ralrofen.message.entity.MessageViewDetectedImg
import com.ralrofen.message.msgenum.MessageTypeIdEnum
import com.ralrofen.message.net.ChatApiService
import com.ralrofen.message.recall.MsgRecallEditHelper
import java.util.Locale
import ok.WsManager

/**
 * messageHelper handles recall, resend, emoji cancel and bolt-state updates. dataList, chatMerge,
 * extraUserData, userEntity, fragment, viewModel, views, context and lifecycleOwner are not
 * declared in this class; they are used as inherited members.
 */
class ConversationAdapterHelper(private var messageHelper: ConversationMessageHelper, handlerImpl: ChatFragmentHandlerImpl) :
    BaseConversationHelper(handlerImpl) {

    /**
     * Branches guarded with "!in unVisibleUserStatus" skip their action when the partner's status
     * is 3, 4 or 5. A null status is not in the array, so a null extraUserData or status lets the
     * action run.
     */
    private val unVisibleUserStatus = arrayOf(3, 4, 5)

    /**
     * Upper-cases the partner's username with Locale.ROOT so the result does not depend on the
     * device locale ("abc" becomes "ABC"). A null extraUserData gives an empty name and false for
     * the hide flag.
     */
    fun create(): ConversationProviderMultiAdapter {
        return ConversationProviderMultiAdapter(
            extraUserData?.username?.uppercase(Locale.ROOT) ?: "",
            extraUserData?.isHideProfile ?: false,
            lifecycleOwner
        ).also {
            // Both setup steps run inside also, so the adapter is fully wired before create
            // returns it.
            initAdapter(it)
            initListener(it)
        }
    }

    private fun initAdapter(adapter: ConversationProviderMultiAdapter) {
        // Adds a spacer layout below the last message.
        adapter.addFooterView(UIHelper.inflate(context, R.layout.chat_footer_space))
        // With this callback set, updates made through the adapter's diff APIs compare items with
        // DiffConversationCallback; the private-album callbacks below still use
        // notifyDataSetChanged.
        adapter.setDiffCallback(DiffConversationCallback())
        // Returning true in both paths consumes the long press, so no regular click follows it.
        // While chatMerge.isRequesting is set, the press does nothing else.
        adapter.setOnItemChildLongClickListener { _, view, position ->
            if (chatMerge.isRequesting) {
                return@setOnItemChildLongClickListener true
            }
            // messageHelper gets the whole list, the position and the pressed view, and decides
            // from these what to offer.
            messageHelper.recallOrCopyMessage(dataList, position, view)
            true
        }
        // Only ids registered here reach setOnItemChildClickListener. A new clickable view in an
        // item layout needs its id added here and a matching branch in initListener.
        adapter.addChildClickViewIds(
            R.id.img_send_failed, R.id.image_conversation,
            R.id.uploadPublicPhoto, R.id.uploadPrivatePhoto, R.id.checkOutSharePrivatePhoto,
            R.id.image_invite_upload_photo_conversation,
            R.id.image_private_changes_notify_others_conversation,

            R.id.allow_access_private, R.id.msgAcceptRequest,
            R.id.refused_access_private,

            R.id.tv_conversation, R.id.image_conversation_burn_receive,
            R.id.image_conversation_burn_send, R.id.iv_reply_image, R.id.learnMore,
            R.id.tvClickToSee, R.id.sticker_conversation,
            R.id.btn_conversation_reply,

            R.id.img_reaction_first, R.id.img_reaction_two, R.id.img_reaction_three,
            R.id.image_premium_wink_send, R.id.image_premium_wink_receive,

            R.id.ll_requestJoin,R.id.ll_accept_invite,

            R.id.tv_recall_edit
        )
        // image_conversation, tv_conversation and sticker_conversation are also click ids, so
        // these views react to both taps and long presses.
        adapter.addChildLongClickViewIds(R.id.image_conversation, R.id.reactionCl, R.id.tv_conversation, R.id.image_icon, R.id.image_anim, R.id.llVoice, R.id.sticker_conversation)
    }

    private fun initListener(adapter: ConversationProviderMultiAdapter) {
        // The blockedMe check runs before any branch, so while the partner's blockedMe is 1 every
        // child click is ignored, resend and reactions included.
        adapter.setOnItemChildClickListener { _, view, position ->
            if (extraUserData != null && extraUserData?.blockedMe == 1) { // the other user has blocked me, ignore clicks
                return@setOnItemChildClickListener
            }

            val actionIds = ArrayList<String>()
            val data = dataList[position]
            val reactionInfo = if (data.webSocketData == null) data.reactionInfo else data.webSocketData?.reactionInfo
            val msgId = if (data.webSocketData == null) data.historyId else data.webSocketData?.messageId
            when (view.id) {
                // The first, second and third reaction icons map to indexes 0, 1 and 2 of the live
                // reaction list, or of the history list when there is no live copy. The icon
                // tapped must have a matching entry in that list.
                R.id.img_reaction_three,
                R.id.img_reaction_first,
                R.id.img_reaction_two ->{
                    val item = dataList[position]
                    val reactions = if (item.webSocketData != null) item.webSocketData!!.reactionInfo else item.reactionInfo
                    val reactionType = when (view.id) {
                        R.id.img_reaction_first -> reactions[0].type
                        R.id.img_reaction_two -> reactions[1].type
                        R.id.img_reaction_three -> reactions[2].type
                        else -> -1
                    }
                    // The resolved reaction type and the row go to messageHelper, which cancels
                    // that emoji on the message.
                    messageHelper.cancelEmojiStatus(reactionType, item)
                }
                R.id.img_send_failed -> {
                    // Resend gets the full list and the position so messageHelper can find the
                    // failed row.
                    messageHelper.reSendFailedMessage(dataList, position)
                }
                R.id.iv_reply_image -> {
                    val data = dataList[position]
                    // A history row matches on the reply image URL and a live row on
                    // replyInfo.replyContent. If no photoBrowserList url equals the key,
                    // indexOfFirst gives -1, and viewGallery passes that on as the start index.
                    val data1 = if (data.webSocketData == null) data.replyInfo.replyImage.replyImageUrl else data.webSocketData?.replyInfo?.replyContent
                    val index = chatMerge.photoBrowserList.indexOfFirst { c ->
                        c.url == data1
                    }
                    viewGallery(index)
                }
                R.id.image_conversation -> {
                    val item = dataList[position]
                    // The failure screen opens only when the history url, the live local path and
                    // the live url are all null or empty; any one of them being present lets the
                    // tap continue.
                    if (item.url.isNullOrEmpty() && item.webSocketData?.localPhotoPath.isNullOrEmpty() && item.webSocketData?.url.isNullOrEmpty()) {
                        context.startActivity(Intent(context, PhotoLoadingFailActivity::class.java))
                        return@setOnItemChildClickListener
                    }
                    // A detectedStatus of 1 on either copy sends the websocket view request
                    // instead of opening the gallery.
                    if (item.detectedStatus == 1 || (item.webSocketData?.detectedStatus == 1)) {
                        seeBlurPhoto(adapter.getItem(position) as ChatMessageViewEntity)
                    } else {
                        // The row's id (live messageId first, else historyId) is looked up in
                        // photoBrowserDataSource, and its index becomes the gallery start
                        // position; an id that is not there gives -1.
                        viewGallery(chatMerge.photoBrowserDataSource.indexOf(item.webSocketData?.messageId ?: item.historyId))
                    }
                }
                R.id.sticker_conversation -> {
                    // A sticker with detectedStatus 1 on either copy ignores the tap.
                    if (dataList[position].detectedStatus == 1 || (dataList[position].webSocketData?.detectedStatus == 1)) {
                        return@setOnItemChildClickListener
                    }
                    val data = dataList[position]
                    // Same browser extras as viewGallery but over photoStickerList, started at the
                    // sticker's index in photoStickerDataSource, and without is_show_top_num.
                    go("/common/photoBrowser") {
                        withString("photos", JsonUtil.toJson(chatMerge.photoStickerList))
                        withInt("index", chatMerge.photoStickerDataSource.indexOf(data.webSocketData?.messageId ?: data.historyId))
                        withString("OPEN_FROM", "OPEN_FROM_chat")
                        withBoolean("IS_SHOW_REPORT", false)
                        withString("user_entity", JsonUtil.toJson(userEntity))
                        withBoolean("IS_BLOCK_FINISH_PAGE", true)
                        withString("PARAM_USER_ID", extraUserData?.userId)
                    }
                }

                R.id.checkOutSharePrivatePhoto,
                R.id.image_private_changes_notify_others_conversation -> {
                    // The share-private-photo notice and the privacy-change notice both open the
                    // partner's profile, tagged Message_Album.
                    goProfile((extraUserData as ListUserEntity).userId, from = "Message_Album")
                }
                R.id.image_invite_upload_photo_conversation -> {
                    // The guards run in order: the partner's hidden flag, then whether the current
                    // user hides their profile from this partner, then the status list. The
                    // profile opens, tagged Message_Chat, only when all three pass.
                    if (userEntity.hidden == 1) {// 由户隐藏了资料
                        return@setOnItemChildClickListener
                    }
                    if (UserManager.instance.user?.isHideProfileForUser(userEntity) == true) {
                        return@setOnItemChildClickListener
                    }

                    if (extraUserData?.status !in unVisibleUserStatus) {
                        goProfile((extraUserData as ListUserEntity).userId, from = "Message_Chat")
                    }
                }
                // The public upload button opens photo management with photo_type 1 and the
                // private button with 2; both use the same status guard.
                R.id.uploadPublicPhoto -> {
                    if (extraUserData?.status !in unVisibleUserStatus) {
                        go("/user/managePhoto") {
                            withInt("photo_type", 1)
                        }
                    }
                }
                R.id.uploadPrivatePhoto -> {
                    if (extraUserData?.status !in unVisibleUserStatus) {
                        go("/user/managePhoto") {
                            withInt("photo_type", 2)
                        }
                    }
                }
                // currentUserUnAvailable blocks the request card. A canAccessMyPrivate of 1 opens
                // the access-management screen, 2 grants access at once, and any other value does
                // nothing.
                R.id.msgAcceptRequest -> {
                    if (chatMerge.currentUserUnAvailable) {
                        return@setOnItemChildClickListener
                    }
                    when (userEntity.canAccessMyPrivate) {
                        1 -> {
                            if (extraUserData?.status !in unVisibleUserStatus) {
                                go("/user/ManagePhotoAccess")
                            }
                        }
                        2 -> {
                            if (extraUserData?.status !in unVisibleUserStatus) {
                                doAccessRequestPrivatePhoto(adapter, position)
                            }
                        }
                    }
                }
                // The request card's Allow and Decline.
                R.id.allow_access_private, R.id.refused_access_private -> {
                    // This card checks currentUserError, not the currentUserUnAvailable flag that
                    // msgAcceptRequest uses.
                    if (chatMerge.currentUserError) {
                        return@setOnItemChildClickListener
                    }
                    if (extraUserData?.status !in unVisibleUserStatus) {
                        // Both answers get the adapter and the row position so that their
                        // callbacks can update that row's stored status and redraw it.
                        if (view.id == R.id.allow_access_private) doAccessRequestPrivatePhoto(adapter, position)
                        else doRefusedRequestPrivatePhoto(adapter, position)
                    }
                }
                R.id.tv_conversation -> {
                    // Type and content come from the live copy when one exists, so a text row
                    // received over the websocket is matched on webSocketData.content.
                    val item = adapter.data[position] as ChatMessageViewEntity
                    val messageTypeId: Int?
                    val messageContent: String?
                    if (item.webSocketData == null) {
                        messageTypeId = item.messageType
                        messageContent = item.message
                    } else {
                        messageTypeId = item.webSocketData?.typeId
                        messageContent = item.webSocketData?.content
                    }
                    when {
                        // Text rows react only when the partner is a support account. Each check
                        // looks for a phrase, ignoring case, and opens its screen, so one tap can
                        // open several screens if the text holds several phrases. The sender test
                        // skips only rows where isHistoryItemSender and isWebSocketItemSender are
                        // both true.
                        messageTypeId == MessageTypeIdEnum.TEXT.value -> {
                            // These two phrases come from string resources, so they match the text
                            // of the current locale; the three later phrases are fixed English
                            // literals.
                            val matchSourceString = string(R.string.support_certified_place_holder)
                            val supportCommunityHolder = string(R.string.support_community_holder)
                            if (extraUserData?.isSupport() == true) {
                                if (messageContent != null && messageContent.contains(matchSourceString, true) && !(item.isHistoryItemSender() && item.isWebSocketItemSender())) {
                                    go("/user/verifications", success = {})
                                }
                                if (extraUserData?.isSupport() == true) {
                                    if (messageContent != null && messageContent.contains(supportCommunityHolder, true) && !(item.isHistoryItemSender() && item.isWebSocketItemSender())) {
                                        // Opens a browser on an address built from the guidelines
                                        // resource, and passes the same resource text as the
                                        // second argument.
                                        context.jumpPhoneBrowser("https://www.app.example/${string(com.ralrofen.common.R.string.community_guidelines_url)}", string(com.ralrofen.common.R.string.community_guidelines_url))
                                    }
                                }
                                if (extraUserData?.isSupport() == true) {
                                    if (messageContent != null && messageContent.contains("check the details", true) && !(item.isHistoryItemSender() && item.isWebSocketItemSender())) {
                                        go("/tabAppCenter/socialMediaBadges")
                                    }
                                }
                                if (extraUserData?.isSupport() == true) {
                                    if (messageContent != null && messageContent.contains("check it out", true) && !(item.isHistoryItemSender() && item.isWebSocketItemSender())) {
                                        go("/user/verifications")
                                    }
                                }
                                if (extraUserData?.isSupport() == true) {
                                    if (messageContent != null && messageContent.contains("applications page", true) && !(item.isHistoryItemSender() && item.isWebSocketItemSender())) {
                                        go("/tabAppCenter/socialMediaBadges")
                                    }
                                }
                            }


                        }
                        messageTypeId == MessageTypeIdEnum.VIDEO.value -> {
                            // The video entity takes the cover from the x_info local status and
                            // the url from the same copy the row uses.
                            val video = if (item.webSocketData == null) ProfileVideoEntity(coverUrl = item.xInfoLocalStatus().cover, url = item.url)
                            else ProfileVideoEntity(coverUrl = item.webSocketData!!.xInfoLocalStatus().cover, url = item.webSocketData!!.url)
                            goPlayVideo(video, extraUserData?.userId)
                        }
                        // A MESSAGE_TYPE_TRTC row starts a call through messageHelper.
                        messageTypeId == MessageTypeIdEnum.MESSAGE_TYPE_TRTC.value -> messageHelper.startCall()
                        messageTypeId == MessageTypeIdEnum.MESSAGE_TYPE_CHAT_ROOM_INVITE.value -> {
                            // The invitation's room id and name are parsed from x_info, and the
                            // name is trimmed before it is passed to the topic screen.
                            val chatRoomInviteInfo = if (item.webSocketData == null) item.xInfoChatRoomInviteInfo() else item.webSocketData!!.xInfoChatRoomInviteInfo()
                            go("/message/topicDetailActivity", context) {
                                withString("CHAT_ROOM_GROUP_ID", chatRoomInviteInfo.id)
                                withString("CHAT_ROOM_GROUP_TITLE", chatRoomInviteInfo.name.trim())
                            }
                        }

                        else -> {}
                    }
                }
                R.id.image_conversation_burn_receive -> {
                    // Received bolt images go to seeBurnImage and sent ones to seeBurnImageSelf.
                    // They differ in which read time stops a reopen and which messageHelper update
                    // follows.
                    seeBurnImage(adapter.getItem(position) as ChatMessageViewEntity)
                }
                R.id.image_conversation_burn_send -> {
                    seeBurnImageSelf(adapter.getItem(position) as ChatMessageViewEntity)
                }
                R.id.learnMore -> {
                    go("/user/authority")
                }
                R.id.tvClickToSee -> {
                    // Same websocket request as tapping a detected image_conversation.
                    seeBlurPhoto(adapter.getItem(position) as ChatMessageViewEntity)
                }
                R.id.btn_conversation_reply -> {
                    // A non-gold user who hides their profile from this partner is asked to unhide
                    // first. With no current user, both tests are false and the else path runs.
                    if (UserManager.instance.user?.isHideProfileForUser(userEntity) == true && UserManager.instance.user?.isGold == false) {
                        chatMerge.unHide()
                    } else {
                        // The gates run in order: needVerify, then a photo check that shows the
                        // upload tip when the user has no photos, then winkNeedVerify, and only
                        // then the WinkDialog. Its three callbacks lead to sendWink,
                        // sendTopicMsgByHttp and sendGreetingCardByHttp.
                        needVerify(context) {
                            if (UserManager.instance.user?.photos.isNullOrEmpty()) {
                                showUploadYourBestPhotoTip()
                            } else {
                                winkNeedVerify(context, skipPending = true) {
                                    WinkDialog(
                                        context, extraUserData as ListUserEntity, send = {
                                            sendWink(it)
                                        },
                                        chatMerge.fragment.childFragmentManager, lifecycleOwner.lifecycle,
                                        sendInviteChatroom = { winkMsg, roomId, roomName ->
                                            sendTopicMsgByHttp(winkMsg, roomId, roomName)
                                        },
                                        sendGreetingCard = { attachID, cardId, message ->
                                            sendGreetingCardByHttp(attachID, cardId, message)
                                        }).show()
                                }
                            }
                        }
                    }
                }
                R.id.image_premium_wink_send,
                R.id.image_premium_wink_receive-> {
                    // Sent and received premium wink images replay the same animation dialog.
                    showPremiumLottieDialog(adapter.getItem(position) as ChatMessageViewEntity)
                }
                R.id.ll_requestJoin->{
                    // ll_requestJoin accepts using the partner's user id and ll_accept_invite
                    // using the current user's id; see acceptRequest and acceptInvite.
                    acceptRequest(adapter.getItem(position) as ChatMessageViewEntity,position,adapter)
                }
                R.id.ll_accept_invite->{
                    acceptInvite(adapter.getItem(position) as ChatMessageViewEntity,position,adapter)
                }

                R.id.tv_recall_edit -> {
                    // The tapped view is passed along because editRecallMsg acts only on a
                    // MsgCustomUnderlineTextView.
                    editRecallMsg(adapter.getItem(position) as ChatMessageViewEntity, view)
                }
            }
        }
    }

    /**
     * Stops the view's countdown and refills the input box with the recalled message kept by
     * MsgRecallEditHelper. It then removes the cache entry and logs an analytics event. If nothing
     * is cached, the input is left alone, but the removal and the logging still run. Other view
     * types are ignored completely.
     */
    private fun editRecallMsg(item: ChatMessageViewEntity, view: View) {
        if (view is MsgCustomUnderlineTextView) {
            view.removeCountDown()
            val messageId = item.webSocketData?.messageId ?: item.historyId
            val cachedEntity = MsgRecallEditHelper.instance.getRecallMsgOriginItem(messageId)
            cachedEntity?.let {

                // Called before the input is refilled; the reply branch calls it again after
                // sendReplyMessage.
                chatMerge.replyMessageAction()
                // The live fields take precedence through ?:, and here the live message field is
                // read, not content as in the tv_conversation branch.
                val messageTypeId = it.webSocketData?.typeId ?: it.messageType
                val messageContent = it.webSocketData?.message ?: it.message

                when {
                    messageTypeId == MessageTypeIdEnum.TEXT.value -> {
                        views.etInput.apply {
                            setText(messageContent)
                            requestFocus()
                            // The cursor goes to the end of the restored text, or to 0 when the
                            // content is null.
                            setSelection(messageContent?.length ?: 0)
                            tag = "input_text"
                            showSoftInput(lifecycleOwner, this, 100)
                        }
                    }

                    // The quoted message is rebuilt from replyInfo and saved as JSON under a draft
                    // key ending in the partner's id: for id 42 the key ends in REPLY42, and for a
                    // null id it ends in null. Reply mode is then entered and the text restored.
                    messageTypeId == MessageTypeIdEnum.MESSAGE_TYPE_REPLY.value -> {
                        val replyInfo = it.webSocketData?.replyInfo ?: it.replyInfo
                        val replyCache = MessageReplyCacheEntity().apply {
                            content = replyInfo.replyContent
                            this.messageId = replyInfo.history_id
                            imageTypeUrl = replyInfo.replyImage.replyImageUrl
                            messageType = replyInfo.replyTypeId
                            voiceDuration = replyInfo.replyVoice.voiceDuration
                        }
                        SharedPreferenceUtil.put("KEY_USER_MSG_DRAFT_REPLY${extraUserData?.userId}", JsonUtil.toJson(replyCache))

                        //进入UI回复模式
                        chatMerge.sendReplyMessage(replyCache)
                        chatMerge.replyMessageAction()
                        views.etInput.apply {
                            setText(messageContent)
                            requestFocus()
                            setSelection(messageContent.length)
                            tag = "input_text"
                            showSoftInput(lifecycleOwner, this, 100)
                        }
                    }
                }
            }
            // The entry is removed from the companion map directly, while the lookup above went
            // through instance.
            MsgRecallEditHelper.recallMsgEditMap.remove(messageId)
            AnalysisHelper.logEvent("Unsend_Text_Message_Edit")
        }

    }

    /**
     * Accepts a companion invitation for the current user. The companion info comes from the
     * history copy first, else the live copy, and a missing companionId or user id is sent as an
     * empty string. On success, joinStatus becomes 1 on each copy that exists, the row is redrawn
     * and a CompanionStateChangeEvent with 2 is posted; an error shows a toast.
     */
    private fun acceptInvite(item: ChatMessageViewEntity, position: Int, adapter: ConversationProviderMultiAdapter){
        val companyInfo = item.companyInfo?:item.webSocketData?.companyInfo
        ApiService.api.acceptRequestCompanion(companyInfo?.companionId ?: "", UserManager.instance.user?.userId ?: "")
            .compose(RxUtil.ioMain()).compose(fragment.withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = { _ ->
                item.companyInfo?.let {
                    it.joinStatus = 1
                }
                item.webSocketData?.companyInfo?.let {
                    it.joinStatus = 1
                }
                adapter.notifyItemChanged(position)
                EventBusHelper.post(CompanionStateChangeEvent(companyInfo?.companionId ?: "", 2))
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
            }))
    }

    /**
     * Sends the same request as acceptInvite but with the partner's user id, and posts no
     * CompanionStateChangeEvent.
     */
    private fun acceptRequest(item: ChatMessageViewEntity, position: Int, adapter: ConversationProviderMultiAdapter) {
        val companyInfo = item.companyInfo?:item.webSocketData?.companyInfo
        ApiService.api.acceptRequestCompanion(companyInfo?.companionId ?: "", extraUserData?.userId ?: "")
            .compose(RxUtil.ioMain()).compose(fragment.withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = { _ ->
                item.companyInfo?.let {
                    it.joinStatus = 1
                }
                item.webSocketData?.companyInfo?.let {
                    it.joinStatus = 1
                }
                adapter.notifyItemChanged(position)
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
            }))
    }

    /**
     * Opens the shared photo browser over photoBrowserList at position, with reporting and the top
     * counter off and the partner's entity and id attached. Callers can pass -1 when the photo was
     * not found.
     */
    private fun viewGallery(position: Int) {
        go("/common/photoBrowser") {
            withString("photos", JsonUtil.toJson(chatMerge.photoBrowserList))
            withInt("index", position)
            withString("OPEN_FROM", "OPEN_FROM_chat")
            withBoolean("IS_SHOW_REPORT", false)
            withString("user_entity", JsonUtil.toJson(userEntity))
            withBoolean("IS_BLOCK_FINISH_PAGE", true)
            withString("PARAM_USER_ID", extraUserData?.userId)
            withBoolean("is_show_top_num", false)
        }
    }

    /**
     * For bolt images this user sent. On success the viewer opens only when result is 1, but
     * updateBoltMessageSelf runs either way. An ERROR_IM_BOLT_HAS_BEEN_READ error also runs that
     * update before the toast, and onComplete dismisses the loading state.
     */
    private fun seeBurnImageSelf(item: ChatMessageViewEntity) {
        val entity = if (item.webSocketData == null) item.xInfoLocalBoltInfo() else item.webSocketData!!.xInfoLocalBoltInfo()
        // Any positive iReadTime stops here; 0 or below goes on to the request.
        if (entity.iReadTime > 0) return
        val burnMsgId = item.webSocketData?.messageId ?: item.historyId
        ChatApiService.chat_api.getBoltMessage(burnMsgId).compose(RxUtil.ioMain()).compose(fragment.withLoading())
            .subscribe(HttpResultSubscriber(lifecycleOwner, onSuccess = {
                if (it.result == 1) {
                    fragment.startActivity(
                        Intent(
                            context,
                            BurnAfterReadingImageActivity::class.java
                        ).putExtra(
                            "bolt_image",
                            if (item.webSocketData == null) item.url else item.webSocketData!!.url
                        )
                    )
                }
                messageHelper.updateBoltMessageSelf(burnMsgId)
            }, onError = {
                if (it.code == ErrorCode.ERROR_IM_BOLT_HAS_BEEN_READ.code) {
                    messageHelper.updateBoltMessageSelf(burnMsgId)
                }
                ToastUtils.textToast(it.message)
            }, onComplete = {
                fragment.dismissLoading()
            })
            )
    }

    /**
     * The counterpart of seeBurnImageSelf for received images: it is gated on oppositeReadTime and
     * updates through updateBoltMessageOp.
     */
    private fun seeBurnImage(item: ChatMessageViewEntity) {
        val entity = if (item.webSocketData == null) item.xInfoLocalBoltInfo() else item.webSocketData!!.xInfoLocalBoltInfo()
        // Any positive oppositeReadTime stops here; 0 or below goes on to the request.
        if (entity.oppositeReadTime > 0) return
        val burnMsgId = item.webSocketData?.messageId ?: item.historyId
        ChatApiService.chat_api.getBoltMessage(burnMsgId).compose(RxUtil.ioMain()).compose(fragment.withLoading())
            .subscribe(HttpResultSubscriber(lifecycleOwner, onSuccess = {
                if (it.result == 1) {
                    fragment.startActivity(
                        Intent(
                            context,
                            BurnAfterReadingImageActivity::class.java
                        ).putExtra(
                            "bolt_image",
                            if (item.webSocketData == null) item.url else item.webSocketData!!.url
                        )
                    )
                }
                messageHelper.updateBoltMessageOp(burnMsgId)
            }, onError = {
                if (it.code == ErrorCode.ERROR_IM_BOLT_HAS_BEEN_READ.code) {
                    messageHelper.updateBoltMessageOp(burnMsgId)
                }
                ToastUtils.textToast(it.message)
            }, onComplete = {
                fragment.dismissLoading()
            })
            )
    }

    /**
     * Sends a MessageViewDetectedImg as JSON over the websocket, keyed by the row's historyId. If
     * getDefault returns null, nothing is sent and there is no feedback.
     */
    private fun seeBlurPhoto(messageItem: ChatMessageViewEntity) {
        WsManager.getDefault()
            ?.sendMessage(JsonUtil.toJson(MessageViewDetectedImg(message_id = messageItem.historyId)))
    }

    /**
     * Rejects private album access. On success canAccessMyPrivate becomes 3, an UN_SHARE event is
     * posted, the stored status for the row's room is updated to match, and the open chat's card
     * shows the answer.
     */
    private fun doRefusedRequestPrivatePhoto(adapter: BaseQuickAdapter<*, *>, position: Int) {
        // extraUserData?.userId.toString() yields the text "null" when there is no id.
        ApiService.api.rejectPrivateAlbum(extraUserData?.userId.toString()).compose(RxUtil.ioMain())
            .compose(fragment.withLoading())
            .subscribe(HttpResultSubscriber(lifecycleOwner, onSuccess = {
                userEntity.canAccessMyPrivate = 3
                EventBusHelper.post(
                    SharePrivatePhotoEvent(
                        SharePrivatePhoto.UN_SHARE_ACTION,
                        extraUserData?.userId.toString()
                    )
                )
                val data = adapter.data[position]
                if (data is ChatMessageViewEntity) {
                    val item = data
                    viewModel.updateRequestAccessPrivatePhotoStatus(
                        if (item.webSocketData == null) item.roomId else item.webSocketData!!.roomId,
                        userEntity.canAccessMyPrivate
                    )
                    // Both copies of the row are set so the card shows the answer whichever copy
                    // it reads; notifyDataSetChanged redraws every row, not just this position.
                    item.canAccessMyPrivate = 3; item.webSocketData?.canAccessMyPrivate = 3
                    adapter.notifyDataSetChanged()
                }
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
                fragment.dismissLoading()
            }))
    }

    /**
     * Grants private album access. On success canAccessMyPrivate becomes 1, a SHARE event is
     * posted, the row's room status is stored as 1, and the open chat's card shows the answer.
     */
    private fun doAccessRequestPrivatePhoto(adapter: BaseQuickAdapter<*, *>, position: Int) {
        // As in the rejection call, a missing partner id is sent as the text "null".
        ApiService.api.accessPrivateAlbum(extraUserData?.userId.toString()).compose(RxUtil.ioMain())
            .compose(fragment.withLoading())
            .subscribe(HttpResultSubscriber(lifecycleOwner, onSuccess = {
                userEntity.canAccessMyPrivate = 1
                EventBusHelper.post(
                    SharePrivatePhotoEvent(
                        SharePrivatePhoto.SHARE_ACTION,
                        extraUserData?.userId.toString()
                    )
                )
                val data = adapter.data[position]
                if (data is ChatMessageViewEntity) {
                    val item = data
                    viewModel.updateRequestAccessPrivatePhotoStatus(
                        if (item.webSocketData == null) item.roomId else item.webSocketData!!.roomId,
                        1)
                    // Both copies are set to 1 so the card updates whichever copy it reads.
                    item.canAccessMyPrivate = 1; item.webSocketData?.canAccessMyPrivate = 1
                    adapter.notifyDataSetChanged()
                }
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
                fragment.dismissLoading()
            }))
    }

    /**
     * Shown instead of the wink dialog when the user has no photos; the right button opens photo
     * management with jump_to_add set.
     */
    private fun showUploadYourBestPhotoTip() {
        CustomAlertDialog(
            context,
            title = string(com.ralrofen.common.R.string.label_upload_your_best_photos),
            content = string(com.ralrofen.common.R.string.tips_need_upload_photo),
            rightText = string(com.ralrofen.common.R.string.label_Add_Photos),
            rightBtnColor = com.ralrofen.common.R.color.text_theme,
            rightAction = {
                go("/user/managePhoto") {
                    withBoolean("jump_to_add", true)
                }
            }
        ).show()
    }

    /**
     * When the must_verify_action flag is true, the same action lambda is given both to a
     * WinkForVerifyFactor added to DelayAction and to setAction, and then execute is called.
     * Otherwise the action runs at once.
     */
    private fun winkNeedVerify(context: Context, skipPending: Boolean = false, action: () -> Unit) {
        if (boolean(com.ralrofen.common.R.bool.must_verify_action)) {
            DelayAction.instance.addFactor(
                WinkForVerifyFactor(
                    context,
                    skipPending,
                    action
                )
            ).setAction {
                action.invoke()
            }.execute()
        } else {
            action.invoke()
        }
    }

    /**
     * Sends a wink of winkType from the current user to userEntity, with an empty third argument.
     * On success it clears canWink on both user objects and in the view model for the room and
     * bumps curWinkCnt. It then posts UpdateUserStateEvent, logs analytics and may offer the rate
     * dialog. The contact-restriction error opens the initiate-contact dialog; other errors show a
     * toast.
     */
    private fun sendWink(winkType: String) {
        ApiService.api.sendWink(userEntity.userId, UserManager.instance.user?.userId ?: "", "", winkType)
            .compose(RxUtil.ioMain()).compose(fragment.withLoading())
            .subscribe(HttpResultSubscriber(lifecycleOwner, onSuccess = { _ ->
                userEntity.canWink = 0
                extraUserData?.canWink = 0
                viewModel.updateConversationCanWinkByRoomId(extraUserData?.roomId.toString(), 0)
                ServiceConfigManager.instance.configLiveDate.value!!.apply {
                    curWinkCnt += 1
                }
                SharedPreferenceUtil.put("KEY_WINK_COUnT_TODAY", 1)
                EventBusHelper.post(
                    UpdateUserStateEvent(
                        userId = userEntity.userId,
                        canWink = 0
                    )
                )
                val winkSelected = SharedPreferenceUtil.get(KEY_WINK, "")
                AnalysisHelper.logEvent(
                    "User_profile_Wink_Successful",
                    mapOf(
                        "Wink Types" to winkSelected,
                        "Default Setting" to if (winkSelected.isEmpty()) "1" else "0"
                    )
                )
                if (boolean(com.ralrofen.common.R.bool.new_append_rate_rule)) {
                    showRateUsDialog("key_is_show_rate_in_wink")
                } else {
                    if (UserManager.instance.user?.isGold == false && UserManager.instance.user?.isVerified == true) {
                        showRateUsDialog("key_is_show_rate_in_wink")
                    }
                }
            }, onError = {
                if (it.code == ErrorCode.CODE_ERROR_ONLY_INITIATE_CONTACT.code) {
                    CustomAlertDialog.getInitiateContactDialog(context).show()
                } else {
                    ToastUtils.textToast(it.message)
                }
            }, onComplete = {
            }))
    }

    /**
     * Shows the dialog only while the flag stored under form is false, then sets it to true. With
     * the false default, the first call shows it and later calls do nothing.
     */
    private fun showRateUsDialog(form: String) {
        if (!SharedPreferenceUtil.get(form, false)!!) {
            RateUsDialog(
                context
            ).show()
            SharedPreferenceUtil.put(form, true)
        }
    }

    /**
     * A wink that carries a chat-room invitation. Success clears canWink the same way sendWink
     * does, but it skips the count, the analytics and the rate dialog and shows a success toast
     * instead.
     */
    private fun sendTopicMsgByHttp(winkMsg: String, roomId: String, roomName: String) {
        ApiService.api.sendWinkForInviteChatRoom(userEntity.userId, UserManager.instance.user?.userId ?: "", winkMsg,
            roomId = roomId, roomName = roomName).compose(RxUtil.ioMain()).compose(fragment.withLoading())
            .subscribe(HttpResultSubscriber(lifecycleOwner, onSuccess = {
                userEntity.canWink = 0
                extraUserData?.canWink = 0
                viewModel.updateConversationCanWinkByRoomId(extraUserData?.roomId.toString(), 0)
                ToastUtils.textToast(com.ralrofen.common.R.string.label_wink_sent,
                    toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS,
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL, textSize = 15f, fontId = com.ralrofen.libs.R.font.hind_semibold)
            }, onError = { it ->
                if (it.code == ErrorCode.CODE_ERROR_ONLY_INITIATE_CONTACT.code) {
                    CustomAlertDialog.getInitiateContactDialog(context).show()
                } else {
                    ToastUtils.textToast(it.message)
                }
            }, onComplete = {
            }))
    }

    /**
     * Sends a greeting card with the engine name from resources. On success it shows a toast, adds
     * 1 to a stored counter that starts at 0 (the first success stores 1, the next 2) and logs the
     * new count.
     */
    private fun sendGreetingCardByHttp(attachID: String, cardId: String, message: String) {
        ApiService.api.sendGreetingCard(userEntity.userId, attachID, cardId, message, string(  com.ralrofen.common.R.string.greeting_card_engine))
            .compose(RxUtil.ioMain()).compose(fragment.withLoading()).subscribe(HttpResultSubscriber(lifecycleOwner, onSuccess = {
                ToastUtils.textToast(com.ralrofen.common.R.string.wink_success_tips,
                    toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS,
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL, textSize = 15f)
                var sendSuccess =
                    SharedPreferenceUtil.get("Popup_Card_Send_Success", 0)!!.toInt()
                sendSuccess += 1
                SharedPreferenceUtil.put("Popup_Card_Send_Success", sendSuccess)
                val map = HashMap<String, String>()
                map["Popup_Card_Send_Success"] = sendSuccess.toString()
                AnalysisHelper.logEvent(
                    "Popup_Card_Send_Success",
                    map
                )
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
            }))
    }

    /**
     * Parses x_info from the copy the row uses and looks up the premium wink by the parsed name
     * and id; a null result shows nothing. Any exception from parsing or lookup is logged through
     * Flog and swallowed, so a bad x_info only skips the dialog.
     */
    private fun showPremiumLottieDialog(item: ChatMessageViewEntity) {
        val x_info = if (item.webSocketData == null) item.x_info else item.webSocketData!!.x_info
        try {
            val iconInfo = JsonUtil.fromJson(x_info, PremiumWinkIconEntity::class.java)
            PremiumWinkLottieHelper.getPremiumWinkEntityFromXInfo(iconInfo.name,
                iconInfo.id)?.let {
                // The event name ends with the wink's name, so each wink logs under its own event.
                AnalysisHelper.logEvent("premium_wink_chat_page_click_lottie_play_${it.name}")
                PremiumWinkDialog(
                    context,
                    it,
                    onlyShowLottie = true
                ).show()
            }
        } catch (e: Exception) {
            Flog.e(e.message)
        }

    }
}
