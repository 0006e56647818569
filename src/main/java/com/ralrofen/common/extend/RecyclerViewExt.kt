package com.ralrofen.common.extend

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/** A vertical list, in [spanCount] columns when more than one is given. */
fun RecyclerView.vertical(spanCount: Int = 1) {
    layoutManager = if (spanCount > 1) GridLayoutManager(context, spanCount) else LinearLayoutManager(context)
}

/** A horizontal list that stops on one page at a time. */
fun RecyclerView.bindPagerStyle() {
    layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
    PagerSnapHelper().attachToRecyclerView(this)
}

/** Item clicks that are ignored while a click of the last 500 ms is being handled. */
fun <T, VH : com.chad.library.adapter.base.viewholder.BaseViewHolder> BaseQuickAdapter<T, VH>.setOnItemClickListenerEx(
    listener: (adapter: BaseQuickAdapter<*, *>, view: View, position: Int) -> Unit
) {
    var last = 0L
    setOnItemClickListener { adapter, view, position ->
        val now = System.currentTimeMillis()
        if (now - last >= 500) {
            last = now
            listener(adapter, view, position)
        }
    }
}

/** The app's refresh header and load-more footer. */
fun SmartRefreshLayout.bindBaseHeaderAndFooter() {
    setRefreshHeader(BaseListRefreshHeader(context))
    setRefreshFooter(BaseListRefreshFooter(context))
}
