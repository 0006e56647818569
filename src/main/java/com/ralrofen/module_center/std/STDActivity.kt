/*
 * Shows a paged list of anonymous STD questions that can be filtered by type, and keeps it in step
 * with events from other screens. initView sets up the toolbar, action views and adapter, then
 * requests the type list and the first page at the same time. Every reload goes through
 * getQuestionList, which reads the shared fields stdType, currentStdType and page. Filter changes
 * from the popup, a type chip or a StdQuestionType event all set page back to 1, so the reply
 * replaces the list instead of being appended. EventBus subscribers change the adapter's items in
 * place and then redraw the list.
 */
package com.ralrofen.module_center.std

import android.content.res.Configuration
import android.content.res.Resources
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.StdAddCommentEvent
import com.ralrofen.common.data.entity.StdAddQuestion
import com.ralrofen.common.data.entity.StdAddQuestionLike
import com.ralrofen.common.data.entity.StdQuestionItemEntity
import com.ralrofen.common.data.entity.StdQuestionType
import com.ralrofen.common.data.entity.StdTypeEntity
import com.ralrofen.common.data.entity.toFilterSortTypeEntityList
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.bindBaseHeaderAndFooter
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.defaultStr
import com.ralrofen.libs.extend.displayUnderlineWithClickableText
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.toIntExt
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.PostFloatButton
import com.ralrofen.module_center.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.Subscribe

class STDActivity : BaseActivity() {
    private val questionRv: RecyclerView by bind(R.id.dataList)
    private val fab: ImageButton by bind(R.id.fab)
    private val appBarLayout: AppBarLayout by bind(R.id.appbar_layout)
    private val askAQuestionAnonymously: TextView by bind(R.id.tv_add)
    private val addStd: PostFloatButton by bind(R.id.iv_add_menu)

    /**
     * Created in bindRv. The handlers use safe calls on it, so any event that arrives before it
     * exists does nothing.
     */
    private var adapter: StdQuestionAdapter? = null

    /**
     * Page numbers start at 1. Page 1 replaces the adapter's list, and any higher page is appended
     * to it. Load-more increments this before it requests.
     */
    private var page: Int = 1

    private val smartRefresh: SmartRefreshLayout by bind(R.id.smartRefresh)

    private val askedDescribeTip: TextView by bind(R.id.askedDescribeTip)

    private val sort: TextView by bind(R.id.tv_sort)

    private val tvSortTip: TextView by bind(R.id.tv_sort_tips)

    /**
     * Passed as the type argument of getStdQaList. It stays empty until a filter is chosen, so the
     * first request sends an empty type.
     */
    private var stdType= ""

    private val dataLoadingView: DataLoadingView by bind(R.id.dataLoading)

    /**
     * Filled by getStdType with the server's types plus two "My ..." entries. While it is empty,
     * the filter popup is not opened.
     */
    private var stdTypeData = mutableListOf<StdTypeEntity>()

