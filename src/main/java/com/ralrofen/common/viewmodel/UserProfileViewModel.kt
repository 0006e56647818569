package com.ralrofen.common.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralrofen.common.data.entity.ListUserEntity

/**
 * What the profile page shares with its parts: whose profile it is (id and the list entry it was
 * opened from), where it was opened from, whether the album opens first, taps on "more" (as their
 * times) and whether "more" may be offered.
 */
class UserProfileViewModel : ViewModel() {
    val userInfo = MutableLiveData<Pair<String?, ListUserEntity?>>()
    val currentUserId = MutableLiveData<String?>()
    val openFrom = MutableLiveData<String?>()
    val jumpToAlbum = MutableLiveData<Int>()
    val moreClick = MutableLiveData<Long>()
    val canMoreAction = MutableLiveData<Boolean>()
}
