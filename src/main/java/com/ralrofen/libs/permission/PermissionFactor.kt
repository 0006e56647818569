/*
 * Gates a step of a ChainCallback chain on Android runtime permissions. isValid checks each
 * permission against the context. doAction asks the host for the ones still missing. It registers
 * a result listener on the host before sending the request. That listener reacts only to results
 * carrying REQUEST_CODE, clears itself on the first one, and then reports continue or interrupt to
 * the callback.
 */
package com.ralrofen.libs.permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.action.ChainCallback
import com.ralrofen.libs.action.Factor

/**
 * Holds when every permission is granted; otherwise asks for them through the activity or
 * fragment. On a refusal onDenied runs and the chain stops, or goes on when continueWhenDenied.
 */
class PermissionFactor private constructor(
    private val host: Any,
    private val context: Context,
    private val permissions: MutableList<String>,
    private val onDenied: () -> Unit,
    private val continueWhenDenied: Boolean
) : Factor {

    constructor(activity: BaseActivity, permissions: MutableList<String>, onDenied: () -> Unit = {}, continueWhenDenied: Boolean = false) :
            this(activity, activity, permissions, onDenied, continueWhenDenied)

    /**
     * requireContext throws when the fragment is not attached, so this constructor must run after
     * the fragment is attached.
     */
    constructor(fragment: BaseFragment, permissions: MutableList<String>, onDenied: () -> Unit = {}, continueWhenDenied: Boolean = false) :
            this(fragment, fragment.requireContext(), permissions, onDenied, continueWhenDenied)

    interface RequestPermissionListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    }

    /**
     * An empty permission list passes, since all is true when there are no elements.
     */
    override fun isValid(): Boolean = permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    override fun doAction(callback: ChainCallback?) {
        val listener = object : RequestPermissionListener {
            override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
                // Results for other request codes are ignored, and the listener stays registered
                // for the next result.
                if (requestCode != REQUEST_CODE) return
                setListener(null)
                // An empty grantResults counts as a refusal, and one denied permission among
                // several is enough to refuse.
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    callback?.onContinue()
                } else {
                    // onDenied runs before the callback learns whether the chain goes on.
                    onDenied()
                    if (continueWhenDenied) callback?.onContinue() else callback?.onInterrupt()
                }
            }
        }
        // The listener is set before the request is sent, so it is in place when the result comes
        // back.
        setListener(listener)
        // The fragment case is checked first, so a fragment host asks through its own
        // requestPermissions and gets the result itself. The public constructors only ever pass a
        // BaseActivity or a BaseFragment as host.
        when (host) {
            is BaseFragment -> @Suppress("DEPRECATION") host.requestPermissions(permissions.toTypedArray(), REQUEST_CODE)
            is Activity -> ActivityCompat.requestPermissions(host, permissions.toTypedArray(), REQUEST_CODE)
        }
    }

    private fun setListener(listener: RequestPermissionListener?) {
        when (host) {
            is BaseActivity -> host.addRequestPermissionListener(listener)
            is BaseFragment -> host.addRequestPermissionListener(listener)
        }
    }

    companion object {
        /**
         * The listener compares incoming results against this code to pick out this factor's own
         * request.
         */
        private const val REQUEST_CODE = 0x70

        /** Opens the system page of this app's details, where its permissions are switched on. */
        @JvmStatic
        fun goToSettingAccessPermission(context: Context) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
