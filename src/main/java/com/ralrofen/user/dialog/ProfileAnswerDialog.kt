/*
 * Bottom sheet that lists the answers to one profile question and highlights the answer passed in
 * as the current choice. onCreate fills the title and list, then matches answerEntity against the
 * adapter's items by answerId to set the highlighted row. onStart sizes the window to full width
 * and half the screen height. Tapping a row records it, passes its answerId and questionId to the
 * caller, refreshes the list and closes the dialog.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AnswerEntity
import com.ralrofen.common.data.entity.ProfileQuestionEntity
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.user.R

class ProfileAnswerDialog(
    context: Context,
    val entity: ProfileQuestionEntity,
    var answerEntity: AnswerEntity?,
    val onSelectCallback: (String, String) -> Unit
) : Dialog(context, com.ralrofen.common.R.style.MoreDialog) {

    private val tvTitle by bind<TextView>(R.id.tv_profile_answer_title)
    private val rvAnswer by bind<RecyclerView>(R.id.rv_profile_answer)

    /**
     * 答案适配器
     */
    private lateinit var mAdapter: ProfileAnswerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_profile_answer)

        tvTitle.text = entity.question

        rvAnswer.layoutManager = LinearLayoutManager(rvAnswer.context)
        mAdapter = ProfileAnswerAdapter(entity.answers)
        rvAnswer.adapter = mAdapter
        rvAnswer.addLinearItemDecoration(space = 16.dp2Px(), includeStart = false, includeEnd = false)

        // The lambda parameters shadow the class's entity and answerEntity properties. If several
        // items share the answerId, the last match wins; with no match, lastPosition stays -1 and
        // no row is highlighted.
        answerEntity?.let { entity ->
            mAdapter.data.forEachIndexed { index, answerEntity ->
                if (answerEntity.answerId == entity.answerId) {
                    mAdapter.lastPosition = index
                    mAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Window size is set here, after creation. For example, a 2000 px tall screen gives a 1000 px
     * tall sheet.
     */
    override fun onStart() {
        super.onStart()
        window?.let { window ->
            window.setGravity(Gravity.BOTTOM)
            window.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            window.attributes.height = (ScreenUtil.screenHeight * 0.5f).toInt()
        }
    }

    inner class ProfileAnswerAdapter(data: MutableList<AnswerEntity>) :
        BaseQuickAdapter<AnswerEntity, BaseViewHolder>(R.layout.item_profile_answer, data) {
        /**
         * Holds the selected row index, compared with each holder's bindingAdapterPosition; -1
         * means no row is selected.
         */
        var lastPosition = -1
        override fun convert(holder: BaseViewHolder, item: AnswerEntity) {
            val tvAnswer = holder.getView<TextView>(R.id.tv_item_answer)
            val ivCheck = holder.getView<ImageView>(R.id.iv_check)
            tvAnswer.text = item.answer
            // Both branches set the check state and background, so a reused holder never keeps a
            // previous row's highlight.
            if (lastPosition == holder.bindingAdapterPosition) {
                ivCheck.isSelected = true
                holder.itemView.setBackgroundResource(com.ralrofen.common.R.drawable.bg_black_radius2_frame)
            } else {
                ivCheck.isSelected = false
                holder.itemView.setBackgroundResource(R.drawable.bg_answered_preview_item)
            }
            // The listener is replaced on every bind. Its order is: record the position, notify
            // the caller, redraw, then dismiss.
            holder.itemView.click {
                lastPosition = holder.bindingAdapterPosition
                onSelectCallback(item.answerId, item.questionId)
                notifyDataSetChanged()
                dismiss()
            }
        }
    }
}
