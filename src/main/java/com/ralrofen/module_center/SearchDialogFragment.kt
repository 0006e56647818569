/*
 * A full-screen dialog that searches one category's story list by keyword and shows the results in
 * a list with pull-to-refresh and load-more, where each story's author can be blocked or reported.
 * Typing turns the search button on or off. The button, or the keyboard's search action, stores
 * the keyword and leads to request. request asks ApiService for a page of 20 items, drops entries
 * blocked in either direction, and then either replaces or extends the adapter's data. currentPage
 * is the state that refresh and load-more share: a refresh always asks for page 1, and load-more
 * asks for currentPage and then moves it forward.
 */
package com.ralrofen.module_center

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.morestory.MoreInfoListAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader

@Suppress("DEPRECATION")
class SearchDialogFragment() : DialogFragment() {
    // Kept in the arguments, so the fragment is made again with them after a rotation or restore.
    constructor(categoryName: String, typeEntity: FilterSortTypeEntity) : this() {
        arguments = bundleOf("categoryName" to categoryName, "typeEntity" to typeEntity)
    }

    private val categoryName by lazy { requireArguments().getString("categoryName")!! }
    /**
     * getSerializable(String) is deprecated on newer platforms, which is why the class suppresses
     * deprecation warnings; both lazy fields throw if read before the arguments are set.
     */
    private val typeEntity by lazy { requireArguments().getSerializable("typeEntity") as FilterSortTypeEntity }
    private val hostContext: Context get() = requireContext()
    /**
     * Assigned only in onViewCreated; request and the search click both read adapter.data, so
     * neither may run before the view exists.
     */
    private lateinit var adapter: MoreInfoListAdapter
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter

    private var searchEnable = false
    private val back by bind<ImageView>(R.id.iv_back)
    private val search by bind<TextView>(R.id.tv_search)
    private val etText by bind<EditText>(R.id.et_search)
    private val recyclerView by bind<RecyclerView>(R.id.rv_list)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val smartRefresh by bind<SmartRefreshLayout>(R.id.smartRefresh)

