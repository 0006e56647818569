/*
 * Keeps the app status fetched from the API in one lazily created shared instance and publishes it
 * through LiveData. Each successful response replaces the stored entity, is pushed to the
 * LiveData, then is passed to the caller's callback.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.data.entity.AppStatusEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

class AppStatusManager {
  private var appStatusEntity = AppStatusEntity()
  var appStatusLiveData = MutableLiveData(appStatusEntity)

  fun requestAppStatus(
    owner: LifecycleOwner? = null,
    successUnit: (appStatusEntity: AppStatusEntity) -> Unit = {},
  ) {
    ApiService.api.getAppStatus()
      .compose(RxUtil.ioMain())
      .subscribe(HttpResultSubscriber(owner, {
        appStatusEntity = it
        instance.appStatusLiveData.value = appStatusEntity
        successUnit(appStatusEntity)
      }, { }))
  }

  companion object {
    /**
     * Makes Java callers see the getter as instance().
     */
    @get:JvmName("instance")
    val instance: AppStatusManager by lazy { AppStatusManager() }
    fun getInstance() = instance
  }
}
