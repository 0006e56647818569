/*
 * Process-wide list of BaseActivity instances in the order they were added, with the newest last.
 * BaseActivity adds itself in onCreate and removes itself in onDestroy. The lookups scan from the
 * end, so the most recent match wins, and both clearTask variants finish activities and drop them
 * from the list.
 */
package com.ralrofen.libs

/**
 * App Activity管理
 */
class ActivityStackManager {

    val sActivities = arrayListOf<BaseActivity>()

    fun addActivity(activity: BaseActivity) {
        sActivities.add(activity)
    }

    fun removeActivity(activity: BaseActivity) {
        sActivities.remove(activity)
    }

    fun getActiveActivity(): BaseActivity? {
        // Skips entries that are still listed but already finishing or destroyed. Because of this
        // the result can differ from currentActivity, which returns the last entry whatever its
        // state.
        for (i in sActivities.indices.reversed()) {
            val activity = sActivities[i]
            if (!activity.isFinishing && !activity.isDestroyed) {
                return activity
            }
        }
        return null
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller alter the stack
     * itself.
     */
    fun getActivityStack(): MutableList<BaseActivity> = sActivities

    fun clearTask() {
        // Walking backwards means removeAt(i) shifts no index that is still to be visited. Entries
        // that are already finishing stay listed until their own onDestroy removes them.
        for (i in sActivities.indices.reversed()) {
            val activity = sActivities[i]
            if (!activity.isFinishing) {
                sActivities.removeAt(i)
                activity.finish()
            }
        }
    }

    fun currentActivity(): BaseActivity? {
        return if (sActivities.size > 0) sActivities.last() else null
    }

    /**
     * 除了当前页面，关闭其他页面
     */
    fun clearTask(activity: BaseActivity) {
        for (i in sActivities.indices.reversed()) {
            val activity1 = sActivities[i]
            // Compares simple class names, so every instance of the same class as activity
            // survives, including other copies of it.
            if (activity1.javaClass.simpleName != activity.javaClass.simpleName) {
                if (!activity1.isFinishing) {
                    sActivities.removeAt(i)
                    activity1.finish()
                }
            }
        }
    }

    fun containActivity(activityName: String): Boolean {
        for (i in sActivities.indices.reversed()) {
            val activity = sActivities[i]
            // Expects the fully qualified class name, unlike clearTask(activity), which compares
            // simple names.
            if (activity.javaClass.name == activityName)
                return true
        }
        return false
    }

    fun getActivitySize(): Int {
        return sActivities.size
    }

    companion object {
        /**
         * Created on first use; getInstance() gives Java callers that same object.
         */
        @get:JvmName("instance")
        val instance: ActivityStackManager by lazy { ActivityStackManager() }

        fun getInstance(): ActivityStackManager = instance
    }
}
