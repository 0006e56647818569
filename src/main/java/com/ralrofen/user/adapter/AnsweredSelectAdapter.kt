/*
 * Lists a question's answer options and highlights the one whose id equals selectAnswerId. It uses
 * a select icon and the theme text colour for that option, and an unselected icon and grey for the
 * rest. isSecondEdition picks one of two fonts for every option title.
 */
package com.ralrofen.user.adapter

import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AnswerEntity
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.drawable
import com.ralrofen.user.R

/**
 * selectAnswerId is public and mutable; AnsweredAdapter reads it when its button is tapped to see
 * whether the choice changed.
 */
class AnsweredSelectAdapter(var selectAnswerId: String, answers: MutableList<AnswerEntity>, val isSecondEdition: Boolean = false) : BaseQuickAdapter<AnswerEntity, BaseViewHolder>(
    R.layout.item_answered_select, answers) {
    override fun convert(holder: BaseViewHolder, item: AnswerEntity) {
        val ivAnswerSelect = holder.getView<ImageView>(R.id.iv_answer_select)
        val tvAnswerTitle = holder.getView<TextView>(R.id.tv_answer_title)
        // The font resource is loaded on each bind from the application context, not the adapter's
        // context.
        tvAnswerTitle.typeface = ResourcesCompat.getFont(BaseApplication.gContext, if (isSecondEdition) com.ralrofen.libs.R.font.hind_medium else com.ralrofen.libs.R.font.mm_hind_medium)
        // Both branches set the same title text; only the icon and text colour depend on the
        // selection.
        if (item.answerId == selectAnswerId) {
            tvAnswerTitle.text = item.answer
            ivAnswerSelect.setImageDrawable(drawable(context, R.drawable.question_ic_select))
            tvAnswerTitle.setTextColor(color(context, com.ralrofen.libs.R.color.text_theme))
        } else {
            tvAnswerTitle.text = item.answer
            ivAnswerSelect.setImageDrawable(drawable(context, R.drawable.question_answer_un_selected))
            tvAnswerTitle.setTextColor(color(context, com.ralrofen.common.R.color.color_888888))
        }
    }
}
