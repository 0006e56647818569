package com.ralrofen.module_center.morestory

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Updates the 1-based "page / count" counter of a row's photo strip when a scroll settles.
 */
class PhotoScrollListener(private val photoNum: TextView) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        val position = (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: return
        photoNum.text = "${position + 1} / ${recyclerView.adapter?.itemCount ?: 0}"
    }
}
