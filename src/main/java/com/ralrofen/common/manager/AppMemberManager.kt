/*
 * Keeps the latest app member entity fetched from the API and publishes it through
 * appMemberLiveData, which starts out holding an empty AppMemberEntity.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.data.entity.AppMemberEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

class AppMemberManager private constructor() {

    private var appMember: AppMemberEntity = AppMemberEntity()
    var appMemberLiveData = MutableLiveData(appMember)

    fun requestAppMemberInfo(
        owner: LifecycleOwner? = null,
        successUnit: (AppMemberEntity) -> Unit = {},
        failUnit: (() -> Unit)? = null
    ) {
        ApiService.api.getAppMemberCount().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(owner, {
                appMember = it
                // The stored entity is updated before it is posted to LiveData and before
                // successUnit runs. A failure leaves both unchanged and only calls failUnit if one
                // is given. Setting value requires the main thread.
                instance.appMemberLiveData.value = appMember
                successUnit.invoke(it)
            }, { failUnit?.invoke() }))
    }

    companion object {
        @get:JvmName("instance")
        val instance by lazy { AppMemberManager() }
        fun getInstance() = instance
    }
}
