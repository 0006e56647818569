/*
 * Wraps an IChatFragmentMerge and forwards the request check to it. viewHub builds a new
 * ChatFragmentViewHub around getViews() on each read.
 */
package com.ralrofen.message.fragment.merge

class ChatFragmentHandlerImpl(private val iChatFragmentMerge : IChatFragmentMerge) : ChatFragmentHandlerInterface {
    override fun isRequesting() : Boolean {
        return iChatFragmentMerge.isRequesting()
    }

    val viewHub : ChatFragmentViewHub
        get() = ChatFragmentViewHub(iChatFragmentMerge.getViews())

    val merger : IChatFragmentMerge
        get() = iChatFragmentMerge

}
