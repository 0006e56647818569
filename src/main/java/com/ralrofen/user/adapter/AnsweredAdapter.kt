/*
 * Renders answered questions, each with its text, a nested list of answer options and a button. On
 * each bind a fresh AnsweredSelectAdapter is seeded with the stored answerId. The button reads
 * that child adapter's current selectAnswerId to choose between two actions: opening the edit
 * route or reporting the new choice through reSelectCallback.
 */
package com.ralrofen.user.adapter

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R

class AnsweredAdapter(data: MutableList<QuestionEntity>, val isSecondEdition: Boolean = false,private val reSelectCallback: (String, String) -> Unit) : BaseQuickAdapter<QuestionEntity, BaseViewHolder>(
    R.layout.item_answered_question, data) {
    override fun convert(holder: BaseViewHolder, item: QuestionEntity) {
        val btnAnswer = holder.getView<TextView>(R.id.btnAnswer)
        val rvAnswer = holder.getView<RecyclerView>(R.id.rv_answer)
        val tvQuestion = holder.getView<TextView>(R.id.tvQuestion)
        tvQuestion.text = item.question
        rvAnswer.layoutManager = LinearLayoutManager(rvAnswer.context)
        // The child adapter holds its own selectAnswerId, starting from item.answerId; the click
        // handler later reads it back through rvAnswer.adapter.
        rvAnswer.adapter = AnsweredSelectAdapter(item.answerId, item.answers, isSecondEdition)
        btnAnswer.click(block = {
            val answerSelectAdapter = rvAnswer.adapter as AnsweredSelectAdapter
            // An unchanged selection opens the editor, a changed one is reported back
            if (answerSelectAdapter.selectAnswerId == item.answerId) {
                go("/user/editFunQuestion", success = {}) {
                    // The whole entity is passed to the route as a JSON string, so the destination
                    // gets every field, including the answers list.
                    withString("question_data_key", JsonUtil.toJson(item))
                    withBoolean("is_second_edition", this@AnsweredAdapter.isSecondEdition)
                }
            } else {
                // Passes the question id and the newly chosen answer id, in that order, matching
                // the (String, String) callback.
                reSelectCallback.invoke(item.questionId, answerSelectAdapter.selectAnswerId)
            }
        })
    }
}