    private var searchKeyword = ""
    /**
     * Next page for load-more; starting at 1 means a load-more before any successful fetch asks
     * for the first page.
     */
    private var currentPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be called here, before the dialog is built, for the style to apply to its window.
        setStyle(DialogFragment.STYLE_NORMAL, com.ralrofen.common.R.style.TransparentStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 让对话框窗口铺满屏幕
        dialog?.window?.let {
            val params = it.attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
        }

        back.click {
            dismiss()
        }
        // Unlike the button, this path calls request(true) directly, so there is no refresh-header
        // animation and the keyword is sent even if it is empty.
        etText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchKeyword = etText.text.toString()
                request(true)
                true
            } else {
                false
            }
        }
        etText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Trimming means input made only of spaces keeps the button disabled.
                if (etText.text.trim().isNotEmpty()) {
                    changeEnable(true)
                } else {
                    changeEnable(false)
                }
            }
        })
        changeEnable(false)
        search.click {
            // Taps are ignored while the button is disabled, that is, while the trimmed text is
            // empty.
            if (!search.isEnabled) {
                return@click
            }
            searchKeyword = etText.text.toString()
            if (!TextUtils.isEmpty(searchKeyword)) {
                // autoRefresh animates the header and fires the refresh listener, which calls
                // request(true) with the keyword just stored.
                smartRefresh.autoRefresh()
                search.context.hiddenInputMethod(etText)
            } else {
                if (TextUtils.isEmpty(searchKeyword)) {
                    if (adapter.data.isEmpty()) {
                        smartRefresh.autoRefresh()
                        search.context.hiddenInputMethod(etText)
                    }
                }
            }
        }

        // The two callbacks send the adapter's block and report actions for a row to the methods
        // below.
        adapter = MoreInfoListAdapter(false, false, {
            block(it)
        }, {
            report(it)
        }, categoryName)
        baseRefreshHeader = BaseListRefreshHeader(hostContext)
        baseRefreshFooter = BaseListRefreshFooter(hostContext)

        // Called once here with fresh instances; finishRefresh in that method only matters if a
        // refresh is already running.
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        smartRefresh.setOnRefreshListener {
            request(true)
        }
        smartRefresh.setOnLoadMoreListener {
            // The defaults mean append mode: the page sent is currentPage, and the results are
            // added after the existing rows.
            request()
        }

        recyclerView.layoutManager = LinearLayoutManager(hostContext)
        recyclerView.adapter = adapter
    }

    private fun changeEnable(enable: Boolean) {
        search.isEnabled = enable
        if (enable) {
            search.setTextColor(color(com.ralrofen.libs.R.color.text_theme))
        } else {
            search.setTextColor(color(com.ralrofen.common.R.color.color_888888))
        }
    }

    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        if (smartRefresh.isRefreshing) {
            smartRefresh.finishRefresh()
        }
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
    }

    private fun block(item: MoreInfoStoryEntity) {
        BlockUserDialog(hostContext, {
            // The value chosen in the dialog is sent along with the author's id; the cached user
            // info is removed on any successful response, but the block event is posted only when
            // result is true.
            ApiService.api.blockUser(item.userId, it)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this, {
                    if (it.result) {
                        EventBusHelper.post(UpdateUserStateEvent(item.userId, isBlocked = 1))
                    }
                    UserManager.getInstance().removeUserInfo(item.userId)
                }, {
                    ToastUtils.textToast(it.message)
                }))
        }, reportAction = {
            report(item)
        }).show()
    }

    private fun report(item: MoreInfoStoryEntity) {
        // Opens the report screen through the router, passing only the author's id.
        go("/setting/report_feedback", hostContext) {
            withString("user_id", item.userId)
        }
    }

    /**
     * isRefresh asks for page 1 and replaces the rows; isChange also clears the list at once,
     * resets the page and scrolls to the top, and is used only by the error view's retry.
     */
    private fun request(isRefresh: Boolean = false, isChange: Boolean = false) {
        if (isChange) {
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            currentPage = 1
        }
        // The loading view appears only when nothing is shown, so rows already on screen stay
        // visible during a load-more.
        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }
        ApiService.api.getMoreInfoList(categoryName, searchKeyword, typeEntity.value, 20,
            if (!isRefresh) currentPage else 1)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                it.filter {
                    // Stories are dropped whether the user blocked the author or the author
                    // blocked the user.
                    it.blocked != 1 && it.blockedMe != 1
                }.apply {
                    if (!isRefresh && !isChange) {
                        adapter.data.addAll(this)
                    } else {
                        adapter.setList(this)
                        if (isChange) {
                            recyclerView.scrollToPosition(0)
                        }
                    }
                    adapter.notifyDataSetChanged()
                    if (adapter.data.isNotEmpty()) {
                        dataLoading.showContentView()
                    } else {
                        dataLoading.showEmptyView()
                    }
                    // `it` here is the unfiltered server list, so the page moves on even if every
                    // item was filtered out. Example: a refresh returns 20 items, so currentPage
                    // becomes 2; load-more gets 15 from page 2, so it becomes 3; an empty page
                    // leaves it at 3, and the next load-more asks for page 3 again.
                    if (it.isNotEmpty()) {
                        currentPage = if (!isRefresh && !isChange) {
                            currentPage + 1
                        } else {
                            2
                        }
                    }
                }
            }, {
                // A failure shows the error view only if the list is empty; otherwise the existing
                // rows stay and only the indicators stop.
                if (adapter.data.isEmpty()) {
                    dataLoading.showErrorView(retry = {
                        request(true, true)
                    })
                }
            }, {
                // Both indicators are finished here, whichever one started this request.
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }))
    }

}
