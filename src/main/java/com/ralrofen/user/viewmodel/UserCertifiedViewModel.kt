/*
 * Holds two observable values, a string triple and a string, for observers; nothing here sets
 * them.
 */
package com.ralrofen.user.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class UserCertifiedViewModel : ViewModel() {
    val idInfoSuccess = MutableLiveData<Triple<String, String, String>>()

    //confirm upload income info success
    val incomeInfoSuccess = MutableLiveData<String>()
}
