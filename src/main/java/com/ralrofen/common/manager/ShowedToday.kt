package com.ralrofen.common.manager

import com.ralrofen.common.util.SharedPreferenceUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Whether the thing named [key] was already shown today (by the device's calendar day); with
 * [save] it is recorded as shown today and true is returned.
 */
fun showedToday(key: String, save: Boolean = false): Boolean {
    val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
    if (save) {
        SharedPreferenceUtil.put(key, today)
        return true
    }
    return SharedPreferenceUtil.get(key, "") == today
}
