package com.ralrofen.libs.utils

import org.greenrobot.eventbus.EventBus

/**
 * EventBus default bus. register and unregister may be called more than once; only the first
 * register and the unregister of a registered subscriber take effect.
 */
object EventBusHelper {

    fun register(subscriber: Any) {
        if (!EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().register(subscriber)
    }

    fun unregister(subscriber: Any) {
        if (EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().unregister(subscriber)
    }

    fun post(event: Any) = EventBus.getDefault().post(event)
}
