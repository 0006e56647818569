/*
 * Sends analytics events to Firebase Analytics and writes each one to a debug log. Outside debug
 * builds, the caller's string map can be merged with general user parameters built by
 * getGeneralMap: gender, gold status, an age bucket and a time-since-registration bucket. The
 * general map is null when no user is logged in, and then only the caller's map is sent. The debug
 * log line is written on every call, in debug builds or not.
 */
package com.ralrofen.common.analysis

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.DateUtils
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.utils.AppUtil
import unnamed.DebugInit

class AnalysisHelper {
    companion object {
        private const val TAG = "FirebaseAnalytics_log"

        fun logEvent(event: String, map: Map<String, String> = emptyMap(), withGeneralMap: Boolean = true) {
            //debug模式下不进行
            if (!AppUtil.isDebug()) {
                val generalParamsMap = getGeneralMap()

                // Map.plus lets the right-hand map win on key clashes, so a caller key such as
                // "gender" is overwritten by the general value.
                var params =
                    if (withGeneralMap && generalParamsMap != null) map.plus(
                        generalParamsMap
                    )
                    else map

                val paramsBundle = Bundle()
                for ((k, v) in params.entries) {
                    paramsBundle.putString(k, v)
                }

                // If the application context is not yet initialised, the event is dropped without
                // error.
                if (BaseApplication.mAppContextIsInit())
                    FirebaseAnalytics.getInstance(BaseApplication.gContext)
                        .logEvent(event, paramsBundle)
            }

            // Logs the caller's map only, not the merged parameters.
            DebugInit.log(TAG, "$event$map")
        }

        private fun getGeneralMap(): Map<String, String>? {
            // No logged-in user means no general parameters.
            val user = UserManager.instance.user ?: return null

            val typeConfig = TypeConfig.instance
            val eventParamsMap = mutableMapOf<String, String>()

            val gender = typeConfig.typeGender
            val genderString = gender.getValueByKey(user.gender.toLong())
            eventParamsMap.put("gender", genderString)

            eventParamsMap.put("gold", user.isGold.toString())

            val userAge = user.age
            // Buckets are checked in order with the upper bound excluded. For example, age 34
            // gives "age_range_25_34" and age 45 gives "age_range_45_54"; 55 and above go to the
            // last bucket.
            val ageRange = when {
                userAge in 0..24 -> "age_range_18_24"
                25 <= userAge && userAge < 35 -> "age_range_25_34"
                35 <= userAge && userAge < 45 -> "age_range_35_44"
                45 <= userAge && userAge < 55 -> "age_range_45_54"
                else -> "age_range_55+"
            }
            eventParamsMap.put("age_range", ageRange)

            val registerTime = user.created
            // When the creation time is not positive, "register_time" is left out of the map.
            if (registerTime > 0) {
                val second = System.currentTimeMillis()
                // 秒级时间戳转换为毫秒
                val time =
                    if (registerTime < 10000000000) (registerTime * 1000) else registerTime
                val differenceTime = second - time
                // The first matching range wins, so each bound is in effect the upper edge of a
                // band. For example, 10 hours gives "24_Hour", 2 days gives "1-3d" and 45 days
                // gives "30-60d".
                when {
                    differenceTime > 0 && differenceTime < DateUtils.ONE_HOUR_TIME * 8 -> {
                        eventParamsMap.put("register_time", "0_8Hour")
                    }
                    differenceTime > 0 && differenceTime < DateUtils.ONE_HOUR_TIME * 24 -> {
                        eventParamsMap.put("register_time", "24_Hour")
                    }
                    differenceTime > 0 && differenceTime < DateUtils.ONE_DAY_TIME * 3 -> {
                        eventParamsMap.put("register_time", "1-3d")
                    }
                    differenceTime > 0 && differenceTime < DateUtils.ONE_DAY_TIME * 14 -> {
                        eventParamsMap.put("register_time", "4-14d")
                    }
                    differenceTime > 0 && differenceTime < DateUtils.ONE_DAY_TIME * 30 -> {
                        eventParamsMap.put("register_time", "15-30d")
                    }
                    differenceTime > 0 && differenceTime < DateUtils.ONE_DAY_TIME * 60 -> {
                        eventParamsMap.put("register_time", "30-60d")
                    }
                    differenceTime > 0 && differenceTime < DateUtils.ONE_DAY_TIME * 100 -> {
                        eventParamsMap.put("register_time", "60-100d")
                    }
                    else -> {
                        eventParamsMap.put("register_time", "100d+")
                    }
                }
            }

            return eventParamsMap
        }
    }
}
