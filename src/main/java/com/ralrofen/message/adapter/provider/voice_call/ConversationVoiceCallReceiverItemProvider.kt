/*
 * Renders a received audio or video call message in the conversation list with its own receive
 * layout. Its convert adds nothing to what the base provider binds.
 */
package com.ralrofen.message.adapter.provider.voice_call

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * 接收音视频通话消息
 */
class ConversationVoiceCallReceiverItemProvider :
    MessageBaseItemProvider() {

    /**
     * The view type is the voice-call value plus the receive offset. This keeps it apart from the
     * sender provider, which uses the bare voice-call value.
     */
    override val itemViewType: Int =
        MessageTypeIdEnum.MESSAGE_TYPE_VOICE_CALL.value + MessageTypeIdEnum.MESSAGE_TYPE_FOR_RECEIVE.value
    override val layoutId: Int = R.layout.item_conversation_voice_call_receive


    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
    }


}
