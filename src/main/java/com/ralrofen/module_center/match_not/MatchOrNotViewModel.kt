/*
 * Holds LiveData shared by fragments of one activity: the photo path paired with its suggestion,
 * plus two boolean signals.
 */
package com.ralrofen.module_center.match_not

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ralrofen.common.data.entity.MatchNotSugEntity

class MatchOrNotViewModel : ViewModel() {

    val resultLiveData = MutableLiveData<Pair<String, MatchNotSugEntity>>()
    val toUploadLiveData = MutableLiveData<Boolean>()
    val saveToAlbumLiveData = MutableLiveData<Boolean>()
}
