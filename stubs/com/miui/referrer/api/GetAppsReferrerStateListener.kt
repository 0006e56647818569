// Stand-in for Xiaomi's install-referrer listener (com.miui.referrer:homereferrer, not served), which
// AppsFlyer's SDK names in a class it loads at init; AppsFlyer uses the referrer client only when
// that client class is present, which it is not here.
package com.miui.referrer.api

interface GetAppsReferrerStateListener {
    fun onGetAppsReferrerSetupFinished(state: Int)
    fun onGetAppsServiceDisconnected()
}
