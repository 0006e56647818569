/*
 * A singleton holds the latest help-center data in a LiveData that starts with a default entity.
 * requestHelpCenter fetches data for the current user, sending an empty id when none is logged in,
 * and pushes the result to observers.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.data.entity.HelpCenterEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

class HelpCenterManager private constructor() {
    private var _helpCenterEntity = HelpCenterEntity()
    var userHelpData = MutableLiveData(_helpCenterEntity)

    fun requestHelpCenter(owner: LifecycleOwner? = null) {
        ApiService.api.getUserHelpCenter(UserManager.getInstance().user?.userId ?: "")
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(owner, onSuccess = {
                _helpCenterEntity = it
                userHelpData.value = it

            }))
    }

    companion object {
        @get:JvmName("instance")
        val instance by lazy { HelpCenterManager() }
        fun getInstance() = instance
    }

}
