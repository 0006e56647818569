/*
 * Shows a read-only diagnostic screen listing the version name, version code, API base URL and,
 * when logged in, the user id, followed by two fixed labels. In debug builds it also shows two
 * stored attribution records read from shared preferences; other builds hide those views and leave
 * them unfilled.
 */
package com.ralrofen.common.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ralrofen.common.R
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.Host
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.AppUtil

class TrackIdRecordActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val packageManager = BaseApplication.gContext.packageManager

        var versionCode = 0
        try {
            // If the lookup throws, versionCode stays 0 and the screen shows "longVersionCode:0".
            versionCode = packageManager.getPackageInfo(BaseApplication.gContext.packageName, 0).versionCode
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val longVersionCode = versionCode.toString()


        val info = StringBuilder()
        info.append("VersionName:${AppUtil.versionName}")
            .append("\n")
            .append("longVersionCode:$longVersionCode")
            .append("\n")
            .append("baseUrl:${Host.API_URL}")
            .append("\n")
        // The user may still be null while logged in, in which case the line reads "user_id:null".
        if (UserManager.instance.isLogin) {
            info.append("user_id:${UserManager.instance.user?.userId}").append("\n")
        }

        // These two labels are fixed text and are not read from the build or repository at
        // runtime.
        info.append("main_git_branch:develop").append("\n")

        info.append("Sprint:Android 4.5").append("\n")

        setContentView(R.layout.activity_track_id_record)
        findViewById<TextView>(R.id.tvAppInfo).text = info

        val tvAppsFlyer = findViewById<View>(R.id.tvAppsFlyer)
        tvAppsFlyer.visible(AppUtil.isDebug)
        val tvGoogleInstall = findViewById<View>(R.id.tvGoogleInstall)
        tvGoogleInstall.visible(AppUtil.isDebug)

        // Each record falls back to an empty string when its key was never stored, leaving the
        // field blank.
        if (AppUtil.isDebug) {
            findViewById<TextView>(R.id.tvAppSFlyerTrackRecord).text =
                SharedPreferenceUtil.get("onConversionDataSuccess_data", "")
            findViewById<TextView>(R.id.tvGoogleTrackRecord).text =
                SharedPreferenceUtil.get("InstallReferrerClient.InstallReferrerResponse.OK", "")
        }
    }
}
