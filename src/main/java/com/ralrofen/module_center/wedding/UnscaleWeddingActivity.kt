/*
 * Shows a paged list of wedding venues for one city, with pull-to-refresh, load-more, a city
 * picker and an overlay fragment for adding a wedding. initView puts up the loading view,
 * registers for events and starts the wedding and city requests, and bindView then wires the
 * adapter and listeners. currentPage and currentCityId are shared state: refresh, load-more and
 * the city picker change them, and requestWeddingInfo reads them. The add fragment opens from the
 * adapter's callback and closes through checkWeddingFragment or AddUnscaleWeddingEvent, and back
 * navigation goes through checkWeddingFragment too.
 */
package com.ralrofen.module_center.wedding

import android.content.res.Configuration
import android.content.res.Resources
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.data.entity.WeddingCityLocationEntity
import com.ralrofen.common.data.entity.toList
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.AddUnscaleWeddingEvent
import com.ralrofen.common.extend.showDialogFragment
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UnscaleWeddingActivity : BaseActivity() {

    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val weddingRv by bind<RecyclerView>(R.id.weddingRv)
    private val weddingSpot by bind<ConstraintLayout>(R.id.weddingSpot)
    private val weddingSearchRegion by bind<TextView>(R.id.weddingSearchRegion)
    /**
     * Null until bindView runs, and every use goes through ?., so list results are dropped while
     * it is null.
     */
    private var adapter: UnscaleWeddingAdapter? = null
    private val groupTopView by bind<Group>(R.id.group_top_view)
    private val ivBack by bind<ImageView>(R.id.ivBack)
    private val ivBackBlack by bind<ImageView>(R.id.ivBack_black)
    private val tvWeddingLabelIn by bind<TextView>(R.id.tv_in)
    private val smartRefresh by bind<SmartRefreshLayout>(R.id.smartRefresh)
    private val tvTopTitle by bind<TextView>(R.id.title)

    /**
     * 1-based page sent to the API; refresh and a city change reset it to 1, load-more raises it,
     * and a failed load-more lowers it again.
     */
    private var currentPage = 1

    private lateinit var baseRefreshHeader: BaseListRefreshHeader

    private lateinit var baseRefreshFooter: BaseListRefreshFooter

    /**
     * Non-null only while an add fragment sits in the container; the title tap, touch dispatch and
     * back handling all check it.
     */
    private var addWeddingFragment: UnscaleWeddingAddFragment? = null

    /**
     * Stays null until the city request succeeds, and the spot tap does nothing while it is null
     * or empty.
     */
    private var cityList: List<WeddingCityLocationEntity>? = null

    /**
     * City id sent with each wedding request; it changes only when a chosen city's cityId parses
     * as an Int.
     */
    private var currentCityId = 147034

    override fun getLayoutId(): Int {
        return R.layout.activity_unscale_wedding
    }

    override fun initView() {
        // The loading view stays up until a wedding request succeeds, which calls showContentView,
        // or the first one fails, which shows the error view.
        dataLoading.showLoading()
        // Registration is what lets addUnscaleWeddingSuccess receive events.
        EventBusHelper.register(this)
        UltimateBarX.with(this).light(false).transparent().applyStatusBar()
        requestWeddingInfo()
        requestWeddingCityInfo()
        bindView()
    }

    /**
     * 显示/隐藏 添加婚礼信息的fragment
     * @param isHide Boolean
     */
    private fun hideShowAddFragment(isHide: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        if (isHide) {
            // Hiding acts only when a fragment exists, but the empty transaction is still
            // committed.
            addWeddingFragment?.let {
                ivBackBlack.gone()
                groupTopView.visible()
                UltimateBarX.with(this).light(false).transparent().applyStatusBar()
                transaction.remove(it)
                addWeddingFragment = null
            }
        } else {
            ivBackBlack.visible()
            groupTopView.gone()
            // Light status-bar icons are used while the add form covers the top views, which are
            // hidden.
            UltimateBarX.with(this).light(true).transparent().applyStatusBar()
            addWeddingFragment = UnscaleWeddingAddFragment()
            transaction.replace(R.id.wedding_fragment_container, addWeddingFragment!!)
        }
        // Allowing state loss lets this run after the state is saved, such as from an event, at
        // the cost of the change not being restored.
        transaction.commitAllowingStateLoss()
    }

    /**
     * 检查输入框fragment页面的信息填写情况
     * 填写过则弹出放弃确认框, 未填写则直接关闭fragment
     * @param finishPage 没有显示中的fragment时是否关闭页面
     */
    private fun checkWeddingFragment(finishPage: Boolean) {
        // A visible fragment is closed first; the page finishes only when no fragment is shown and
        // finishPage is true.
        addWeddingFragment?.let {
            //如果输入框在前台
            if (!it.isHidden) {
                // When checkWeddingInfo is true, the dialog asks first: its left action removes
                // the fragment, and its right action leaves it open.
                if (it.checkWeddingInfo()) {
                    CustomAlertDialog.getDiscardDialog(
                        context = this@UnscaleWeddingActivity,
                        rightAction = {

                        },
                        leftAction = {
                            hideShowAddFragment(true)
                        }
                    ).show()
                } else {
                    hideShowAddFragment(true)
                }
            } else {
                if (finishPage) {
                    finish()
                }
            }
        } ?: run {
            if (finishPage) {
                finish()
            }
        }
    }

    private fun bindView() {
        weddingRv.vertical()
        adapter = UnscaleWeddingAdapter {
            hideShowAddFragment(false)
        }
        weddingRv.adapter = adapter

        weddingSpot.click {
            cityList?.let {
                if (it.isEmpty()) return@let
                // The picked city may be null, which hides the label, clears the region text and
                // keeps the old id. A cityId such as "12" becomes 12, and a non-numeric one keeps
                // the old id. The list then reloads from page 1, and the dialog shown by
                // checkWeddingFragment does not hold back this request.
                val dialog = WeddingCityChoiceDialog.obtainDialog(it).apply {
                    cityCallBack = {
                        checkWeddingFragment(false)
                        it?.let {
                            tvWeddingLabelIn.visible()
                        } ?: tvWeddingLabelIn.gone()
                        weddingSearchRegion.text = it?.cityName ?: ""
                        currentPage = 1
                        currentCityId = it?.cityId?.toIntOrNull() ?: currentCityId
                        requestWeddingInfo()
                    }
                }
                showDialogFragment(dialog)
            }
        }

        ivBack.click {
            checkWeddingFragment(true)
        }
        ivBackBlack.click {
            checkWeddingFragment(true)
        }

        // Swapping header and footer first ends any refresh that is in progress.
        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        smartRefresh.setOnRefreshListener {
            currentPage = 1
            requestWeddingInfo()
        }
        smartRefresh.setOnLoadMoreListener {
            // The page is raised before the request; onError in requestWeddingInfo lowers it
            // again.
            currentPage++
            requestWeddingInfo()
        }
        // Scrolls both the list and, if one is open, the add form.
        tvTopTitle.click {
            weddingRv.scrollToPosition(0)
            addWeddingFragment?.scrollToTop()
        }
    }

    /**
     * 设置刷新头部/底部
     */
    private fun setRefreshHeaderAndFooter(
        header: RefreshHeader,
        footer: RefreshFooter,
    ) {
        if (smartRefresh.isRefreshing) {
            smartRefresh.finishRefresh()
        }
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
    }


    /**
     * Page 1 replaces the list, even when empty, and later pages append
     * to it. An empty later page leaves the current list unchanged.
     */
    private fun requestWeddingInfo() {
        // Page and city id are read when the call is made. Any success, even an empty first page,
        // replaces the loading view with content. onComplete ends both indicators, whichever one
        // started the request. For example, if page 3 fails, currentPage goes back to 2, so the
        // next load-more asks for 3 again.
        ApiService.api.getUnscaleWeddingInfo(page = currentPage, id = currentCityId)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    owner = this,
                    onSuccess = {
                        dataLoading.showContentView()
                        if (it.isEmpty() && currentPage != 1) return@HttpResultSubscriber
                        if (currentPage == 1)
                            adapter?.setList(it.toMutableList())
                        else
                            adapter?.addData(it)
                    },
                    onError = {
                        // A failed load-more asks for the same page again next time; a failed
                        // first load shows the error view, whose tap loads again.
                        if (currentPage > 1) currentPage--
                        else if (dataLoading.currentState == DataLoadingView.TYPE_LOADING) dataLoading.showErrorView {
                            dataLoading.showLoading()
                            requestWeddingInfo()
                        }
                    },
                    onComplete = {
                        smartRefresh.finishRefresh()
                        smartRefresh.finishLoadMore()
                    }
                )
            )
    }

    /**
     * Called once from initView; if it fails, cityList stays null and the city tap does nothing.
     */
    private fun requestWeddingCityInfo() {
        ApiService.api.getWeddingCityInfo()
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    owner = this,
                    onSuccess = {
                        cityList = it.toList()
                    }
                )
            )
    }

    /**
     * The default back behaviour is not used: back closes an open add form, or asks first, and
     * finishes only when none is shown.
     */
    override fun onBackPressed() {
        checkWeddingFragment(true)
    }

    /**
     * Closes the keyboard when a touch lands outside the fragment's input view; the event is still
     * dispatched normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        addWeddingFragment?.getHideInputView()?.let {
            hideInputWhenTouchOtherView(ev, it)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Runs on every call, so the configuration is forced back to scale 1 each time, and the system
     * font size never scales this screen's text.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        val configuration = resources.configuration
        //字体缩放倍数默认设置为1并保持不变
        configuration.fontScale = 1f
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return resources
    }

    /**
     * Runs on the main thread and closes the add form after a wedding is added.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addUnscaleWeddingSuccess(event: AddUnscaleWeddingEvent) {
        hideShowAddFragment(true)
    }
}
