package com.ralrofen.libs.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

object UIHelper {

    /**
     * Inflates the layout; with a root it is attached unless attachToRoot is false. Fragments pass
     * their (nullable) context, which must be attached by then.
     */
    fun inflate(context: Context?, @LayoutRes layoutId: Int, root: ViewGroup? = null, attachToRoot: Boolean = root != null): View =
        LayoutInflater.from(requireNotNull(context)).inflate(layoutId, root, attachToRoot)
}
