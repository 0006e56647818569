/*
 * Holds the chat background list as LiveData and edits it in place. After each edit the value is
 * set again so observers are notified. customTheme and originTheme split the list by type.
 */
package com.ralrofen.message.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.message.msgenum.MessageChatThemeType

class ChatBackgroundViewModel: ViewModel() {

    // Changing value of chatBackgroundList Only in main thread
    val chatBackgroundList = MutableLiveData<MutableList<ChatBackgroundListEntity>>(arrayListOf())

    fun add(element: ChatBackgroundListEntity) {
        // A null or empty value is replaced by a new one-element list; otherwise the element is
        // appended and the same list is reassigned.
        val list = if (chatBackgroundList.value.isNullOrEmpty()) mutableListOf(element)
        else chatBackgroundList.value!!.apply {
            add(element)
        }
        chatBackgroundList.value = list
    }

    /**
     * Same as add, but inserts at index 0.
     */
    fun addFirst(element: ChatBackgroundListEntity) {
        val list = if (chatBackgroundList.value.isNullOrEmpty()) mutableListOf(element)
        else chatBackgroundList.value!!.apply {
            add(0, element)
        }
        chatBackgroundList.value = list
    }

    /**
     * Matches by attachId, removes only the first match, and re-publishes even when nothing
     * matched; a null value does nothing.
     */
    fun remove(element: ChatBackgroundListEntity) {
        chatBackgroundList.value?.apply {
            val curItem = firstOrNull { it.attachId == element.attachId }
            if (curItem != null) this.remove(curItem)

            chatBackgroundList.value = this
        }
    }

    fun clear() {
        // Swaps in a new list rather than clearing the old one.
        chatBackgroundList.value = arrayListOf()
    }

    /**
     * Filtered afresh on every read, giving an empty list when the value is null.
     */
    val customTheme: List<ChatBackgroundListEntity>
        get() = chatBackgroundList.value?.filter { it.type == MessageChatThemeType.CUSTOM.value } ?: listOf()

    val originTheme: List<ChatBackgroundListEntity>
        get() = chatBackgroundList.value?.filter { it.type == MessageChatThemeType.SYSTEM.value } ?: listOf()
}
