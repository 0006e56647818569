/*
 * Shares one ChatUsersListEntity through LiveData, which starts without a value.
 */
package com.ralrofen.message.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralrofen.message.entity.ChatUsersListEntity

class ChatUsersListViewModel : ViewModel() {
    var chatUsersListItem = MutableLiveData<ChatUsersListEntity>()
}
