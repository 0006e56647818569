/*
 * Builds the chat message list's view-type mapping and registers a row provider for each message
 * kind, usually as a sender and receiver pair, on a BaseProviderMultiAdapter of
 * ChatMessageViewEntity. The constructor arguments are handed to the providers that need them
 * while init runs and are not kept afterwards. For each row, getItemType takes the raw type id
 * from the entity's messageType, or from its webSocketData payload when that is present, and
 * passes it through getType. getType writes a normalized id into the shared type field, and
 * getItemType adds the receive offset when the current user is not the sender. getType reports its
 * result only through that field, so the call and the read of type must stay together inside one
 * getItemType call.
 */
package com.ralrofen.message.adapter

import androidx.lifecycle.LifecycleOwner

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.R
import com.ralrofen.libs.extend.boolean
import com.ralrofen.message.adapter.provider.album.accept.ConversationAlbumAcceptReceiverItemProvider
import com.ralrofen.message.adapter.provider.album.accept.ConversationAlbumAcceptSenderItemProvider
import com.ralrofen.message.adapter.provider.album.invite.upload.ConversationUploadPhotoReceiverItemProvider
import com.ralrofen.message.adapter.provider.album.invite.upload.ConversationUploadPhotoSenderItemProvider
import com.ralrofen.message.adapter.provider.album.notify.notify_private_photos.ConversationPrivatePhotoChangesReceiverItemProvider
import com.ralrofen.message.adapter.provider.album.notify.notify_private_photos.ConversationPrivatePhotoChangesSenderItemProvider
import com.ralrofen.message.adapter.provider.album.notify.notify_upload_photos.ConversationInviteUploadPhotoReceiverItemProvider
import com.ralrofen.message.adapter.provider.album.notify.notify_upload_photos.ConversationInviteUploadPhotoSenderItemProvider
import com.ralrofen.message.adapter.provider.album.request.ConversationAlbumRequestReceiverItemProvider
import com.ralrofen.message.adapter.provider.album.request.ConversationAlbumRequestSenderItemProvider
import com.ralrofen.message.adapter.provider.auto_reply.ConversationReceiveAutoReplyItemProvider
import com.ralrofen.message.adapter.provider.auto_reply.ConversationSendAutoReplyItemProvider
import com.ralrofen.message.adapter.provider.boost.ConversationSupportBoostReceiverItemProvider
import com.ralrofen.message.adapter.provider.boost.ConversationSupportBoostSendTextItemProvider
import com.ralrofen.message.adapter.provider.companion.ConversationReceiveCompanionInviteProvider
import com.ralrofen.message.adapter.provider.companion.ConversationReceiveCompanionJoinProvider
import com.ralrofen.message.adapter.provider.companion.ConversationReceiveCompanionLikeProvider
import com.ralrofen.message.adapter.provider.companion.ConversationReceiveCompanionRehostProvider
import com.ralrofen.message.adapter.provider.companion.ConversationSendCompanionInviteProvider
import com.ralrofen.message.adapter.provider.companion.ConversationSendCompanionJoinProvider
import com.ralrofen.message.adapter.provider.companion.ConversationSendCompanionLikeProvider
import com.ralrofen.message.adapter.provider.companion.ConversationSendCompanionRehostProvider
import com.ralrofen.message.adapter.provider.gold_benefits.ConversationReceiveGoldBenefitsItemProvider
import com.ralrofen.message.adapter.provider.gold_benefits.ConversationSendGoldBenefitsItemProvider
import com.ralrofen.message.adapter.provider.ideas.ConversationIdeasReceiverItemProvider
import com.ralrofen.message.adapter.provider.ideas.ConversationIdeasSenderItemProvider
import com.ralrofen.message.adapter.provider.image.ConversationBurnAfterReadingReceiveProvider
import com.ralrofen.message.adapter.provider.image.ConversationBurnAfterReadingSendProvider
import com.ralrofen.message.adapter.provider.image.ConversationImageReceiveItemProvider
import com.ralrofen.message.adapter.provider.image.ConversationImageSendItemProvider
import com.ralrofen.message.adapter.provider.image.ConversationPremiumWinkReceiveItemProvider
import com.ralrofen.message.adapter.provider.image.ConversationPremiumWinkSendItemProvider
import com.ralrofen.message.adapter.provider.invite.ConversationReceiverChatRoomInviteItemProvider
import com.ralrofen.message.adapter.provider.invite.ConversationSendChatRoomInviteItemProvider
import com.ralrofen.message.adapter.provider.invite_friend.ConversationReceiverInviteFriendItemProvider
import com.ralrofen.message.adapter.provider.like.ConversationLikeReceiverItemProvider
import com.ralrofen.message.adapter.provider.like.ConversationLikeSenderItemProvider
import com.ralrofen.message.adapter.provider.match.ConversationMatchReceiverItemProvider
import com.ralrofen.message.adapter.provider.match.ConversationMatchSenderItemProvider
import com.ralrofen.message.adapter.provider.recall.ConversationRecallReceiverItemProvider
import com.ralrofen.message.adapter.provider.recall.ConversationRecallSenderItemProvider
import com.ralrofen.message.adapter.provider.sticker.ConversationStickerAnimReceiveItemProvider
import com.ralrofen.message.adapter.provider.sticker.ConversationStickerAnimSendItemProvider
import com.ralrofen.message.adapter.provider.sticker.ConversationStickerCustomReceiveItemProvider
import com.ralrofen.message.adapter.provider.sticker.ConversationStickerCustomSendItemProvider
import com.ralrofen.message.adapter.provider.sticker.ConversationStickerIconReceiveItemProvider
import com.ralrofen.message.adapter.provider.sticker.ConversationStickerIconSendItemProvider
import com.ralrofen.message.adapter.provider.team_channel.ConversationReceiveTeamChannelItemProvider
import com.ralrofen.message.adapter.provider.text.ConversationReceiveTextItemProvider
import com.ralrofen.message.adapter.provider.text.ConversationSendTextItemProvider
import com.ralrofen.message.adapter.provider.text_reply.ConversationReceiveReplyTextItemProvider
import com.ralrofen.message.adapter.provider.text_reply.ConversationSendReplyTextItemProvider
import com.ralrofen.message.adapter.provider.theme.ConversationChangeThemeReceiverItemProvider
import com.ralrofen.message.adapter.provider.theme.ConversationChangeThemeSenderItemProvider
import com.ralrofen.message.adapter.provider.theme.ConversationClearThemeReceiverItemProvider
import com.ralrofen.message.adapter.provider.theme.ConversationClearThemeSenderItemProvider
import com.ralrofen.message.adapter.provider.tips.ConversationTipsReceiverItemProvider
import com.ralrofen.message.adapter.provider.tips.ConversationTipsSenderItemProvider
import com.ralrofen.message.adapter.provider.trtc_video.ConversationTRTCVideoReceiverItemProvider
import com.ralrofen.message.adapter.provider.trtc_video.ConversationTRTCVideoSenderItemProvider
import com.ralrofen.message.adapter.provider.unknow.ConversationUnKnowReceiverItemProvider
import com.ralrofen.message.adapter.provider.unknow.ConversationUnKnowSenderItemProvider
import com.ralrofen.message.adapter.provider.verify.ConversationReceiveSupportVerifyItemProvider
import com.ralrofen.message.adapter.provider.video.ConversationVideoReceiverItemProvider
import com.ralrofen.message.adapter.provider.video.ConversationVideoSenderItemProvider
import com.ralrofen.message.adapter.provider.voice.ConversationVoiceReceiverItemProvider
import com.ralrofen.message.adapter.provider.voice.ConversationVoiceSenderItemProvider
import com.ralrofen.message.adapter.provider.voice_call.ConversationVoiceCallReceiverItemProvider
import com.ralrofen.message.adapter.provider.voice_call.ConversationVoiceCallSenderItemProvider
import com.ralrofen.message.adapter.provider.wink.ConversationWinkReceiverItemProvider
import com.ralrofen.message.adapter.provider.wink.ConversationWinkSenderItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * chatUserName, chatUserIsHideProfile and lifecycleOwner are plain constructor parameters, not
 * properties, so providers get fixed values at construction; showing another partner name or
 * profile-hiding state needs a new adapter instance.
 */
