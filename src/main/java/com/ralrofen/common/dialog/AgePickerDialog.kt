package com.ralrofen.common.dialog

import android.content.Context
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.zyyoona7.wheel.WheelView

/**
 * Bottom sheet with one wheel of values, opened at `selected`; Done hands the chosen position to
 * onSelect and closes, back closes without choosing.
 */
class AgePickerDialog(
    context: Context,
    data: List<String>,
    selected: Int,
    title: String,
    private val onSelect: (Int) -> Unit
) : BottomSheetDialog(context, R.style.MoreDialog_Sheet) {
    private val tvBack: TextView by bind(R.id.tvBack)
    private val tvTitle: TextView by bind(R.id.tvTitle)
    private val tvDone: TextView by bind(R.id.tvDone)
    private val wheelView: WheelView<String> by bind(R.id.wheelView)

    init {
        setContentView(R.layout.dialog_single_wheel_view)
        tvTitle.text = title
        wheelView.setData(data)
        wheelView.setSelectedItemPosition(selected)
        tvBack.click { dismiss() }
        tvDone.click {
            onSelect(wheelView.selectedItemPosition)
            dismiss()
        }
    }
}
