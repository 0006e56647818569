package com.ralrofen.message.fragment.merge

/**
 * The chat screen's state that the helpers ask for through ChatFragmentHandlerImpl.
 */
interface ChatFragmentHandlerInterface {
    fun isRequesting(): Boolean
}
