package com.ralrofen.common.widget.font

import android.app.Activity
import android.content.Context
import android.content.Intent

object IntentUtils {
    /** Starts [clazz] in a new task; with [finish] the calling activity closes. */
    fun toActivity(context: Context, clazz: Class<*>, finish: Boolean) {
        context.startActivity(Intent(context, clazz).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        if (finish && context is Activity) context.finish()
    }
}
