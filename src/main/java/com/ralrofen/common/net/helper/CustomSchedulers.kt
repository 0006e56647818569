/*
 * Supplies the main-thread RxJava scheduler, routed through RxAndroidPlugins so an installed hook
 * can replace it, for example in tests.
 */
package com.ralrofen.common.net.helper

import android.os.Looper

import io.reactivex.Scheduler
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.android.schedulers.AndroidSchedulers

object CustomSchedulers {

    // Execute on the main thread by default
    private val MAIN_THREAD: Scheduler =
        RxAndroidPlugins.initMainThreadScheduler { MainHolder.DEFAULT }

    fun mainThread(): Scheduler =
        RxAndroidPlugins.onMainThreadScheduler(MAIN_THREAD)

    private object MainHolder {
        // true posts async messages, which sync barriers on the main looper do not hold back.
        val DEFAULT: Scheduler = AndroidSchedulers.from(Looper.getMainLooper(), true)
    }
}
