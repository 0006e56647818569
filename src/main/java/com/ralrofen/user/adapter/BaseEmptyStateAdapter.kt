/*
 * Provides a RecyclerView adapter base that shows a single placeholder row instead of its items
 * when the list is empty and a placeholder has been set. Subclasses create item views through
 * bindViewViewHolder and bind them through bindHolderItem. hasEmptyView decides, from the
 * wrapper's child count, isUseEmpty and dataList, whether getItemCount returns 1 and whether
 * position 0 maps to EMPTY_VIEW. setEmptyView has to run before an EMPTY_VIEW holder can be
 * created, because mEmptyLayout is lateinit. The grid span override needs the adapter attached to
 * a RecyclerView first.
 */
package com.ralrofen.user.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder

abstract class BaseEmptyStateAdapter<T>(val dataList: MutableList<T>) : RecyclerView.Adapter<BaseViewHolder>() {

    private var isUseEmpty = true
    private var mRecyclerView: RecyclerView? = null
    private var mSpanSizeLookup: GridLayoutManager.SpanSizeLookup? = null
    private lateinit var mEmptyLayout: FrameLayout

    companion object {
        /**
         * View type for the placeholder row, returned only at position 0 while hasEmptyView is
         * true; other positions fall back to RecyclerView's default type.
         */
        const val EMPTY_VIEW = 0x10000555
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return if (viewType == EMPTY_VIEW) {
            // The same wrapper backs every empty holder, so it is detached from any earlier parent
            // first, because a view can have only one parent.
            val parent = mEmptyLayout.parent
            var emptyHolder: BaseViewHolder
            if (parent != null && parent is ViewGroup)
                parent.removeView(mEmptyLayout)
            emptyHolder = BaseViewHolder(mEmptyLayout)
            emptyHolder
        } else {
            BaseViewHolder(bindViewViewHolder(parent, viewType))
        }
    }

    abstract fun bindViewViewHolder(parent: ViewGroup, viewType: Int): View

    open fun bindSize(): Int {
        return dataList.size
    }

    /**
     * Example: with a placeholder set and dataList empty, this returns 1; with 3 items it returns
     * bindSize(), which is 3, even though the wrapper still holds the placeholder.
     */
    override fun getItemCount(): Int {
        return if (hasEmptyView()) {
            1
        } else {
            bindSize()
        }
    }


    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The placeholder's content is fixed by setEmptyView, so there is nothing to bind.
        if (holder.itemViewType == EMPTY_VIEW) {
            return
        }
        bindHolderItem(holder, position)
    }

    abstract fun bindHolderItem(holder: BaseViewHolder, position: Int)


    override fun getItemViewType(position: Int): Int {
        if (hasEmptyView() && position == 0) {
            return EMPTY_VIEW
        }
        return super.getItemViewType(position)
    }

    @Suppress("JoinDeclarationAndAssignment")
    fun setEmptyView(emptyView: View) {
        var insert = false
        // Captured before the wrapper changes, so the count afterwards can tell an added row from
        // a swapped one.
        val oldItemCount = itemCount

        if (!this::mEmptyLayout.isInitialized) {
            mEmptyLayout = FrameLayout(emptyView.context)
            mEmptyLayout.layoutParams = emptyView.layoutParams?.let {
                ViewGroup.LayoutParams(it.width, it.height)
            } ?: ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
            insert = true
        } else {
            // When the wrapper is reused, this counts as an insert only if removeEmptyView emptied
            // it; otherwise the placeholder is replaced in place and no notify is sent.
            insert = mEmptyLayout.childCount == 0
            emptyView.layoutParams?.let {
                val emptyLayoutParams = mEmptyLayout.layoutParams
                emptyLayoutParams.width = it.width
                emptyLayoutParams.height = it.height
                mEmptyLayout.layoutParams = emptyLayoutParams
            }
        }

        mEmptyLayout.removeAllViews()
        mEmptyLayout.addView(emptyView)
        isUseEmpty = true
        // Example: with an empty list on the first call, oldItemCount is 0 and itemCount is 1, so
        // notifyItemInserted(0) runs. When items exist, hasEmptyView is false and nothing is
        // notified.
        if (insert and hasEmptyView()) {
            when {
                itemCount > oldItemCount -> notifyItemInserted(0)
                else -> notifyDataSetChanged()
            }
        }
    }

    override fun onViewAttachedToWindow(holder: BaseViewHolder) {
        super.onViewAttachedToWindow(holder)
        val manager = mRecyclerView?.layoutManager

        if (manager is GridLayoutManager) {
            val defSpanSizeLookup = manager.spanSizeLookup
            // Returns early when this adapter's lookup is already installed, so lookups are not
            // wrapped again on every attach.
            if (defSpanSizeLookup === mSpanSizeLookup) return

            // The empty view spans the full row; other items keep the previous lookup
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int =
                        if (getItemViewType(position) == EMPTY_VIEW) {
                            manager.spanCount
                        } else {
                            defSpanSizeLookup.getSpanSize(position)
                        }
            }
            // Stored so that later attaches recognise the installed lookup.
            mSpanSizeLookup = manager.spanSizeLookup
        }

    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Kept so onViewAttachedToWindow can reach the layout manager.
        mRecyclerView = recyclerView
    }

    /**
     * With no child left, hasEmptyView() turns false, and a shown empty view gives way to the rows.
     * The wrapper is kept so a later setEmptyView can reuse it.
     */
    fun removeEmptyView() {
        if (this::mEmptyLayout.isInitialized) {
            val shown = hasEmptyView()
            mEmptyLayout.removeAllViews()
            if (shown) notifyDataSetChanged()
        }
    }

    fun hasEmptyView(): Boolean = when {
        this::mEmptyLayout.isInitialized -> {
            when (mEmptyLayout.childCount) {
                0 -> false
                else -> when {
                    isUseEmpty -> dataList.isEmpty()
                    else -> false
                }
            }
        }
        else -> false
    }


}
