/*
 * Renders a sent audio or video call message with the send layout. Its convert only defers to the
 * base provider's binding.
 */
package com.ralrofen.message.adapter.provider.voice_call

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.message.R
import com.ralrofen.message.adapter.provider.MessageBaseItemProvider
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.msgenum.MessageTypeIdEnum

/**
 * 发送音视频通话消息
 */
class ConversationVoiceCallSenderItemProvider :
    MessageBaseItemProvider() {

    /**
     * This is the bare voice-call value. The receiver variant adds the receive offset to it, so
     * the adapter can pick between the two providers.
     */
    override val itemViewType: Int = MessageTypeIdEnum.MESSAGE_TYPE_VOICE_CALL.value
    override val layoutId: Int = R.layout.item_conversation_voice_call_send

    override fun convert(helper: BaseViewHolder, item: ChatMessageViewEntity) {
        super.convert(helper, item)
    }


}
