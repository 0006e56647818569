/*
 * A date field that switches between an empty state and a filled state. In the empty state only
 * the hint shows. In the filled state the data group and date text show and the hint is hidden.
 * setHint writes the same text to both the inline hint and the top hint, so the top label matches
 * the placeholder. setChecked changes only the decoration background, using a black or gray
 * rounded shape.
 */
package com.ralrofen.moment.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R

class CompanionDateField @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attributeSet, defStyleAttr) {

    /**
     * Each bound view is looked up in the layout that init inflates into this view.
     */
    private val tvHint by bind<TextView>(this, R.id.tvHint)
    private val tvTopHint by bind<TextView>(this, R.id.tvTopHint)
    private val tvDateTime by bind<TextView>(this, R.id.tvDateTime)
    private val decorationView by bind<ConstraintLayout>(this, R.id.decorationView)
    private val dataGroup by bind<Group>(this, R.id.dataGroup)

    private var checked = false

    init {
        LayoutInflater.from(context).inflate(R.layout.item_companion_date_field, this, true)
    }

    fun setHint(hintData: String) {
        tvHint.text = hintData
        tvTopHint.text = hintData
    }

    fun setDateValue(dateValue: String) {
        dataGroup.visible()
        tvDateTime.text = dateValue
        // Setting the hint invisible instead of gone keeps its space in the layout, so the filled
        // row does not collapse.
        tvHint.invisible()
    }

    fun clearDateValue() {
        tvDateTime.text = ""
        // Setting the group gone hides every view it references, including tvDateTime.
        dataGroup.gone()
        tvHint.visible()
    }

    fun setChecked(checked: Boolean) {
        this.checked = checked
        if (checked) {
            decorationView.setBackgroundResource(com.ralrofen.common.R.drawable.shape_black_4_conner)
        } else {
            decorationView.setBackgroundResource(com.ralrofen.common.R.drawable.shape_gray_4_conner)
        }
    }
}
