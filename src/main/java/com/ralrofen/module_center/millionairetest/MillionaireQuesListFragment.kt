/*
 * Loads quiz questions for the view model's type and shows them as a horizontal list, one page per
 * question. Picking an option records its id for the current page and moves on; on the last page
 * the recorded ids are joined with commas and submitted. A scroll listener keeps currentPos and
 * the top progress bar in step with the visible page, and optionIdList is indexed by that same
 * position. On a successful submit, the score and the next page route are written to the
 * activity-scoped view model.
 */
package com.ralrofen.module_center.millionairetest

import android.view.View

import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.MillionaireQuestionEntity
import com.ralrofen.common.extend.bindPagerStyle
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.CommonTopProgressBar
import com.ralrofen.common.view.NestedRecyclerView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.module_center.R

class MillionaireQuesListFragment : BaseFragment() {

    /**
     * One option id per answered question, indexed by page position; cleared whenever the view is
     * created.
     */
    var optionIdList = mutableListOf<String>()

    private var adapter: SlipViewAdapter? = null
    private val loadingView by bind<DataLoadingView>(R.id.loading)
    private val millionaireTestViewModel by activityViewModels<MillionaireTestViewModel>()
    private var currentPos = 0
    private val rvContent by bind<NestedRecyclerView>(R.id.rvContent)
    private val topProgressBar by bind<CommonTopProgressBar>(R.id.topProgressBar)

    override val layoutResId: Int = R.layout.fragment_millionaire_queslist

    override fun initView(root: View) {
        // Resets the answered flag each time the view is built; it becomes true on the first
        // selection.
        millionaireTestViewModel.isAnswer.value = false
        optionIdList.clear()
        bindRvManager()
        rvContent.bindPagerStyle()
        rvContent.itemAnimator = DefaultItemAnimator()
        adapter = SlipViewAdapter().apply {
            // Empty ids are ignored, so they neither record an answer nor advance.
            callBack = { id ->
                if (id.isNotEmpty()) {
                    millionaireTestViewModel.isAnswer.value = true
                    // Overwrites the answer at a revisited position or appends a new one: with two
                    // ids stored, position 1 replaces index 1, while position 2 adds a third id.
                    if (currentPos < optionIdList.size) optionIdList[currentPos] = id else optionIdList.add(id)
                    nextQuestion()
                }
            }
        }
        rvContent.adapter = adapter
        rvContent.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int, dy: Int
            ) {
                super.onScrolled(recyclerView, dx, dy)
                // currentPos is 0-based and follows the first visible page, while the progress bar
                // is 1-based, so page 0 shows progress 1.
                currentPos = (rvContent.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                topProgressBar.currentProgress = currentPos + 1
            }
        })
        requestQuestions()
    }

    private fun nextQuestion() {
        // The last page triggers the submit; with 10 questions, answering at position 9 sends all
        // ids.
        if (currentPos == adapter?.data?.size!! - 1) {
            saveOption(optionIdList.joinToString(","))
        } else {
            // Scrolls to the next page, then rebinds it so its question view is refreshed.
            rvContent.scrollToPosition(currentPos + 1)
            adapter?.notifyItemChanged(currentPos + 1)
        }
    }

    private fun bindRvManager() {
        val manager = object : LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {}
        rvContent.layoutManager = manager
    }

    private fun requestQuestions() {
        loadingView.showLoading()
        // The type falls back to 0 when unset here, but saveOption falls back to 1.
        ApiService.api.getQuizQuesList(millionaireTestViewModel.type.value ?: 0)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(onSuccess = {
                    if (it.isEmpty()) {
                        // An empty list shows the empty view, and an error shows a view whose
                        // retry runs this request again.
                        loadingView.showEmptyView()
                    } else {
                        loadingView.showContentView()
                        bindData(it)
                    }
                }, onError = {
                    loadingView.showErrorView { requestQuestions() }
                })
            )
    }

    private fun saveOption(optionIdList: String) {
        // Sends the type (defaulting to 1), the comma-joined option ids and the user id, which is
        // empty when no user is stored.
        ApiService.api.saveMillionaireResult(
            millionaireTestViewModel.type.value ?: 1, optionIdList,
            UserManager.instance.getUser()?.userId ?: ""
        ).compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(onSuccess = {
                    AnalysisHelper.logEvent(
                        if ((millionaireTestViewModel.type.value
                                ?: 1) == 1
                        ) "AppCenter_Mi_SeeResultsButton_Click" else "AppCenter_Bi_SeeResultsButton_Click"
                    )
                    millionaireTestViewModel.score.value = it.score
                    millionaireTestViewModel.currentPage.value =
                        "/tabAppCenter/main_millionaire_result"
                }, onError = {
                    ToastUtils.textToast(text = it.message)
                })
            )
    }

    /**
     * Fills the adapter and sizes the progress bar, view cache and prefetch to the whole list, so
     * every question page can stay cached instead of being recycled.
     */
    private fun bindData(list: List<MillionaireQuestionEntity>) {
        adapter?.setList(list)
        topProgressBar.maxProgress = list.size
        topProgressBar.currentProgress = 1
        rvContent.setItemViewCacheSize(list.size)
        // Replaces the manager set in bindRvManager with a horizontal one whose initial prefetch
        // count equals the number of questions.
        rvContent.layoutManager = object : LinearLayoutManager(rvContent.context, RecyclerView.HORIZONTAL, false) {}.apply {
            initialPrefetchItemCount = list.size
        }
    }

    /**
     * Binds each question into a MillionaireQuestionView and forwards the chosen option id to
     * callBack.
     */
    class SlipViewAdapter :
        BaseQuickAdapter<MillionaireQuestionEntity, BaseViewHolder>(R.layout.item_millionaire_question_slip_view) {

        var callBack: ((String) -> Unit)? = null

        override fun convert(holder: BaseViewHolder, item: MillionaireQuestionEntity) {
            holder.getView<MillionaireQuestionView>(R.id.questionView).apply {
                refresh(item)
                // The listener is set again on every bind, so it always calls the adapter's
                // current callBack.
                setQuestionViewItemClickListener(object :
                    MillionaireQuestionView.QuestionViewItemClickListener {
                    override fun itemClick(id: String) {
                        callBack?.invoke(id)
                    }
                })
            }
        }
    }

}
