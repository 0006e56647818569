/*
 * Holds a LiveData list of selected history strings, starting without a value.
 */
package com.ralrofen.message.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ReportChatRoomMaleViewModel : ViewModel() {
    var selectItemHistoryList = MutableLiveData<MutableList<String>>()
}
