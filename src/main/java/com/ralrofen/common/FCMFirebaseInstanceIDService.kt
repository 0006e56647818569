/*
 * Receives Firebase Cloud Messaging callbacks. Each new token is saved to preferences and sent to
 * the server without waiting for a result. Each incoming message's data map is copied into a
 * HashMap and passed to NotificationUtil.
 */
package com.ralrofen.common

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.notification.NotificationUtil
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.utils.Flog

class FCMFirebaseInstanceIDService : FirebaseMessagingService() {

    override fun onNewToken(newFireBaseToken: String) {
        super.onNewToken(newFireBaseToken)
        Flog.d(TAG, newFireBaseToken)
        SharedPreferenceUtil.put("KEY_FIRE_BASE_TOKEN", newFireBaseToken, false)
        // subscribe() has no error consumer, so a failed upload goes to the RxJava global error
        // handler, which CommonApplication leaves empty.
        ApiService.api.setDevice(newFireBaseToken).compose(RxUtil.ioMain()).subscribe()
    }

    /** A push's data (type, title, message, extra) is shown as a notification that opens the main screen with it. */
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        NotificationUtil.showMasonNotification(HashMap(message.data))
    }

    companion object {
        const val TAG = "FCMFirebaseInstanceIDService"
    }
}
