/*
 * Shows the type list in a RecyclerView whose rows read their ticks from the single selected
 * value, so each tap changes selected and redraws the list. In single mode the first tap reports
 * and dismisses. In multi mode selected is a sum of keys, chosen rows are counted before one is
 * added, and the result is reported only through Done. Back, and cancelling the sheet, run
 * onCancelClick instead.
 */
package com.ralrofen.common.dialog

import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.genderToPlural
import com.ralrofen.libs.extend.visible

/**
 * Bottom sheet choosing from a type list. With multipleNum 1 a tap picks the key and closes; with
 * more, taps toggle keys (bit flags, summed) up to multipleNum and Done confirms. supportBlank
 * lets a single choice be tapped off again (key 0); chooseAtLeastOne keeps Done off while nothing
 * is chosen.
 */
class BottomSelectedDialog(
    context: Context,
    private val valueList: TypeEntityList,
    defaultData: Long,
    private val supportBlank: Boolean = true,
    private val multipleNum: Int = 1,
    subTitle: String = "",
    title: String = "",
    private val onCancelClick: () -> Unit = {},
    private val onSelectClick: (Long) -> Unit = {},
    private val chooseAtLeastOne: Boolean = false,
    private val genderToPlural: Boolean = false,
) : BottomSheetDialog(context, R.style.MoreDialog_Sheet) {

    private val rootLayout: LinearLayout by bind(R.id.rlRoot)
    private val recycler: RecyclerView by bind(R.id.recycler)
    private val back: TextView by bind(R.id.tvBack)
    private val done: TextView by bind(R.id.tvDone)
    private val tvTitle: TextView by bind(R.id.tvTitle)
    private val tvSubTitle: TextView by bind(R.id.subTitle)

    // Holds one key in single mode, or the sum of the chosen keys in multi mode. It starts at
    // defaultData, so the first ticks follow that value.
    private var selected = defaultData

    // Multi mode tests for overlapping bits: with selected 5 (binary 101), key 4 is chosen and key
    // 2 is not. Single mode needs an exact match.
    private fun isChosen(key: Long) = if (multipleNum > 1) selected and key != 0L else selected == key

    private val adapter = object : BaseQuickAdapter<TypeEntity, BaseViewHolder>(R.layout.layout_select_item) {
        override fun convert(holder: BaseViewHolder, item: TypeEntity) {
            holder.setText(R.id.title, if (genderToPlural) item.value.genderToPlural() else item.value)
            holder.getView<TextView>(R.id.tvGold).visible(item.needGold)
            holder.getView<ImageView>(R.id.checkbox).apply {
                setImageResource(if (multipleNum > 1) R.drawable.selector_check_box else R.drawable.choice_single_selector)
                isSelected = isChosen(item.key)
            }
            // A disabled row is drawn at 20% opacity and its root is disabled; the click listener
            // also ignores it.
            holder.itemView.alpha = if (item.enableItem) 1f else 0.2f
            holder.setEnabled(R.id.rlRoot, item.enableItem)
        }
    }

    init {
        setContentView(R.layout.dialog_bottom_select)
        tvTitle.text = title
        tvSubTitle.text = subTitle
        tvSubTitle.visible(subTitle.isNotEmpty())
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter
        adapter.setList(valueList.data)
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            if (!item.enableItem) return@setOnItemClickListener
            if (multipleNum > 1) {
                // Counting before the change caps the total. With multipleNum 2 and two rows
                // already chosen, a tap on a third row does nothing, while a tap on a chosen row
                // still removes it.
                val count = valueList.data.count { isChosen(it.key) }
                // Keys are added and subtracted as numbers, so selected stays the sum of the
                // chosen keys; isChosen decides which way a tap goes.
                if (isChosen(item.key)) selected -= item.key
                else if (count < multipleNum) selected += item.key
                // Every row's tick is read from selected, so the whole list is redrawn rather than
                // only the tapped row.
                adapter.notifyDataSetChanged()
                updateDone()
            } else {
                // With supportBlank, a tap on the row already chosen clears the choice to 0;
                // otherwise the tapped key is picked. Either way the result is reported at once.
                selected = if (supportBlank && selected == item.key) 0L else item.key
                onSelectClick(selected)
                dismiss()
            }
        }
        // Done shows only in multi mode, because single choices are reported by the row tap.
        done.visible(multipleNum > 1)
        done.click {
            onSelectClick(selected)
            dismiss()
        }
        back.click {
            onCancelClick()
            dismiss()
        }
        // Cancelling by back press or an outside touch also reports a cancel, as the back button
        // does.
        setOnCancelListener { onCancelClick() }
        updateDone()
    }

    private fun updateDone() {
        // Done stays enabled unless chooseAtLeastOne is set and selected is 0. This runs once at
        // start and again after each multi-mode toggle.
        done.isEnabled = !chooseAtLeastOne || selected != 0L
    }
}
