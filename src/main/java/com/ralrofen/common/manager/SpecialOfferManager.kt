/*
 * Holds the special offer state as LiveData, seeding it from shared preferences and replacing it
 * with the server's entity when requestSpecialOff succeeds.
 */
package com.ralrofen.common.manager

import android.annotation.SuppressLint
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.data.entity.SpecialOfferEntity
import com.ralrofen.common.data.entity.StoryEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil

@SuppressLint("CheckResult")
class SpecialOfferManager {

    companion object {
        @get:JvmName("instance")
        val instance: SpecialOfferManager by lazy { SpecialOfferManager() }
        fun getInstance() = instance
    }

    private var specialOffEntity: SpecialOfferEntity = SpecialOfferEntity()

    init {
        // The key ends with the user id read when the singleton is first created; with no user at
        // that moment the template appends the text null.
        specialOffEntity.specialOffer = SharedPreferenceUtil.get(
            "KEY_IS_IN_SPECIAL_OFFER" + UserManager.instance.user?.userId,
            false
        )
    }

    var specialOffLiveData: MutableLiveData<SpecialOfferEntity> = MutableLiveData(specialOffEntity)

    fun requestSpecialOff(
        owner: LifecycleOwner? = null,
        successUnit: (List<StoryEntity>) -> Unit = { },
    ) {
        ApiService.api.getSpecialOffer().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(owner, {
                // The response object replaces the LiveData value outright; specialOffEntity keeps
                // the value loaded from preferences.
                specialOffLiveData.value = it
            }, {

            }))
    }
}
