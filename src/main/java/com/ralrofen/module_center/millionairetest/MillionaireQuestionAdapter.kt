/*
 * Renders each answer option of a question as a list row, reusing row views through a ViewHolder
 * kept in the view tag. The owner passes in the option list, sets the chosen option id with
 * setSelectedAnswer, then calls notifyDataSetChanged so every visible row is rebound against that
 * id.
 */
package com.ralrofen.module_center.millionairetest

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.data.entity.MillionaireOptionEntity
import com.ralrofen.module_center.R

class MillionaireQuestionAdapter(context: Context, dataList: List<MillionaireOptionEntity>) :
    BaseAdapter() {

    private var context: Context? = null// 上下文
    private var dataList: List<MillionaireOptionEntity>? = null// 数据源
    private val order = 65
    //记录选中项的id
    private var selectedAnswerId: String = ""

    init {
        this.context = context
        this.dataList = dataList
    }

    //更新选中项记录
    fun setSelectedAnswer(selectedAnswerId: String) {
        this.selectedAnswerId = selectedAnswerId
    }

    /**
     * A recycled convertView already carries its ViewHolder as its tag, so inflation and the
     * findViewById lookups run only for newly created rows.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {

        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_millionaire_answer, null)
            holder = ViewHolder()
            holder.btnAnswer = view.findViewById(R.id.btnAnswer) as TextView?
            holder.ivSelect = view.findViewById<ImageView>(R.id.ivSelect)
            view!!.setTag(holder)
        } else {
            view = convertView
            holder = view.getTag() as ViewHolder
        }

        val entity: MillionaireOptionEntity = dataList!![position]

        holder.btnAnswer?.text = entity.option_value
        // A row is highlighted only when its option id equals the selected id and its isSelect
        // flag is true; every other row, including a matching row whose isSelect is false, gets
        // the normal background and an unselected icon.
        if (entity.question_option_id.equals(selectedAnswerId)) {
            if (entity.isSelect) {
                view.setBackgroundResource(com.ralrofen.common.R.drawable.shape_question_btn_activity)
                holder.ivSelect!!.isSelected=true
            } else {
                view.setBackgroundResource(com.ralrofen.common.R.drawable.shape_question_btn_normal)
                holder.ivSelect!!.isSelected=false
            }
        } else {
            view.setBackgroundResource(com.ralrofen.common.R.drawable.shape_question_btn_normal)
            holder.ivSelect!!.isSelected=false
        }

        return view
    }

    /**
     * Returns the position itself rather than the option entity at that position.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getCount(): Int = dataList!!.size

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    class ViewHolder {
        //定义控件对象
        var btnAnswer: TextView? = null
        var ivSelect: ImageView? = null
    }
}
