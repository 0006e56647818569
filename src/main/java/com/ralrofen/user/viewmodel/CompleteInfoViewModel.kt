/*
 * Holds one observable pair of strings for observers to watch and update.
 */
package com.ralrofen.user.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class CompleteInfoViewModel : ViewModel() {
    var aboutInfo = MutableLiveData<Pair<String, String>>()
}
