package com.ralrofen.common.extend

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.annotation.IdRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ralrofen.libs.ActivityStackManager
import kotlin.system.exitProcess

/** False for a missing context or one whose activity is finishing or destroyed. */
fun Context?.isAvailable(): Boolean {
    var ctx = this
    while (ctx is ContextWrapper && ctx !is Activity) ctx = ctx.baseContext
    return when (ctx) {
        null -> false
        is Activity -> !ctx.isFinishing && !ctx.isDestroyed
        else -> true
    }
}

@JvmName("isAvailableOf")
fun isAvailable(context: Context?): Boolean = context.isAvailable()

/** Closes every activity and ends the process. */
fun Context.appExit() {
    ActivityStackManager.instance.clearTask()
    exitProcess(0)
}

/** Shows a dialog fragment unless the activity's state is already saved. */
fun FragmentActivity.showDialogFragment(dialog: DialogFragment) {
    if (!supportFragmentManager.isStateSaved) dialog.show(supportFragmentManager, dialog.javaClass.simpleName)
}

fun Fragment.showDialogFragment(dialog: DialogFragment) {
    if (!childFragmentManager.isStateSaved) dialog.show(childFragmentManager, dialog.javaClass.simpleName)
}

/** Puts [fragment] into the container [containerId]. */
fun FragmentActivity.addFragment(@IdRes containerId: Int, fragment: Fragment) {
    supportFragmentManager.beginTransaction().add(containerId, fragment).commitAllowingStateLoss()
}
