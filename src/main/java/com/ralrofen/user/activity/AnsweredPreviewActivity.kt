/*
 * Lists the questions the member in user_id has answered and lets the viewer answer each one.
 * initView builds the adapter over a list held by this activity, then loads the answers and
 * refills that list. Tapping a row opens ProfileAnswerDialog, and the chosen answer goes through
 * answer. answer records it on the item and redraws only that row.
 */
package com.ralrofen.user.activity

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.data.entity.AnswerQuestionResultEntity
import com.ralrofen.common.data.entity.ProfileQuestionEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.user.R
import com.ralrofen.user.adapter.AnsweredPreviewAdapter
import com.ralrofen.user.dialog.ProfileAnswerDialog

/**
 * 趣味问题对比: a member's answered fun questions (user_id, answered_avatar) beside mine; my
 * answer to any of them can be given or changed here.
 */
class AnsweredPreviewActivity : BaseActivity() {

    private val rvAnswered by bind<RecyclerView>(R.id.mAnsweredList)
    private val list = mutableListOf<ProfileQuestionEntity>()
    private lateinit var adapter: AnsweredPreviewAdapter

    override fun getLayoutId(): Int {
        return R.layout.activity_answered_preview
    }

    override fun initView() {
        toolbar.left(CommonR.drawable.icon_back).click {
            finish()
        }
        // Missing extras become empty strings, so the adapter and the request always get a
        // non-null value.
        val userId = intent.getStringExtra("user_id") ?: ""
        // The adapter shares this list instance, so clearing and refilling the list below is what
        // changes the shown rows.
        adapter = AnsweredPreviewAdapter(userId, intent.getStringExtra("answered_avatar") ?: "", list)
        // The row index travels through the dialog so that the answer result can redraw just that
        // row.
        adapter.setOnAnswerCallback { index, entity, myAnswer ->
            ProfileAnswerDialog(this, entity, myAnswer) { answerId, questionId ->
                answer(index, entity, questionId, answerId)
            }.show()
        }
        rvAnswered.layoutManager = LinearLayoutManager(this)
        rvAnswered.adapter = adapter
        ApiService.getApi().getAnsweredList(userId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // Clearing first replaces the rows instead of adding to them, so a repeated load
                // does not duplicate rows.
                list.clear()
                list.addAll(it)
                adapter.notifyDataSetChanged()
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    private fun answer(index: Int, entity: ProfileQuestionEntity, questionId: String, answerId: String) {
        ApiService.getApi().answerQuestion(questionId, answerId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<AnswerQuestionResultEntity?>(this, {
                // The item changes only after the server accepts the answer, so a failed request
                // leaves the previous answer on screen.
                entity.userAnswerId = answerId
                adapter.notifyItemChanged(index)
            }, {
                ToastUtils.textToast(it.message)
            }))
    }
}
