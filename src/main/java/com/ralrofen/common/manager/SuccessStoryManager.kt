/*
 * Loads success stories one page at a time and exposes the latest page through LiveData and a
 * callback; each success replaces the list with that page rather than appending it.
 */
package com.ralrofen.common.manager

import android.annotation.SuppressLint
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.data.entity.StoryEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

class SuccessStoryManager {

    companion object {
        @get:JvmName("instance")
        val instance: SuccessStoryManager by lazy { SuccessStoryManager() }
        fun getInstance() = instance
    }

    private var successStoryList = mutableListOf<StoryEntity>()
    var successStoryListLiveData: MutableLiveData<List<StoryEntity>> = MutableLiveData(successStoryList)

    /**
     * Starts at 1 and is kept for the life of the singleton.
     */
    private var page = 1

    @SuppressLint("CheckResult")
    fun requestSuccessStory(
        owner: LifecycleOwner? = null,
        isLoadMore: Boolean = false,
        successUnit: (List<StoryEntity>) -> Unit = { },
    ) {
        // page increases on load more and steps back if that request fails. A call without isLoadMore fetches
        // the current page again, not page 1.
        if (isLoadMore) {
            page++
        }
        ApiService.api.getSuccessStoryList(page).compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(owner, {
                    // Clearing and refilling the same list object keeps the LiveData value and the
                    // callback argument pointing at one shared mutable list, so later requests
                    // change what earlier receivers hold.
                    successStoryList.clear()
                    successStoryList.addAll(it)
                    successStoryListLiveData.value = successStoryList
                    successUnit.invoke(successStoryList)
                }, {
                    if (isLoadMore) {
                        page--
                    }
                }))
    }
}
