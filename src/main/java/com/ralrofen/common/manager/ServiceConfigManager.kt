/*
 * Holds the server's service config and a countdown taken from it, and answers whether like, wink
 * and spark actions are still allowed. requestConfig stores each response in a private field and
 * in configLiveDate, then restarts SparkWaitTimer from its remainTime. The timer writes the
 * falling value into that same object each second and republishes it; when it ends it zeroes the
 * value and calls requestConfig again.
 */
package com.ralrofen.common.manager

import android.annotation.SuppressLint
import android.os.CountDownTimer
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.DatingGalleryEntity
import com.ralrofen.common.data.entity.ServiceConfigEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.extend.string

class ServiceConfigManager private constructor() {
    companion object {
        @get:JvmName("instance")
        val instance: ServiceConfigManager by lazy { ServiceConfigManager() }
        fun getInstance() = instance
    }

    private var sparkWaitTimer: SparkWaitTimer? = null

    private var serviceConfig = ServiceConfigEntity()

    var configLiveDate: MutableLiveData<ServiceConfigEntity> = MutableLiveData(serviceConfig)

    @SuppressLint("CheckResult")
    fun requestConfig(
        owner: LifecycleOwner? = null,
        successFun: (() -> Unit)? = null,
        failedFun: (() -> Unit)? = null
    ) {
        ApiService.api.getServiceConfig().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(owner, {
                serviceConfig = it
                configLiveDate.value = it

                // Any running timer is cancelled first, so only one countdown exists. A value of 0
                // or less starts no new timer.
                sparkWaitTimer?.cancel()
                sparkWaitTimer = null
                if (it.remainTime > 0) {
                    sparkWaitTimer = SparkWaitTimer(it.remainTime)
                    sparkWaitTimer?.start()
                }
                successFun?.invoke()
            }, {
                failedFun?.invoke()
            }))
    }

    fun canLike(): Boolean {
        UserManager.instance.user?.let {
            // A gold user skips the limit check when the app_short_name resource equals either of
            // two codes, ignoring case; canSpark applies the same bypass.
            if (it.isGold && (string(R.string.app_short_name).equals("PS", true)
                        || string(R.string.app_short_name).equals("MM", true))
            ) {
                return true
            }
        }
        // Allowed when the count is under a positive limit or the limit is 0; with limit 5, count
        // 4 gives true and count 5 gives false, and a null config value gives true.
        return configLiveDate.value?.let { it.curLikeCnt < it.likeLimit && it.likeLimit > 0 || it.likeLimit == 0 }
            ?: true
    }

    fun canWink(): Boolean {
        return configLiveDate.value?.let {
            // This return leaves canWink straight from the lambda; winks follow the like rule but
            // with no gold bypass.
            return it.curWinkCnt < it.winkLimit && it.winkLimit > 0 || it.winkLimit == 0
        } ?: true
    }

    fun getDatingGalleryCard(): DatingGalleryEntity {
        return serviceConfig.datingGalleryCard
    }

    fun canSpark(): Boolean {
        UserManager.instance.user?.let {
            if (it.isGold && (string(R.string.app_short_name).equals("PS", true)
                        || string(R.string.app_short_name).equals("MM", true))
            ) {
                return true
            }
        }
        return configLiveDate.value?.let { it.curSparkCnt < it.sparkLimit && it.sparkLimit > 0 || it.sparkLimit == 0 }
            ?: true
    }

    /**
     * allTime is multiplied by 1000 for the duration, with a tick every 1000 ms; allTime 30 gives
     * 30000 ms and about 30 ticks.
     */
    private class SparkWaitTimer(allTime: Int) : CountDownTimer((allTime * 1000).toLong(), 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Assigning the same mutated object still notifies observers, since setValue
            // dispatches on each call.
            instance.serviceConfig.remainTime = millisUntilFinished.toInt()
            instance.configLiveDate.value = instance.serviceConfig
        }

        override fun onFinish() {
            instance.serviceConfig.remainTime = 0
            instance.configLiveDate.value = instance.serviceConfig
            instance.requestConfig()
        }

    }
}
