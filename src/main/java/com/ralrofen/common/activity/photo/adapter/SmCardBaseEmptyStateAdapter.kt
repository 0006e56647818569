/*
 * A base RecyclerView adapter that shows a single full-width empty view in place of the rows while
 * dataList is empty. Subclasses supply the row views and their binding through bindViewViewHolder
 * and bindHolderItem, and may change the row count through bindSize. The empty view sits inside a
 * FrameLayout wrapper created by the first setEmptyView call. hasEmptyView decides the count, the
 * view type and the span from that wrapper's child, isUseEmpty and dataList. On a
 * GridLayoutManager the existing span lookup is wrapped, so the empty row fills every column while
 * data rows keep the sizes the previous lookup gave them.
 */
package com.ralrofen.common.activity.photo.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder

abstract class SmCardBaseEmptyStateAdapter<T : Any>(val dataList: MutableList<T>) :
    RecyclerView.Adapter<BaseViewHolder>() {

    companion object {
        /**
         * View type of the empty row; the view types a subclass uses must differ from it.
         */
        const val EMPTY_VIEW = 0x10000555
    }

    /**
     * The wrapper is reused across setEmptyView calls. onCreateViewHolder reads it without a
     * check, but it only gets EMPTY_VIEW after hasEmptyView has found the wrapper initialized.
     */
    private lateinit var mEmptyLayout: FrameLayout

    /**
     * Every setEmptyView call sets this to true; nothing here sets it to false.
     */
    private var isUseEmpty = true

    private var mRecyclerView: RecyclerView? = null
    /**
     * The lookup this adapter last installed, kept so that later attaches do not wrap it again.
     */
    private var mSpanSizeLookup: GridLayoutManager.SpanSizeLookup? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return if (viewType == EMPTY_VIEW) {
            // A view can have only one parent, so a wrapper still held by an earlier holder is
            // detached before it is reused.
            if (mEmptyLayout.parent != null) {
                (mEmptyLayout.parent as? ViewGroup)?.removeView(mEmptyLayout)
            }
            BaseViewHolder(mEmptyLayout)
        } else {
            val view = bindViewViewHolder(parent, viewType)
            BaseViewHolder(view)
        }
    }

    /**
     * Row count used when the empty view is not shown; subclasses may override it.
     */
    open fun bindSize(): Int {
        return dataList.size
    }

    override fun getItemCount(): Int {
        // E.g. an empty dataList with an empty view set gives 1; four entries give bindSize().
        return if (hasEmptyView()) {
            1
        } else {
            bindSize()
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The empty row has nothing to bind; its content is the view passed to setEmptyView.
        if (holder.itemViewType == EMPTY_VIEW) {
            return
        }
        bindHolderItem(holder, position)
    }

    abstract fun bindHolderItem(holder: BaseViewHolder, position: Int)

    abstract fun bindViewViewHolder(parent: ViewGroup, viewType: Int): View

    override fun getItemViewType(position: Int): Int {
        if (hasEmptyView() && position == 0) {
            return EMPTY_VIEW
        }
        // Other rows get RecyclerView's default type, 0, so a subclass that needs several types
        // must override this as well.
        return super.getItemViewType(position)
    }

    fun setEmptyView(emptyView: View) {
        // Taken before the change and compared afterwards, to choose between an insert and a full
        // refresh.
        val oldItemCount = itemCount

        var insert = false
        if (!::mEmptyLayout.isInitialized) {
            mEmptyLayout = FrameLayout(emptyView.context)
            val layoutParams: ViewGroup.LayoutParams?
            layoutParams = emptyView.layoutParams
            if (null != layoutParams) {
                // Copies only the width and height of the given view's params.
                mEmptyLayout.layoutParams = ViewGroup.LayoutParams(layoutParams.width, layoutParams.height)
            } else {
                mEmptyLayout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            insert = true
        } else {
            // A wrapper emptied by removeEmptyView is notified again, as on a first call.
            insert = mEmptyLayout.childCount == 0
            val layoutParams = emptyView.layoutParams
            if (null != layoutParams) {
                val layout = mEmptyLayout.layoutParams
                layout.width = layoutParams.width
                layout.height = layoutParams.height
                mEmptyLayout.layoutParams = layout
            }
        }
        mEmptyLayout.removeAllViews()
        mEmptyLayout.addView(emptyView)
        isUseEmpty = true
        // Only the first call, or one after removeEmptyView, notifies. Other calls swap the
        // wrapper's child in place and send no notification.
        if (insert) {
            // While data rows exist, the empty view is stored but nothing is notified.
            if (hasEmptyView()) {
                // E.g. with 0 rows the old count is 0 and the new one is 1, so one insert at 0;
                // otherwise, e.g. when bindSize reported rows before, the whole list is refreshed.
                if (itemCount > oldItemCount) {
                    notifyItemInserted(0)
                } else {
                    notifyDataSetChanged()
                }
            }
        }
    }


    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)
        // mRecyclerView is set in onAttachedToRecyclerView; before that nothing here runs.
        val layoutManager = mRecyclerView?.layoutManager
        if (layoutManager is GridLayoutManager) {
            val defSpanSizeLookup = layoutManager.spanSizeLookup
            // Already wrapped by this adapter; wrapping again would nest one lookup inside
            // another.
            if (defSpanSizeLookup === mSpanSizeLookup) return
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return when (getItemViewType(position)) {
                        // The empty row spans every column, e.g. 3 in a three-column grid.
                        EMPTY_VIEW -> layoutManager.spanCount
                        else -> defSpanSizeLookup.getSpanSize(position)
                    }
                }
            }
            mSpanSizeLookup = layoutManager.spanSizeLookup
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    /**
     * With no child left, `hasEmptyView` turns false, and a shown empty view gives way to the rows.
     */
    fun removeEmptyView() {
        if (::mEmptyLayout.isInitialized) {
            // Read before clearing, because clearing makes hasEmptyView return false.
            val shown = hasEmptyView()
            mEmptyLayout.removeAllViews()
            if (shown) notifyDataSetChanged()
        }
    }

    fun hasEmptyView(): Boolean {

        // False when there is no wrapper or it has no child; otherwise true only while isUseEmpty
        // holds and dataList is empty, whatever bindSize returns.
        return if (!::mEmptyLayout.isInitialized || mEmptyLayout.childCount == 0) {
            false
        } else isUseEmpty && dataList.isEmpty()
    }
}
