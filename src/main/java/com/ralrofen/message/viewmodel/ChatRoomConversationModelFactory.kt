/*
 * Builds a ChatRoomViewModel bound to the given repository and groupId, whatever model class is
 * requested.
 */
package com.ralrofen.message.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ralrofen.message.db.MessageRepository

class ChatRoomConversationModelFactory(
    private val repository: MessageRepository,
    private val groupId: String
) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Requesting any other ViewModel type fails with a ClassCastException at the caller.
        @Suppress("UNCHECKED_CAST")
        return ChatRoomViewModel(repository, groupId) as T
    }
}
