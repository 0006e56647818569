/*
 * Lists the current user's answered questions and lets a row submit a different answer.
 * getAnsweredList refills answeredList, which the adapter was given at creation, and then notifies
 * the adapter. The fragment registers on the event bus in initView and unregisters in
 * onDestroyView. While registered, an answer event reloads the whole list, and an update event
 * swaps one entry in place.
 */
package com.ralrofen.user.fragment

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.AnswerQuestionResultEntity
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.event.AnswerQuestionEvent
import com.ralrofen.common.event.ChangeQuestionTabEvent
import com.ralrofen.common.event.UpdateAnswerEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.AnsweredAdapter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 已回答的趣味问题
 */
class AnsweredFragment : BaseFragment() {
    private val dataLoading: DataLoadingView by bind(R.id.mDataLoadingView)
    private val rvAnswered: RecyclerView by bind(R.id.rv_answered)

    /**
     * The adapter holds this same list, so it is only cleared and refilled, never reassigned.
     */
    private val answeredList = mutableListOf<QuestionEntity>()
    private lateinit var mAdapter: AnsweredAdapter

    override val layoutResId: Int get() {
        return R.layout.fragment_answered
    }

    override fun initView(root: View) {
        EventBusHelper.register(this)
        // Without the argument the adapter gets false.
        val isSecondEdition = arguments?.getBoolean("is_second_edition") ?: false
        mAdapter = AnsweredAdapter(answeredList, isSecondEdition) { questionId, answerId ->
            answerQuestion(questionId, answerId)
        }
        val emptyView = UIHelper.inflate(requireContext(), R.layout.layout_answered_empty)
        // The empty state sends the user back to the unanswered tab.
        emptyView.findViewById<View>(R.id.btnAnswerQuestion).click {
            EventBusHelper.post(ChangeQuestionTabEvent())
        }
        // The empty view shows whenever the list is empty after a load, including when the server
        // returns null.
        mAdapter.setEmptyView(emptyView)
        rvAnswered.layoutManager = LinearLayoutManager(requireContext())
        rvAnswered.adapter = mAdapter
        getAnsweredList()
    }

    private fun getAnsweredList() {
        // The loading state stays until the success callback shows content or the error callback
        // shows the retry view.
        dataLoading.showLoading()
        ApiService.getApi().getAnsweredListBySelf()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<MutableList<QuestionEntity>?>(
                this,
                {
                    dataLoading.showContentView()
                    answeredList.clear()
                    // A null body is taken as an empty list, which brings up the empty view.
                    answeredList.addAll(it ?: mutableListOf())
                    mAdapter.notifyDataSetChanged()
                },
                {
                    // The error view's retry runs the whole load again, loading state included.
                    dataLoading.showErrorView { getAnsweredList() }
                }
            ))
    }

    /**
     * A changed selection is submitted as a new answer, and the list is read again afterwards.
     */
    private fun answerQuestion(questionId: String, answerId: String) {
        // This is the fragment's loading indicator, not dataLoading. dismissLoading in the
        // subscriber's third callback closes it.
        showLoading()
        ApiService.getApi().answerQuestion(questionId, answerId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<AnswerQuestionResultEntity?>(
                this,
                {
                    // After a successful answer the list is read again from the server instead of
                    // the row being edited locally.
                    getAnsweredList()
                },
                {
                    // On failure only the message is shown; the list keeps the earlier answer.
                    ToastUtils.textToast(it.message)
                },
                {
                    dismissLoading()
                }
            ))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAnswerQuestionEvent(event: AnswerQuestionEvent) {
        getAnsweredList()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateAnswerEvent(event: UpdateAnswerEvent) {
        // Matched by questionId. If the question is not in the list, indexOfFirst gives -1 and the
        // event is ignored.
        val index = answeredList.indexOfFirst { it.questionId == event.questionEntity.questionId }
        if (index >= 0) {
            answeredList[index] = event.questionEntity
            mAdapter.notifyItemChanged(index)
        }
    }

    override fun onDestroyView() {
        // Unregistered before super, so no event handler runs against a view being torn down.
        EventBusHelper.unregister(this)
        super.onDestroyView()
    }
}
