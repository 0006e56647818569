/*
 * Backs a list of answer buttons for a question and highlights the one answer whose id matches the
 * stored selection and whose isSelect flag is set. setSelectedAnswer only stores the id, so rows
 * change their look the next time getView runs for them. Row views are reused through a ViewHolder
 * kept in the view's tag.
 */
package com.ralrofen.user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.data.entity.AnswerEntity
import com.ralrofen.user.R

class QuestionAdapter(
    private val context: Context,
    private var dataList: List<AnswerEntity>
) : BaseAdapter() {
    private val order = 65
    private var selectedAnswerId: String = ""

    fun setSelectedAnswer(selectedAnswerId: String) {
        this.selectedAnswerId = selectedAnswerId
    }

    override fun getView(position: Int, convert: View?, parent: ViewGroup?): View {
        var convertView = convert
        val viewHolder: ViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_answer, null)
            viewHolder = ViewHolder()
            viewHolder.btnAnswer = convertView.findViewById(R.id.btnAnswer)
            viewHolder.ivSelect = convertView.findViewById(R.id.ivSelect)
            convertView.tag = viewHolder

        } else {
            viewHolder = convertView.tag as ViewHolder
        }
        val data = dataList[position]
        viewHolder.btnAnswer?.text = data.answer
        //数据与选中的数据相同
        if (data.answerId == selectedAnswerId) {
            if (data.isSelect) {
                convertView.setBackgroundResource(com.ralrofen.common.R.drawable.shape_question_btn_activity)
                viewHolder.ivSelect!!.isSelected = true
            } else {
                convertView.setBackgroundResource(com.ralrofen.common.R.drawable.shape_question_btn_normal)
                viewHolder.ivSelect!!.isSelected = false
            }
        } else {//非答案
            convertView.setBackgroundResource(com.ralrofen.common.R.drawable.shape_question_btn_normal)
            viewHolder.ivSelect!!.isSelected = false
        }
        return convertView
    }

    /**
     * Returns the position itself rather than the AnswerEntity, so callers get an index, not the
     * entity.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getCount(): Int {
        return dataList.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class ViewHolder {
        var btnAnswer: TextView? = null
        var ivSelect: ImageView? = null
    }
}
