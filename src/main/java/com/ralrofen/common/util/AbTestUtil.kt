package com.ralrofen.common.util

import kotlin.random.Random

/**
 * The A/B test group of this install: chosen at random once, at start, and kept.
 */
object AbTestUtil {
    private const val KEY_AB_TEST = "KEY_AB_TEST_GROUP"

    fun initFirebaseConfig() {
        if (SharedPreferenceUtil.get(KEY_AB_TEST, -1) == -1) {
            SharedPreferenceUtil.put(KEY_AB_TEST, Random.nextInt(2))
        }
    }

    fun isOnAbTest(): Boolean = SharedPreferenceUtil.get(KEY_AB_TEST, 0) == 1
}
