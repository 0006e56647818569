/*
 * Tracks how many bottle throws and pick-ups the current user has left today, plus a beach bottle
 * count from the server, and publishes all three as LiveData. Daily usage is stored in
 * SharedPreferenceUtil under a key built from the user id and the local date, so a new day reads a
 * fresh key that defaults to 0. requestBeachCount fetches the beach count and recomputes the
 * remaining counts. The decrease methods add one to stored usage and recompute 500 ms later
 * through a handler tied to the given owner. hadThrow reads the same throw key.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.MutableLiveData
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.ResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.utils.LifecycleHandler
import androidx.lifecycle.LifecycleOwner
import java.util.Calendar

class BottleBadgeManger {

    companion object {
        /**
         * Lazily created single instance; getInstance returns the same object.
         */
        @get:JvmName("instance")
        val instance: BottleBadgeManger by lazy {
            BottleBadgeManger()
        }

        /**
         * Suffixes appended to the per-user, per-day cache key to form the stored usage keys.
         */
        const val EVERY_DAY_THROW_COUNT = "every_day_throw_count"
        const val KEY_EVERY_DAY_PICK_COUNT = "every_day_pick_up_count"

        const val TYPE_THROW_COUNT = "throw_count"
        const val TYPE_PICK_COUNT = "pickCount"
        const val TYPE_BEACH_COUNT = "beachCount"

        /**
         * Daily limits; gold users get the larger value of each pair.
         */
        const val MAX_THROW_NUM = 1
        const val MAX_THROW_GOLD_NUM = 3
        const val MAX_PICK_UP_NUM = 3
        const val MAX_PICK_UP_GOLD_NUM = 10

        fun getInstance() = instance
    }

    /**
     * Remaining throws today; holds 0 until refreshCount posts a computed value.
     */
    var throwCount = MutableLiveData<Int?>(0)

    var pickCount = MutableLiveData<Int?>(0)

    var beachCount = MutableLiveData<Int?>(0)

    fun requestBeachCount() {
        ApiService.api.getBeachBottle()
            .compose(RxUtil.ioMain())
            .subscribe(ResultSubscriber(
                onSuccess = {
                    try {
                        // The count arrives as text in msg; anything non-numeric posts 0 instead.
                        beachCount.postValue(Integer.parseInt(it.msg))
                    } catch (e: NumberFormatException) {
                        beachCount.postValue(0)
                        e.printStackTrace()
                    }
                },
                onFailed = {}
            ))

        // Runs at once, without waiting for the beach request to finish.
        refreshCount()
    }

    private fun refreshCount() {
        val calendar = Calendar.getInstance()

        // Calendar months are zero-based, hence +1, and parts are not zero-padded, so user 42 on
        // day 5 of the third month gives "42_<year>-3-5"; with no user the prefix is "null".
        val cacheKey = UserManager.getInstance().user?.userId + "_" + calendar[Calendar.YEAR] + "-" + (calendar[Calendar.MONTH] + 1) + "-" + calendar[Calendar.DAY_OF_MONTH]

        val requestThrowCount =
            if (UserManager.getInstance().user?.isGold == true) BottleBadgeManger.MAX_THROW_GOLD_NUM else BottleBadgeManger.MAX_THROW_NUM

        val requestPickCount =
            if (UserManager.getInstance().user?.isGold == true) BottleBadgeManger.MAX_PICK_UP_GOLD_NUM else BottleBadgeManger.MAX_PICK_UP_NUM

        val throwCountCache =
            SharedPreferenceUtil.get(cacheKey + "_" + EVERY_DAY_THROW_COUNT, 0)

        val pickCountCache =
            SharedPreferenceUtil.get(cacheKey + "_" + KEY_EVERY_DAY_PICK_COUNT, 0)

        // Remaining is the limit minus today's usage, floored at 0: a non-gold user with 2 picks
        // used gets 3 - 2 = 1, and with 5 used gets -2, posted as 0.
        throwCount.postValue(if (requestThrowCount - throwCountCache > -1) requestThrowCount - throwCountCache else 0)
        pickCount.postValue(if (requestPickCount - pickCountCache > -1) requestPickCount - pickCountCache else 0)
    }

    fun decreaseThrowCount(owner: LifecycleOwner) {
        val calendar = Calendar.getInstance()

        val cacheKey = UserManager.getInstance().user?.userId + "_" + calendar[Calendar.YEAR] + "-" + (calendar[Calendar.MONTH] + 1) + "-" + calendar[Calendar.DAY_OF_MONTH]

        val throwCountCache =
            SharedPreferenceUtil.get(cacheKey + "_" + EVERY_DAY_THROW_COUNT, 0)

        // Usage goes up here; the published remaining count only drops after refreshCount
        // recomputes it.
        SharedPreferenceUtil.put(cacheKey + "_" + EVERY_DAY_THROW_COUNT, throwCountCache + 1)

        //延时刷新
        LifecycleHandler(owner).postDelayed({
            refreshCount()
        },500)
    }

    fun hadThrow(): Boolean {
        val calendar = Calendar.getInstance()

        val cacheKey = UserManager.getInstance().user?.userId + "_" + calendar[Calendar.YEAR] + "-" + (calendar[Calendar.MONTH] + 1) + "-" + calendar[Calendar.DAY_OF_MONTH]

        val throwCountCache =
            SharedPreferenceUtil.get(cacheKey + "_" + EVERY_DAY_THROW_COUNT, 0)

        // True once any throw has been recorded today for this user.
        return throwCountCache > 0
    }

    fun decreasePickCount(owner: LifecycleOwner) {
        val calendar = Calendar.getInstance()

        val cacheKey = UserManager.getInstance().user?.userId + "_" + calendar[Calendar.YEAR] + "-" + (calendar[Calendar.MONTH] + 1) + "-" + calendar[Calendar.DAY_OF_MONTH]

        val pickCountCache =
            SharedPreferenceUtil.get(cacheKey + "_" + KEY_EVERY_DAY_PICK_COUNT, 0)

        SharedPreferenceUtil.put(cacheKey + "_" + KEY_EVERY_DAY_PICK_COUNT, pickCountCache + 1)

        //延时刷新
        LifecycleHandler(owner).postDelayed({
            refreshCount()
        },500)
    }

    fun decreaseBeachCount()  {
        // No floor at 0; a null value stays null.
        beachCount.postValue(beachCount.value?.minus(1))
    }
}
