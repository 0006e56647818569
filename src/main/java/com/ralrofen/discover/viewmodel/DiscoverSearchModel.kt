/*
 * Shared LiveData holders for discover search state with no logic of their own; screens pass seek,
 * profile status, old and new filters and address through them.
 */
package com.ralrofen.discover.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ralrofen.common.data.entity.FilterEntity

class DiscoverSearchModel : ViewModel() {
    var seekChange = MutableLiveData<Long>()
    var profileStatusChange = MutableLiveData<Boolean>()
    var newSearchFilterEntity = MutableLiveData<FilterEntity>()
    var oldSearchFilterEntity = MutableLiveData<FilterEntity>()
    var address = MutableLiveData<String>()
}
