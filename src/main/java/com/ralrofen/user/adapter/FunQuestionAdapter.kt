/*
 * Backs an AdapterView of answer choices, drawing each AnswerEntity as a text button with a select
 * indicator and reusing row views through a ViewHolder kept in each view's tag. A row is drawn as
 * chosen only when its answerId equals the id set through setSelectedAnswer and its isSelect flag
 * is true. Every other row gets the normal background and an unselected indicator.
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
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.user.R

class FunQuestionAdapter(
	private val context: Context,
	private var dataList: List<AnswerEntity>
) : BaseAdapter() {

	private val order = 'A'.code

	private var selectedAnswerId = ""

	/**
	 * Only stores the id, so rows change only when the list redraws them.
	 */
	fun setSelectedAnswer(selectedAnswerId: String) {
		this.selectedAnswerId = selectedAnswerId
	}

	/**
	 * Returns the position itself, not the AnswerEntity.
	 */
	override fun getItem(position: Int): Any = position

	override fun getItemId(position: Int): Long = position.toLong()

	override fun getCount(): Int = dataList.size

	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
		val view: View
		val holder: ViewHolder
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_fun_question_answer, null)
			holder =
				ViewHolder().apply {
					btnAnswer = view.findViewById(R.id.btnAnswer)
					ivSelect = view.findViewById(R.id.ivSelect)
				}
			// Storing the holder in the tag lets a recycled convertView skip the findViewById
			// lookups.
			view.tag = holder
		} else {
			view = convertView
			holder = view.tag as ViewHolder
		}
		val data = dataList[position]

		holder.btnAnswer?.let {
			it.text = data.answer
			it.keepOriginTextSize(15f)
		}
		// Both checks are needed: a matching id with isSelect false is still drawn unselected.
		if (data.answerId == selectedAnswerId) {
			if (data.isSelect) {
				// 选中
				view.setBackgroundResource(R.drawable.shape_fun_question_btn_activity)
				holder.ivSelect!!.isSelected = true
			} else {
				// 没选中
				view.setBackgroundResource(R.drawable.shape_fun_question_btn_normal)
				holder.ivSelect!!.isSelected = false
			}
		} else {
			// 没选中
			view.setBackgroundResource(R.drawable.shape_fun_question_btn_normal)
			holder.ivSelect!!.isSelected = false
		}

		return view
	}

	class ViewHolder {
		var btnAnswer: TextView? = null
		var ivSelect: ImageView? = null
	}
}
