/*
 * Holds a selected ChatUsersListEntity and a list of selected history strings as LiveData; both
 * start without a value.
 */
package com.ralrofen.message.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralrofen.message.entity.ChatUsersListEntity

class ReportHistoryListViewModel : ViewModel() {
    var chatUsersListItem = MutableLiveData<ChatUsersListEntity>()
    var selectItemHistoryList = MutableLiveData<MutableList<String>>()
}
