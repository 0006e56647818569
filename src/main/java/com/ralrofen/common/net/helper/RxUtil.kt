package com.ralrofen.common.net.helper

import io.reactivex.FlowableTransformer
import io.reactivex.schedulers.Schedulers

object RxUtil {

    /** Subscribes on the io scheduler and delivers on the main thread. */
    fun <T> ioMain(): FlowableTransformer<T, T> = FlowableTransformer {
        it.subscribeOn(Schedulers.io()).observeOn(CustomSchedulers.mainThread())
    }

    /** Subscribes on a new thread and delivers on the main thread. */
    fun <T> newMain(): FlowableTransformer<T, T> = FlowableTransformer {
        it.subscribeOn(Schedulers.newThread()).observeOn(CustomSchedulers.mainThread())
    }
}
