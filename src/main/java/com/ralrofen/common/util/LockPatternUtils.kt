/*
 * Stores a hash of the unlock pattern in shared preferences and compares later attempts against
 * that hash. The raw cells are never stored.
 */
package com.ralrofen.common.util

import android.content.Context
import com.ralrofen.common.widget.LockPatternView
import java.security.MessageDigest

/**
 * The user's unlock pattern, kept as a SHA-1 of its cells (row * 3 + column each).
 */
class LockPatternUtils(context: Context?) {

    private val key = "KEY_LOCK_PATTERN_(user_id)"

    fun saveLockPattern(pattern: List<LockPatternView.Cell>?) {
        // Saving a null or empty pattern removes the stored one.
        if (pattern.isNullOrEmpty()) SharedPreferenceUtil.remove(key)
        else SharedPreferenceUtil.put(key, hash(pattern))
    }

    /**
     * An empty string, the default, means no pattern has been saved.
     */
    fun savedPatternExists(): Boolean = SharedPreferenceUtil.get(key, "").isNotEmpty()

    fun checkPattern(pattern: List<LockPatternView.Cell>?): Boolean =
        !pattern.isNullOrEmpty() && SharedPreferenceUtil.get(key, "") == hash(pattern)

    /**
     * Each cell becomes one byte, for example row 1, column 2 gives 5. Order counts, so the same
     * cells in another order give a different hash.
     */
    private fun hash(pattern: List<LockPatternView.Cell>): String =
        MessageDigest.getInstance("SHA-1").digest(ByteArray(pattern.size) { (pattern[it].row * 3 + pattern[it].column).toByte() })
            .joinToString("") { "%02x".format(it) }
}
