/*
 * Builds a parameter map from the intent, either one name/value pair or a serialized map, and
 * sends it as one updateProfile request. On success it stores the returned user, posts the refresh
 * events and shows the optional toast; on failure it toasts the error message.
 */
package com.ralrofen.user.service

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.event.UpdateProfileScoreEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.utils.EventBusHelper

/**
 * Uploads one profile field ("updateName" = "updateInfo") or a whole "updateInfoMap" in the
 * background, so an editor can close before the request ends. "needUpdate" marks basic info
 * (gender, birthday, sign) whose screens are refreshed afterwards; "toastStr" is shown on success.
 */
class UploadUserInfoService : JobIntentService() {

    companion object {
        /**
         * JobIntentService expects one fixed job id for every enqueue of this class.
         */
        private const val JOB_ID = 1002

        fun enqueueWork(context: Context, work: Intent) {
            enqueueWork(context, UploadUserInfoService::class.java, JOB_ID, work)
        }
    }

    override fun onHandleWork(intent: Intent) {
        val params = hashMapOf<String, String>()
        // A name without "updateInfo" is sent with an empty value.
        intent.getStringExtra("updateName")?.let { name ->
            params[name] = intent.getStringExtra("updateInfo") ?: ""
        }
        @Suppress("UNCHECKED_CAST")
        (intent.getSerializableExtra("updateInfoMap") as? HashMap<String, String>)?.let {
            params.putAll(it)
        }
        // With nothing to send, no request is made and no event is posted.
        if (params.isEmpty()) return
        val needUpdate = intent.getBooleanExtra("needUpdate", false)
        val toastStr = intent.getStringExtra("toastStr") ?: ""
        ApiService.getApi().updateProfile(params)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                null,
                {
                    // The user is stored before the events are posted, so their handlers read the
                    // updated profile.
                    UserManager.getInstance().user = it
                    if (needUpdate) {
                        EventBusHelper.post(UpdateBasicInfoSuccessEvent())
                    }
                    EventBusHelper.post(UpdateProfileScoreEvent())
                    if (toastStr.isNotEmpty()) {
                        ToastUtils.textToast(toastStr)
                    }
                },
                {
                    // Failures only toast the message; the work is not retried.
                    ToastUtils.textToast(it.message)
                }
            ))
    }
}
