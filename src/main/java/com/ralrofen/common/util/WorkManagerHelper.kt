/*
 * Schedules and cancels a daily background job under one tag. startNewUserOpenTips enqueues a
 * repeating NewUserWork that needs no network but does need the battery not to be low, first
 * running after ten seconds. cancelNewUserWork finds jobs by that same tag and cancels them. The
 * two calls are linked only by the shared tag constant.
 */
package com.ralrofen.common.util

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.ralrofen.common.workmanager.NewUserWork
import java.util.concurrent.TimeUnit

class WorkManagerHelper {
    companion object {
        private const val TAG_NEW_USER = "new_user"
        fun startNewUserOpenTips(context: Context) {
            val work = PeriodicWorkRequest.Builder(NewUserWork::class.java, 1, TimeUnit.DAYS)
                .addTag(TAG_NEW_USER)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                        .setRequiresBatteryNotLow(true)
                        .build()
                )
                .setInitialDelay(10, TimeUnit.SECONDS)
                .build()

            // A plain enqueue is not unique, so each call adds another periodic request under the
            // same tag.
            WorkManager.getInstance(context).enqueue(work)
        }

        fun cancelNewUserWork(context: Context) {
            // get() blocks the calling thread until the query returns; cancellation runs only when
            // at least one work info carries the tag.
            WorkManager.getInstance(context).getWorkInfosByTag( TAG_NEW_USER).get()?.let {
                if (it.isNotEmpty()) {
                    WorkManager.getInstance(context).cancelAllWorkByTag(TAG_NEW_USER)
                }
            }
        }
    }
}
