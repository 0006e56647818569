/*
 * Lists survey answer choices with a check mark: single-choice rows look like radio buttons and
 * multi-choice rows like checkboxes. The chosen answer ids live in lastAnswerIds, a set passed in
 * by the caller and changed here. A tap updates that set and reports the answer and its new
 * checked state to the callback. Then all rows are redrawn so every mark matches the set.
 */
package com.ralrofen.message.fragment.survey

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.SourceEntity
import com.ralrofen.libs.extend.click
import unnamed.SurveyAnswerClickCallback

class SurveyChooseAdapter(private var lastAnswerIds : MutableSet<String> = mutableSetOf()) : BaseDelegateMultiAdapter<SourceEntity, BaseViewHolder>() {

    private var surveyClickCallback : SurveyAnswerClickCallback? = null
    companion object{
        private const val SINGLE_ITEM_TYPE = 0
        private const  val MULTI_ITEM_TYPE = 1
    }

    init {
        // Item type follows whether the answer allows multiple selection
        this.setMultiTypeDelegate(object : BaseMultiTypeDelegate<SourceEntity>() {
            override fun getItemType(data: List<SourceEntity>, position: Int): Int {
                // Only the string "1" counts as multi-select; any other value gives a
                // single-choice row.
                return if (data[position].isMultiSelect == "1") MULTI_ITEM_TYPE else SINGLE_ITEM_TYPE
            }
        })
        getMultiTypeDelegate()?.apply {
            // Both types inflate the same layout and differ only in the drawable that convert
            // sets.
            addItemType(SINGLE_ITEM_TYPE, R.layout.dialog_bottom_select_item)
                ?.addItemType(MULTI_ITEM_TYPE, R.layout.dialog_bottom_select_item)
        }
    }

    fun setSurveyClickCallback(stuffItemClickCallback: SurveyAnswerClickCallback) {
        this.surveyClickCallback = stuffItemClickCallback
    }

    override fun convert(holder: BaseViewHolder, item: SourceEntity) {
        val checkBox = holder.getView<ImageView>(R.id.checkbox)
        holder.getView<TextView>(R.id.title).text = item.answerChoice
        checkBox.isSelected = lastAnswerIds.contains(item.answerId)
        when(holder.itemViewType){
            SINGLE_ITEM_TYPE ->{
                checkBox.setImageResource(R.drawable.choice_single_selector)
                checkBox.isSelected = lastAnswerIds.contains(item.answerId)
            }
            MULTI_ITEM_TYPE ->{
                checkBox.setImageResource(R.drawable.selector_check_box)
            }
        }
        holder.itemView.click {

            // A multi-select tap toggles its id: a selected id is removed and reported as false,
            // an unselected one is added and reported as true.
            val isCheck = if(item.isMultiSelect == "1"){
                if (checkBox.isSelected){
                    lastAnswerIds.remove(item.answerId)
                    false
                }else{
                    lastAnswerIds.add(item.answerId)
                    true
                }
            }else{
                // Tapping a single answer that is already chosen does nothing and sends no
                // callback. Otherwise the set is cleared, so this one id replaces every earlier
                // choice, multi-select ids included.
                if (checkBox.isSelected) return@click
                lastAnswerIds.clear()
                lastAnswerIds.add(item.answerId)
                true
            }
            surveyClickCallback?.resultAnswer(item, isCheck)
            // A full refresh is needed because a single-choice tap can clear the marks on other
            // rows.
            notifyDataSetChanged()
        }

    }
}
