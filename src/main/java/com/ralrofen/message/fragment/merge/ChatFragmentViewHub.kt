package com.ralrofen.message.fragment.merge

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView

/**
 * Typed access to the chat views, passed in a fixed order.
 */
class ChatFragmentViewHub(private val views: List<View>) {

    /**
     * Callers must pass views in this order: list, input, input layout, root, reaction root. A
     * wrong type fails on cast.
     */
    val rvList: RecyclerView
        get() = views[0] as RecyclerView

    val etInput: EditText
        get() = views[1] as EditText

    val layoutInput: View
        get() = views[2]

    val rootLinearView: View
        get() = views[3]

    val rootLinearReactionView: View
        get() = views[4]
}
