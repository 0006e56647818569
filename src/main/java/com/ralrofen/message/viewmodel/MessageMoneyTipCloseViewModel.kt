/*
 * Holds a LiveData flag for hiding the footer tip, starting false.
 */
package com.ralrofen.message.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class MessageMoneyTipCloseViewModel: ViewModel() {
    var hideFooterTip = MutableLiveData(false)
}
