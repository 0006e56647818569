/*
 * Keeps the user's notification settings in a companion field backed by a SharedPreferences JSON
 * copy, and decides whether a prompt to enable notifications should appear. getNotificationConfig
 * loads the cache lazily on first read. needShowNotificationTipsDialog combines a three-day
 * throttle, the system permission and the app setting.
 */
package com.ralrofen.common.manager

import androidx.core.app.NotificationManagerCompat
import com.ralrofen.common.data.entity.NotificationConfigEntity
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.utils.json.JsonUtil

class NotificationManager {
    companion object{
        const val needShow = "needShow"
        const val showSystemSetting = "showSystemSetting"
        private const val showAppSetting = "showAppSetting"
        /**
         * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000.
         */
        private const val threeDayMillions = 3 * 24 * 60 * 60 * 1000L
        private var notificationConfig: NotificationConfigEntity? = null

        /**
         *  设置通知设置，并保存在sp里面
         */
        fun setNotificationConfig(value: NotificationConfigEntity?) {
            notificationConfig  = value
            // Written at once, so the value outlives the process and getNotificationConfig can
            // read it back when memory is empty.
            SharedPreferenceUtil.put("key_user_notification_config_(user_id)", JsonUtil.toJson(notificationConfig))
        }

        /**
         * 获取通知设置，如果有内存数据，则返回内存数据，如果没有，则需要读取SP缓存
         * 如果依然没有，则返回空的对象
         */
        fun getNotificationConfig(): NotificationConfigEntity? {
            if (notificationConfig == null) {
                val config = SharedPreferenceUtil.get<String>("key_user_notification_config_(user_id)", "")
                // With no saved JSON a default entity is created and kept in memory, so later
                // calls skip SharedPreferences.
                if (config.isEmpty()) {
                    notificationConfig = NotificationConfigEntity()
                } else {
                    notificationConfig = JsonUtil.fromJson(config,NotificationConfigEntity::class.java)
                }
                return notificationConfig
            }
            return notificationConfig
        }

        /**
         * 判断段时间内有无弹窗提示开启通知
         */
        fun needShowNotificationTipsDialog(): Pair<String, String> {
            val lastShowTime: Long = UserManager.getInstance().lastNotificationShowTime
            // Checks go on only if no prompt was ever recorded (time 0) or the last one is over
            // three days old. A prompt shown four days ago is about 345,600,000 ms old, above
            // 259,200,000, so checks continue.
            return if (lastShowTime == 0L || System.currentTimeMillis() - lastShowTime > threeDayMillions) {
                //判断系统授权
                val hasPermission = NotificationManagerCompat.from(BaseApplication.gContext).areNotificationsEnabled()
                if (!hasPermission) {
                    // The first value needShow asks for a dialog, and the second says which
                    // settings screen it should point to; Pair("", "") means no dialog.
                    Pair(needShow, showSystemSetting)
                } else {
                    val notificationConfig = getNotificationConfig()
                    if (notificationConfig != null) {
                        // Any new_message value other than 1 counts as turned off in the app.
                        if (notificationConfig.new_message != 1) {
                            //系统授权是允许，但app设置不是允许
                            Pair(needShow, showAppSetting)
                        } else {
                            Pair("", "")
                        }
                    } else {
                        Pair(needShow, showAppSetting)
                    }
                }
            } else {
                Pair("", "")
            }
        }
    }
}
