package com.ralrofen.common.manager

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.data.entity.BoostInfoEntity
import com.ralrofen.common.event.UpdateBoostEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.utils.EventBusHelper

/**
 * The user's boosts: what is left and how long the running one lasts, as the server last said.
 */
class BoostManager private constructor() {

    companion object {
        @get:JvmName("instance")
        val instance by lazy { BoostManager() }
        fun getInstance() = instance
    }

    val boostLiveData = MutableLiveData<BoostInfoEntity>()

    fun requestBoostInfo(owner: LifecycleOwner? = null, finish: () -> Unit = {}) {
        ApiService.api.getBoostInfo()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(owner, { boostLiveData.value = it }, onComplete = finish))
    }

    /** True while a normal or a gifted boost runs. */
    fun isBoosting(): Boolean = boostLiveData.value?.let {
        it.normalBoostsRemainTime > 0 || it.giftBoostsRemainTime > 0
    } ?: false

    /**
     * Starts a boost; on success the boost info is read again and UpdateBoostEvent is posted, then
     * [success] runs. [finish] runs after either outcome; a failure is shown as a toast.
     */
    fun startBoost(context: Context, owner: LifecycleOwner? = null, finish: () -> Unit = {}, success: () -> Unit = {}) {
        ApiService.api.startBoost()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(owner, {
                requestBoostInfo(owner)
                EventBusHelper.post(UpdateBoostEvent())
                success()
            }, { ToastUtils.textToast(it.message, context) }, finish))
    }

    /** Forgets the boost info, as when the user signs out. */
    fun cancelAll() {
        boostLiveData.postValue(BoostInfoEntity())
    }
}
