/*
 * Entry point held by the chat fragment. It builds one handler and one message helper at
 * construction and shares them, and sends call, recall and reaction requests to that helper.
 */
package com.ralrofen.message.fragment.merge

import com.ralrofen.message.adapter.ConversationProviderMultiAdapter

class ChatFragmentMerge(iChatFragmentMerge : IChatFragmentMerge) {

    private val handlerImpl : ChatFragmentHandlerImpl = ChatFragmentHandlerImpl(iChatFragmentMerge)
    private val messageHelper : ConversationMessageHelper = ConversationMessageHelper(handlerImpl)

    fun getAdapter(): ConversationProviderMultiAdapter {
        // Each call builds a new ConversationAdapterHelper and a new adapter, all sharing the same
        // message helper.
        return ConversationAdapterHelper(messageHelper,handlerImpl).create()
    }

    fun startCall() = messageHelper.startCall()

    fun showRecalled(messageId: String) = messageHelper.showRecalled(messageId)

    fun showReaction(messageId: String, type: Int, add: Boolean) = messageHelper.showReaction(messageId, type, add)
}
