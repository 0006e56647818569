/*
 * Reads app-wide facts through the application context that BaseApplication holds: the debug flag,
 * package name and version, process and foreground state, and the SHA-1 of the signing
 * certificate. It also opens the app's system settings pages. Each Kotlin property has its getter
 * renamed with JvmName. Otherwise the getter would clash on the JVM with the plain get or is
 * function of the same name.
 */
package com.ralrofen.libs.utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.ralrofen.libs.BaseApplication
import java.security.MessageDigest

object AppUtil {

    /** Set from the app's debuggable flag by syncIsDebug; false until then. */
    @get:JvmName("isDebugValue")
    var isDebug = false
        private set

    fun isDebug(): Boolean = isDebug

    fun syncIsDebug(context: Context) {
        // The infix and binds tighter than !=, so this tests whether the debuggable bit is set in
        // the flags.
        isDebug = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    /**
     * This reads BaseApplication.gContext afresh on every use, so that value must be set before
     * packageName, versionName, isMainProcess, isAppOnForeground or getKeySha1 is called.
     */
    private val context: Context get() = BaseApplication.gContext

    @get:JvmName("packageNameValue")
    val packageName: String get() = context.packageName

    fun getPackageName(): String = packageName

    @get:JvmName("versionNameValue")
    val versionName: String
        get() = try {
            // A missing package and a null versionName both give an empty string.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }

    fun getVersionName(): String = versionName

    /** True in the process named after the package, false in the app's other processes. */
    fun isMainProcess(): Boolean {
        // Before API 28, the name is found by matching this pid among the running processes. When
        // nothing matches, the name is null and the result is false.
        val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Application.getProcessName() else {
            val pid = android.os.Process.myPid()
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
                ?.firstOrNull { it.pid == pid }?.processName
        }
        return name == context.packageName
    }

    fun isAppOnForeground(): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list also gives false, through the == true test.
        return am.runningAppProcesses?.any {
            it.processName == context.packageName &&
                    it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        } == true
    }

    /** The system's notification settings page of this app. */
    fun openNotificationSetting(context: Context) {
        // EXTRA_APP_PACKAGE selects this app's page. NEW_TASK lets a context that is not an
        // activity start it.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun openApplicationDetailSetting(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** SHA-1 of the signing certificate as upper-case hex pairs joined by ':'. */
    @Suppress("DEPRECATION")
    fun getKeySha1(): String {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        val cert = info.signatures?.firstOrNull()?.toByteArray() ?: return ""
        // Only the first signature is used, and "" is returned when there is none. Each byte
        // becomes two upper-case hex digits, so the bytes 0x0A and 0xFF give "0A:FF".
        return MessageDigest.getInstance("SHA1").digest(cert).joinToString(":") { "%02X".format(it) }
    }
}
