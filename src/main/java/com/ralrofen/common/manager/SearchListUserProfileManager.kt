/*
 * Single shared holder of a user search result list, the current position in it and a load-more
 * flag, starting as empty, 0 and false, so screens observe one state.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.data.entity.ListUserEntity

class SearchListUserProfileManager private constructor(){
    companion object{
        @get:JvmName("instance")
        val instance: SearchListUserProfileManager by lazy { SearchListUserProfileManager() }
        fun getInstance() = instance
    }
    var listUserEntities = MutableLiveData<List<ListUserEntity>>(mutableListOf())
    var currentIndex = MutableLiveData<Int>(0)
    var isLoadingMore = MutableLiveData<Boolean>(false)
}
