/*
 * Collects saved registration values for the keys from RegisterKeyManager into a map, and clear
 * removes those keys from SharedPreferences.
 */
package com.ralrofen.sign.design

import androidx.lifecycle.ViewModel
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.sign.RegisterKeyManager

class RegisterViewModel : ViewModel() {
    private val keys = RegisterKeyManager.instance.keyList
    private val registerMap = HashMap<String, String>()

    fun getRegisterMap(): HashMap<String, String> {
        keys.forEach { key ->
            if (registerMap[key] == null) {
                val value = SharedPreferenceUtil.get(key, "")
                if (value.isNotEmpty()) {
                    registerMap[key] = value
                }
            }
        }
        return registerMap
    }

    fun clear() {
        keys.forEach {
            SharedPreferenceUtil.remove(it)
        }
    }
}