    /**
     * Its word decides the two "mine" flags that getQuestionList sends.
     */
    private var currentStdType: StdTypeEntity? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_stdactivity
    }

    override fun initView() {
        val toolbar = getToolbar()
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }

        toolbar.center(string(com.ralrofen.common.R.string.label_anonymous_std_q_a)).click {
            questionRv.scrollToPosition(0)
            appBarLayout.setExpanded(true)
        }

        bindActionView()

        bindRv()
        getStdType()
        // This runs alongside getStdType, so currentStdType may still be null here. In that case
        // both "mine" flags go out as 0.
        getQuestionList()

        fab.click {
            questionRv.scrollToPosition(0)
            // Hidden at once. The scroll listener shows it again as soon as the offset is above 0.
            fab.visible(false)
            appBarLayout.setExpanded(true,true)
        }

        autoVisAddButton()
        AnalysisHelper.logEvent("AppCenter_AnonymousSTD_Page_View")
    }

    private fun autoVisAddButton() {
        questionRv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The offset is 0 only at the very top, so the button shows whenever the list has
                // moved at all.
                val scrollOffset = recyclerView.computeVerticalScrollOffset()
                if (scrollOffset > 0) {
                    fab.visible(true)
                } else {
                    fab.visible(false)
                }
            }
        })
    }

    override fun initBeforeSetContent() {
        EventBusHelper.register(this)
    }

    @Subscribe
    fun addCommentEvent(event: StdAddCommentEvent) {
        // Takes the first loaded item with the matching questionId. If the question is not loaded,
        // no count changes, but the list is still redrawn.
        val pos =
            adapter?.data?.find { it.questionId == event.questionId }
        if (event.isDelete) {
            pos?.let {
                it.answerCnt =
                    (it.answerCnt.toIntExt() - 1).toString()
            }
        } else {
            pos?.let {
                it.answerCnt =
                    (it.answerCnt.toIntExt() + 1).toString()
            }
        }
        adapter?.notifyDataSetChanged()
    }

    @Subscribe
    fun addQuestionLikeEvent(event: StdAddQuestionLike) {
        val pos =
            adapter?.data?.find { it.questionId == event.questionId }
        // Set to "1" before the branch. Only an unlike event sets it back to "0", together with a
        // lower count. For example, "5" liked becomes "6" with status "1".
        pos?.votedStatus = "1"
        if (event.liked) {
            pos?.let {
                it.questionVotedCnt =
                    (it.questionVotedCnt.toIntExt() + 1).toString()
            }
        } else {
            pos?.let {
                it.questionVotedCnt =
                    (it.questionVotedCnt.toIntExt() -1).toString()
                it.votedStatus = "0"
            }
        }
        adapter?.notifyDataSetChanged()
    }

    @Subscribe
    fun addQuestion(event: StdAddQuestion) {
        // A new question reloads from page 1 with the current filter.
        page = 1
        showLoading()
        getQuestionList()
    }

    @Subscribe
    fun questionType(event: StdQuestionType) {
        stdType = event.stdType
        // Matched without regard to case, so "other std" also becomes "other_std". That value is
        // then looked up against each type's word and name.
        if (stdType.equals("Other STD", true)) {
            stdType = "other_std"
        }
        // If nothing matches, currentStdType becomes null, the label shows defaultStr of null and
        // both "mine" flags become 0.
        currentStdType = stdTypeData.find { it.word == stdType || it.name == stdType }
        sort.text = currentStdType?.word.defaultStr()
        page = 1
        showLoading()
        getQuestionList()
    }

    @Subscribe
    fun updateUserStateEvent(event: UpdateUserStateEvent) {
        if (event.isBlocked == 1) {
            if (adapter?.data.isNullOrEmpty()) {
                return
            }
            // Removes every loaded question written by the blocked user.
            adapter?.data?.removeAll { it.authorId == event.userId }
            adapter?.notifyDataSetChanged()
        }
    }

    private fun bindActionView() {
        askAQuestionAnonymously.click {
            go("/tabAppCenter/std_submit")
        }
        addStd.click {
            go("/tabAppCenter/std_submit")
        }

        smartRefresh.setOnLoadMoreListener {
            // The page number goes up before the request, so the reply is appended.
            page++
            getQuestionList()
        }
        smartRefresh.setOnRefreshListener {
            page = 1
            getQuestionList()
        }

        askedDescribeTip.displayUnderlineWithClickableText(
            string(R.string.label_frequently_asked_std_q_a_describe),
            string(com.ralrofen.common.R.string.label_customer_service)
        ) {
            go("/setting/feedback")
        }

        listOf(sort, tvSortTip).clicks {
            hiddenInputMethod()
            // Taps made before the type list arrives are ignored.
            if (stdTypeData.isEmpty()) return@clicks
            showFilter(tvSortTip)
        }
    }

    private fun showFilter(view: View) {
        val list = stdTypeData.toFilterSortTypeEntityList()
        // The preselected entry is found by comparing each value with currentStdType's id. The
        // first entry is preselected if no entry matches.
        AppCenterFilterPopup(
            this,
            view,
            list,
            list.find { it.value == currentStdType?.id } ?: list.first(),
            {
                // The chosen popup value is mapped back to a type by id. find returns the first
                // entry with that id.
                currentStdType = stdTypeData.find { item -> item.id == it.value }
                sort.text = currentStdType?.word.defaultStr()
                // Here the type string comes from the entry's name, while other paths compare
                // against both word and name.
                stdType = currentStdType?.name.defaultStr()
                page = 1
                showLoading()
                getQuestionList()
            }
        ).show()
    }

    private fun searchByKey(keyStr: String) {

    }

    private fun getStdType() {
        // On success, the server list gets two extra "My Questions" and "My Answers" entries, and
        // the first entry becomes current and sets the label. stdType is not changed and no reload
        // is started.
        ApiService.api.stdTypes()
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(this, onSuccess = {
                    stdTypeData = it as MutableList<StdTypeEntity>
                    stdTypeData.add(StdTypeEntity("My Questions", "all_types_of_stds", "My Questions"))
                    stdTypeData.add(StdTypeEntity("My Answers", "all_types_of_stds", "My Answers"))
                    currentStdType = stdTypeData.first()
                    sort.text = currentStdType?.word.defaultStr()
                }, onComplete = {})
            )
    }

    private fun bindRv() {
        // The loading view stays up until a successful page calls showContentView.
        dataLoadingView.showLoading()
        questionRv.vertical()
        adapter = StdQuestionAdapter()
        val emptyView = UIHelper.inflate(this, R.layout.layout_std_search_empty)
        adapter!!.setEmptyView(emptyView!!)
        questionRv.adapter = adapter
        // Only taps on these child ids reach the child click listener below.
        adapter?.addChildClickViewIds(R.id.iv_like, R.id.iv_comment, R.id.stdType, R.id.ibMore)
        adapter?.setOnItemChildClickListener { adapterC, view, position ->
            val item = adapterC.data[position] as StdQuestionItemEntity
            when (view.id) {
                R.id.iv_like -> {
                    // The vote is toggled in the list before the server is called. For example,
                    // status "0" with count "2" becomes "1" with "3", and any other status becomes
                    // "0" with one less.
                    if (item.votedStatus == "0") {
                        item.votedStatus = "1"
                        item.questionVotedCnt =
                            (item.questionVotedCnt.toIntExt() + 1).toString()
                        adapterC.notifyItemChanged(position)
                    } else {
                        item.votedStatus = "0"
                        item.questionVotedCnt =
                            (item.questionVotedCnt.toIntExt() - 1).toString()
                        adapterC.notifyItemChanged(position)
                    }
                    // needVerify wraps only the request, so the local toggle has already been
                    // shown whatever it decides.
                    needVerify {
                        likeQuestion(
                            item.questionId,
                            position
                        )
                    }
                }

                R.id.iv_comment -> {
                    go("/tabAppCenter/std_details") {
                        withString("question_id", (adapterC.data[position] as StdQuestionItemEntity).questionId)
                        // Opens the detail screen with the keyboard flag set, for replying.
                        withBoolean("key_show_keyboard", true)
                    }
                }

                R.id.stdType -> {
                    // Tapping a question's type chip filters the whole list by that item's
                    // stdName.
                    stdType = (adapterC.data[position] as StdQuestionItemEntity).stdName
                    currentStdType = stdTypeData.find { it.word == stdType || it.name == stdType }
                    sort.text = currentStdType?.word.defaultStr()
                    page = 1
                    showLoading()
                    getQuestionList()
                }

                R.id.ibMore -> {
                    showBottomDialog(item)
                }

                else -> {}
            }
        }

        adapter?.setOnItemClickListener { adapterO, _, pos ->
            go("/tabAppCenter/std_details") {
                // Tapping a row opens the same detail screen without the keyboard flag.
                withString("question_id", (adapterO.data[pos] as StdQuestionItemEntity).questionId)
            }
        }

        // Attaches the header and footer used by pull-to-refresh and load-more.
        smartRefresh.bindBaseHeaderAndFooter()
    }

    private fun likeQuestion(s: String, 
        pos: Int,
    ) {
        ApiService.api.stdLikeQuestion(s)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(this, onSuccess = {

                }, onComplete = {})
            )
    }

    private fun getQuestionList() {
        // Sends 1 for "mine" questions or answers only when the current type's word is exactly "My
        // Questions" or "My Answers". onComplete stops both refresh indicators and the loading
        // dialog.
        ApiService.api.getStdQaList(
            stdType,
            if (currentStdType?.word.defaultStr() == "My Questions") 1 else 0,
            if (currentStdType?.word.defaultStr() == "My Answers") 1 else 0,
            page = page
        )
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(this, onSuccess = {
                    dataLoadingView.showContentView()
                    if (page == 1) {
                        adapter?.setList(it.list)
                    } else {
                        // A null list on a later page appends nothing.
                        it.list?.let { it1 -> adapter?.addData(it1) }
                    }
                }, onComplete = {
                    smartRefresh.finishRefresh()
                    smartRefresh.finishLoadMore()
                    dismissLoading()
                })
            )
    }

    private fun showBottomDialog(item: StdQuestionItemEntity) {
        val builder = MoreDialog.Builder(this)
        // The dialog offers only a report entry plus cancel.
        builder.addReportItem {
            goReport(item)
        }
        builder.cancelButton().build().show()
    }

    private fun goReport(item: StdQuestionItemEntity) {
        go("/setting/report_feedback", this) {
            // Reports by author id, with the block option hidden.
            withString("user_id", item.authorId)
            withBoolean("hide_block", true)
        }
    }

    override fun getResources(): Resources {
        val resources: Resources = super.getResources()
        val configuration: Configuration = resources.configuration
        // 避免Android设备的辅助选项中设置的字体大小造成的界面字体大小变化的问题
        configuration.fontScale = 1f
        // Applied on every call, so each caller gets resources with the scale forced to 1.
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return resources
    }

    override fun onResume() {
        super.onResume()
        // Redraws on return, so item changes made by events while the screen was away are shown.
        adapter?.notifyDataSetChanged()
    }
}
