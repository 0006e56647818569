// The adapter's data setter is internal to BRVAH and is assigned directly here.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.ralrofen.module_center.bottle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.DraftBottleEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.DraftBottleEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.ConversationSwipeMenuLayout
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.ScreenUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter

/**
 * A bottom sheet listing the user's bottles. The list belongs to the caller and is shared by
 * reference. The dialog never loads data itself. It calls loadMyBottleCallback, and the caller
 * fills myBottlesList and then reports back through updateData.
 */
class MyBottleSheetDialog : BottomSheetDialog {
    var bottleType = 0
        private set
    /**
     * Read only in onCreate, so setPadding must be called before the first show() to take effect.
     */
    private var bottom = 0
    private lateinit var refreshLayout: SmartRefreshLayout
    /**
     * In show: 1 means data is ready, 2 means the load failed, and any other value shows the
     * loading state.
     */
    private var requestMyBottleState = 0
    /**
     * True between show(Int) and dismiss. updateData only touches the views while it is true.
     */
    private var isShow = false
    private lateinit var recycler: RecyclerView
    private lateinit var loadingView: DataLoadingView
    private var listAdapter: MyBottleAdapter = MyBottleAdapter(::deleteBottle)
    private lateinit var blankView: View
    private val loadMyBottleCallback: (Int, Boolean) -> Unit
    /**
     * The same instance is handed to the adapter by setNewInstance, so items the caller adds
     * appear after a notifyDataSetChanged.
     */
    private val myBottlesList: MutableList<DraftBottleEntity>
    private val baseActivity: BaseActivity
    private var isLoading = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = LayoutInflater.from(context).inflate(com.ralrofen.module_center.R.layout.bottle_bottom_sheet, null, false)
        setContentView(view)
        refreshLayout = view.findViewById(com.ralrofen.module_center.R.id.refresh_layout)
        refreshLayout.setRefreshHeader(BaseListRefreshHeader(refreshLayout.context))
        refreshLayout.setRefreshFooter(BaseListRefreshFooter(refreshLayout.context) as RefreshFooter)
        // Pull-to-refresh is off, so paging only happens through load-more, which asks the caller
        // for the next batch.
        refreshLayout.setEnableRefresh(false)
        refreshLayout.setOnLoadMoreListener {
            loadMyBottleCallback.invoke(bottleType, false)
        }
        recycler = view.findViewById(com.ralrofen.module_center.R.id.bottleList)
        loadingView = view.findViewById(com.ralrofen.module_center.R.id.container)
        // The bottom padding is 8dp plus the caller's extra. For example, with bottom = 48px, it
        // becomes 8.dp2Px() + 48.
        loadingView.setPadding(0, 24.dp2Px(), 0, 8.dp2Px() + bottom)
        blankView = view.findViewById(com.ralrofen.module_center.R.id.blank_view)
        blankView.click { this.dismiss() }
        val layoutParams = loadingView.layoutParams
        // The sheet content is 80% of the screen height. For example, a 2000px screen gives 1600.
        layoutParams.height = (ScreenUtil.getScreenHeight() * 0.8).toInt()
        loadingView.layoutParams = layoutParams
        // Expanded and not draggable, so the sheet can't be swiped away. It closes only through
        // blankView, cancel, the empty view's pick button or dismiss().
        window?.run {
            val parent = view.parent as View
            val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(parent)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.isDraggable = false
        }
        recycler.layoutManager = LinearLayoutManager(recycler.context)
        listAdapter.setNewInstance(myBottlesList)
        recycler.adapter = listAdapter
        listAdapter.notifyDataSetChanged()
        // If the list is empty here, loadingView keeps its default state until show(Int) or
        // updateData picks one.
        if (myBottlesList.isNotEmpty()) {
            loadingView.showContentView()
        }
        view.findViewById<View>(com.ralrofen.module_center.R.id.cancel).click { this.dismiss() }
    }

    fun setPadding(paddingBottom: Int) {
        bottom = paddingBottom
    }

    constructor(
        baseActivity: BaseActivity,
        myBottlesList: MutableList<DraftBottleEntity>,
        loadMyBottleCallback: (Int, Boolean) -> Unit
    ) : super(baseActivity, R.style.MoreDialog_Sheet) {
        this.baseActivity = baseActivity
        this.myBottlesList = myBottlesList
        this.loadMyBottleCallback = loadMyBottleCallback
    }

    /**
     * Called by the caller after a load attempt. It closes both the refresh and load-more
     * indicators. A non-empty list shows the content. An empty list shows the empty view on
     * success, or on failure an error view whose click retries through the callback.
     */
    fun updateData(success: Boolean) {
        isLoading = false
        // While the sheet is hidden, only isLoading changes. The shared list is shown the next
        // time show(Int) runs.
        if (isShow) {
            refreshLayout.finishRefresh()
            refreshLayout.finishLoadMore()
            recycler.adapter?.notifyDataSetChanged()
            if (myBottlesList.isNotEmpty()) {
                loadingView.showContentView()
                listAdapter.setNewInstance(myBottlesList)
                listAdapter.notifyDataSetChanged()
            } else {
                if (success) {
                    loadingView.showEmptyView()
                    loadingView.emptyLayout.findViewById<View>(com.ralrofen.module_center.R.id.pick).click { this.dismiss() }
                } else {
                    loadingView.showErrorView()
                    loadingView.setErrorClickListener {
                        loadMyBottleCallback.invoke(bottleType, false)
                    }
                }
            }
        }
    }

    fun show(requestMyBottleState: Int) {
        // Calling show() first runs onCreate on the first display, so the lateinit views exist
        // before they are used below.
        show()
        isShow = true
        this.requestMyBottleState = requestMyBottleState
        when (this.requestMyBottleState) {
            1 -> {
                if (myBottlesList.isNotEmpty()) {
                    loadingView.showContentView()
                    listAdapter.setNewInstance(myBottlesList)
                    listAdapter.notifyDataSetChanged()
                } else {
                    loadingView.showEmptyView()
                    loadingView.emptyLayout.findViewById<View>(com.ralrofen.module_center.R.id.pick).click { this.dismiss() }
                }
            }
            2 -> {
                loadingView.showErrorView()
                loadingView.setErrorClickListener {
                    loadMyBottleCallback.invoke(bottleType, false)
                }
            }
            else -> {
                // For example, show(0) shows the spinner, and the view stays that way until
                // updateData arrives.
                isLoading = true
                loadingView.showLoading()
            }
        }
    }

    override fun dismiss() {
        // Cleared before super.dismiss() so that a load finishing after closing no longer updates
        // the views.
        isShow = false
        super.dismiss()
    }


    /**
     * Both buttons close the swipe menu first. Confirming calls deleteBottle with relevanceId on
     * an IO thread, handles the result on the main thread and shows the activity's loading
     * indicator meanwhile.
     */
    private fun deleteBottle(bottle: DraftBottleEntity, swipeMenuLayout: ConversationSwipeMenuLayout) {
        CustomAlertDialog(
            context,
            com.ralrofen.module_center.R.string.bottle_delete_title.string(),
            com.ralrofen.module_center.R.string.bottle_delete_content.string(),
            leftText = R.string.label_cancel.string(),
            rightText = R.string.delete_upper.string(),
            leftBtnColor = R.color.color_666666,
            rightBtnColor = R.color.text_theme,
            leftAction = {
                swipeMenuLayout.quickClose()
            },
            rightAction = {
                swipeMenuLayout.quickClose()
                ApiService.api.deleteBottle(bottle.relevanceId)
                    .compose(RxUtil.ioMain())
                    .compose(baseActivity.withLoading())
                    .subscribe(
                        HttpResultSubscriber(
                            baseActivity,
                            {
                                // The item is not removed from myBottlesList here. Success only
                                // posts a DraftBottleEvent tagged "type_draft_delete".
                                EventBusHelper.post(DraftBottleEvent(bottle, "type_draft_delete"))
                            },
                            {
                                // On failure the error message is shown as a toast, and the list
                                // is left unchanged.
                                ToastUtils.textToast(it.message)
                            },
                            {}
                        )
                    )
            },
        ).show()
    }

}
