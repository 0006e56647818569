/*
 * Builds the ordered list of user form keys once per process through the lazy instance. The
 * disability and positiveSince keys are added only when boolean__4 is true for need_living_with,
 * and the income key only when it is true for app_need_net_worth.
 */
package com.ralrofen.sign

import com.ralrofen.common.R
import com.ralrofen.libs.extend.boolean__4

class RegisterKeyManager {
    private val registerKey = mutableListOf<String>(
        "user[gender]", "user[matchGender]", "user[matchAgeMin]", "user[matchAgeMax]", "user[ethnicity]",
        "user[height]", "user[country]", "user[state]", "user[city]", "user[birthday]", "user[username]",
        "user[email]", "user[password]", "user[headline]", "user[about]", "user[matchAbout]", "user[avatar]"
    )

    init {
        if (boolean__4(R.bool.need_living_with)) {
            registerKey.add("user[disability]")
            registerKey.add("user[positiveSince]")
        }

        if (boolean__4(R.bool.app_need_net_worth)) {
            registerKey.add("user[income]")
        }
    }

    /**
     * Returns the backing mutable list itself under a read-only type, so the keys added in init
     * are already included.
     */
    val keyList: List<String> get() {
        return registerKey
    }

    companion object {
        val instance: RegisterKeyManager by lazy {
            RegisterKeyManager()
        }
    }
}
