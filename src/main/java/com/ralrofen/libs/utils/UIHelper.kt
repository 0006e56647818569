package com.ralrofen.libs.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

object UIHelper {

    /** Inflates the layout; with a root it is attached unless attachToRoot is false. */
    fun inflate(context: Context, @LayoutRes layoutId: Int, root: ViewGroup? = null, attachToRoot: Boolean = root != null): View =
        LayoutInflater.from(context).inflate(layoutId, root, attachToRoot)
}
