/*
 * Sends a reminder to users who are not logged in once more than ten minutes have passed since the
 * stored first-open time. When that happens it cancels the earlier notification of the same group,
 * shows a new one and resets the stored time, so the next reminder needs another full ten minutes.
 */
package com.ralrofen.common.workmanager

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.ralrofen.common.R
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.notification.NotificationUtil
import com.ralrofen.common.notification.PushEnum
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.string

//新人引导任务
class NewUserWork(val context: Context, val workerParams: WorkerParameters): Worker(context,workerParams) {
    override fun doWork(): Result {
        // If the time was never stored it defaults to 0, so the elapsed-time check passes at once.
        val openApplicationTime=SharedPreferenceUtil.get("key_first_open_time",0L)
        val currentTime=System.currentTimeMillis()

        //判断首次打开应用与当前时间是否大于 10分钟,未登录，则发送通知
        if (!UserManager.instance.isLogin() &&(currentTime-openApplicationTime > 10*60*1000)) {
            // Cancelling first keeps only one reminder of this group on screen.
            NotificationUtil.cancelGroupNotification(PushEnum.UserNoRegister.groupName)
            NotificationUtil.showMasonOfflineNotification(hashMapOf(
                "type" to PushEnum.UserNoRegister.pushType,
                "title" to R.string.new_user_wake_up_title.string(),
                "message" to R.string.new_user_wake_up_content.string()
            ),false)

            SharedPreferenceUtil.put("key_first_open_time",System.currentTimeMillis())
        }
        // The work reports success whether or not a reminder was sent.
        return Result.success()

    }
}
