package com.ralrofen.contact.ui.like.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Set on every page change of the likes tabs, so the pages can refresh what they show.
 */
class TabIndexChangedViewModel : ViewModel() {
    val indexChanged = MutableLiveData<Boolean>()
}