class ConversationProviderMultiAdapter(
    chatUserName: String,
    chatUserIsHideProfile: Boolean,
    lifecycleOwner: LifecycleOwner
) :
    BaseProviderMultiAdapter<ChatMessageViewEntity>() {
    /**
     * Scratch state shared by getType and getItemType: it holds the base id of whichever entity
     * was typed last, not a per-item value, and it starts as the unknown id. It is public and
     * mutable, so outside writes are overwritten by the next getItemType call.
     */
    var type = MessageTypeIdEnum.MESSAGE_TYPE_UN_KNOW.value

    /**
     * The base adapter dispatches rows by item type, and each provider declares its own type, so
     * every id that getItemType can return (a base id, or a base id plus the receive offset) needs
     * a provider registered here to have a layout.
     */
    init {
        //文本
        addItemProvider(ConversationSendTextItemProvider())
        // Only some providers take chatUserName; here the receiving text row gets it while the
        // sending one does not.
        addItemProvider(ConversationReceiveTextItemProvider(chatUserName))
        //引用文本(回复)
        addItemProvider(ConversationSendReplyTextItemProvider())
        // The reply-text pair takes no constructor arguments, unlike the plain text receiver
        // above.
        addItemProvider(ConversationReceiveReplyTextItemProvider())
        //图片
        addItemProvider(ConversationImageSendItemProvider())
        addItemProvider(ConversationImageReceiveItemProvider())
        //Item 语音
        addItemProvider(ConversationVoiceSenderItemProvider(lifecycleOwner))
        // The two voice providers are the only ones given lifecycleOwner.
        addItemProvider(ConversationVoiceReceiverItemProvider(lifecycleOwner))
        // 视频
        addItemProvider(ConversationVideoSenderItemProvider())
        addItemProvider(ConversationVideoReceiverItemProvider())
        // Like
        addItemProvider(ConversationLikeSenderItemProvider(chatUserName))
        // Like, Match, the album pairs and several later groups get chatUserName on both the
        // sending and receiving side.
        addItemProvider(ConversationLikeReceiverItemProvider(chatUserName))
        // Match
        addItemProvider(ConversationMatchSenderItemProvider(chatUserName))
        addItemProvider(ConversationMatchReceiverItemProvider(chatUserName))
        // Wink
        addItemProvider(ConversationWinkSenderItemProvider())
        // chatUserIsHideProfile goes only to this wink receiver and to the receiving
        // companion-invite provider further down; the sending wink provider takes nothing.
        addItemProvider(ConversationWinkReceiverItemProvider(chatUserIsHideProfile))
        // Album
        addItemProvider(ConversationAlbumRequestSenderItemProvider(chatUserName))
        addItemProvider(ConversationAlbumRequestReceiverItemProvider(chatUserName))
        // Album accept follows the same pattern as album request: both directions take the
        // partner's name.
        addItemProvider(ConversationAlbumAcceptSenderItemProvider(chatUserName))
        addItemProvider(ConversationAlbumAcceptReceiverItemProvider(chatUserName))
        // Idea
        addItemProvider(ConversationIdeasSenderItemProvider())
        addItemProvider(ConversationIdeasReceiverItemProvider())
        // 未知类型
        addItemProvider(ConversationUnKnowSenderItemProvider())
        // These providers cover the unknown id, which getType falls back to for ids that fromInt
        // rejects and for bolt messages when the bolt resource flag is off.
        addItemProvider(ConversationUnKnowReceiverItemProvider())
        //已撤回
        addItemProvider(ConversationRecallSenderItemProvider())
        // Only the receiving recall row gets chatUserName; the sending one takes no arguments.
        addItemProvider(ConversationRecallReceiverItemProvider(chatUserName))
        //message_tips
        addItemProvider(ConversationTipsReceiverItemProvider())
        addItemProvider(ConversationTipsSenderItemProvider())
        //上传照片
        addItemProvider(ConversationUploadPhotoReceiverItemProvider(chatUserName))
        // Both upload-photo providers take chatUserName, unlike the invite-upload and
        // private-photo pairs registered next.
        addItemProvider(ConversationUploadPhotoSenderItemProvider(chatUserName))
        //支持Boost 发送方
        addItemProvider(ConversationSupportBoostSendTextItemProvider())
        //支持Boost 接收方
        addItemProvider(ConversationSupportBoostReceiverItemProvider())
        //邀请上传照片 接收方
        addItemProvider(ConversationInviteUploadPhotoReceiverItemProvider())
        //邀请上传照片 发送方
        addItemProvider(ConversationInviteUploadPhotoSenderItemProvider())
        //私照变化 接收方
        addItemProvider(ConversationPrivatePhotoChangesReceiverItemProvider())
        //私照变化 发送方
        addItemProvider(ConversationPrivatePhotoChangesSenderItemProvider())
        //语音视频通话Item 发送方
        addItemProvider(ConversationTRTCVideoSenderItemProvider(chatUserName))
        //语音视频通话Item 接收方
        addItemProvider(ConversationTRTCVideoReceiverItemProvider(chatUserName))
        //语音通话 发送方
        addItemProvider(ConversationVoiceCallSenderItemProvider())
        //语音通话 接收方
        addItemProvider(ConversationVoiceCallReceiverItemProvider())
        //阅后即焚 发送方
        addItemProvider(ConversationBurnAfterReadingSendProvider())
        //阅后即焚 接收方
        addItemProvider(ConversationBurnAfterReadingReceiveProvider())
        /*
                     *领取金币*/
        //领取金币 发送方
        addItemProvider(ConversationSendGoldBenefitsItemProvider())
        //领取金币 接收方
        addItemProvider(ConversationReceiveGoldBenefitsItemProvider())
        /*
                     *动画icon表情*/
        //动画icon表情 接收方
        addItemProvider(ConversationStickerAnimReceiveItemProvider())
        //动画icon表情 发送方
        addItemProvider(ConversationStickerAnimSendItemProvider())
        /*
                     *非动画icon表情*/
        //非动画icon表情 接收方
        addItemProvider(ConversationStickerIconReceiveItemProvider())
        //非动画icon表情 发送方
        addItemProvider(ConversationStickerIconSendItemProvider())
        //非动画Custom表情 接收方
        addItemProvider(ConversationStickerCustomReceiveItemProvider())
        //非动画Custom表情 发送方
        addItemProvider(ConversationStickerCustomSendItemProvider())
        // Theme
        addItemProvider(ConversationChangeThemeReceiverItemProvider(chatUserName))
        // In the theme group only the receiving providers take chatUserName.
        addItemProvider(ConversationChangeThemeSenderItemProvider())
        addItemProvider(ConversationClearThemeSenderItemProvider())
        addItemProvider(ConversationClearThemeReceiverItemProvider(chatUserName))
        // Invite
        addItemProvider(ConversationSendChatRoomInviteItemProvider(chatUserName))
        // Both chat-room invite providers get chatUserName.
        addItemProvider(ConversationReceiverChatRoomInviteItemProvider(chatUserName))
        // Only a receiving provider is registered for invite-friend messages; no sending
        // counterpart is added in this init.
        addItemProvider(ConversationReceiverInviteFriendItemProvider())
        // Auto reply
        addItemProvider(ConversationSendAutoReplyItemProvider(chatUserName))
        // Both auto-reply providers receive chatUserName.
        addItemProvider(ConversationReceiveAutoReplyItemProvider(chatUserName))
        // Companion
        addItemProvider(ConversationReceiveCompanionJoinProvider(chatUserName))
        // All six companion join, like and rehost providers receive chatUserName, in both
        // directions.
        addItemProvider(ConversationReceiveCompanionLikeProvider(chatUserName))
        addItemProvider(ConversationSendCompanionJoinProvider(chatUserName))
        addItemProvider(ConversationSendCompanionLikeProvider(chatUserName))
        addItemProvider(ConversationSendCompanionRehostProvider(chatUserName))
        addItemProvider(ConversationReceiveCompanionRehostProvider(chatUserName))
        // Team channel
        addItemProvider(ConversationReceiveTeamChannelItemProvider())
        // Companion invite
        addItemProvider(ConversationReceiveCompanionInviteProvider(chatUserIsHideProfile))
        // The sending companion-invite provider takes no arguments, while its receiving
        // counterpart above takes chatUserIsHideProfile.
        addItemProvider(ConversationSendCompanionInviteProvider())
        // Support verify
        addItemProvider(ConversationReceiveSupportVerifyItemProvider())
        // Premium wink
        addItemProvider(ConversationPremiumWinkSendItemProvider())
        // The premium wink pair takes no arguments, unlike the plain wink receiver.
        addItemProvider(ConversationPremiumWinkReceiveItemProvider())
    }

    /**
     * Returns the view type for the row at position: a sent message gets the normalized base id t,
     * and a received one gets t plus the MESSAGE_TYPE_FOR_RECEIVE value. Taking t as 3 and the
     * offset as 1000 just for the arithmetic, a sent message yields 3 and a received one yields
     * 1003. The providers' declared types must follow the same scheme.
     */
    override fun getItemType(data: List<ChatMessageViewEntity>, position: Int): Int {
        // position must be a valid index into data; outside that range the list access throws.
        val entity = data[position]
        // Received messages use the sender's type id shifted by MESSAGE_TYPE_FOR_RECEIVE
        return if (entity.webSocketData == null) {

            // With no webSocketData, the entity's own messageType is the id source and
            // isHistoryItemSender decides the direction. getType returns nothing; its result is
            // read from type on the next line.
            getType(entity.messageType)
            // type must be read only after getType has run for this same entity; reordering these
            // steps would return the previous row's id.
            when {
                // When isHistoryItemSender is true the base id is used unchanged; every other
                // case, false included, is treated as received and shifted.
                entity.isHistoryItemSender() -> type
                else -> type + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
            }
        } else {

            // This branch runs only when webSocketData was non-null at the check above, and the id
            // then comes from the payload's typeId instead of messageType.
            getType(entity.webSocketData!!.typeId)

            when {
                // For payload-backed entities the direction comes from isWebSocketItemSender, not
                // from the history check, so the two kinds of entity can decide differently.
                entity.isWebSocketItemSender() -> type
                else -> type + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
            }
        }
    }

    /**
     * Normalizes a raw id into the type field and has three outcomes: a recognized non-bolt id is
     * kept as its enum value; the bolt id is kept only when the bolt resource flag is true and
     * otherwise becomes the unknown id; and any exception sets the unknown id.
     */
    private fun getType(value: Int) {
        try {
            // Inside run the enum entry is the receiver, so this.value is the resolved entry's
            // value and not the raw argument.
            MessageTypeIdEnum.fromInt(value).run {
                // Only the bolt id gets the extra resource check; every other recognized id passes
                // straight through.
                type = if (this.value == MessageTypeIdEnum.MESSAGE_TYPE_BOLT.value) {
                    // The resource lookup is repeated on every call for a bolt message, so the
                    // choice follows whatever boolean() returns for need_message_bolt at that
                    // moment.
                    if (boolean(R.bool.need_message_bolt)) {
                        this.value
                    } else {
                        // With bolt messages turned off, they are typed as unknown and use the
                        // unknown providers registered in init.
                        MessageTypeIdEnum.MESSAGE_TYPE_UN_KNOW.value
                    }
                } else {
                    this.value
                }
            }
        } catch (e: Exception) {
            // The catch covers any Exception thrown by fromInt or by the resource lookup, so the
            // failure does not reach the adapter and the row is typed with the unknown id instead;
            // the exception is discarded without being logged.
            type = MessageTypeIdEnum.MESSAGE_TYPE_UN_KNOW.value
        }
    }
}
