/*
 * Shows three wheels for picking a duration in days, hours and minutes, and passes the picked
 * values to selectedBack when the set button is pressed. onCreate fills each wheel with number
 * strings from bindWheelData. bindView then preselects each wheel from its current*Select field
 * and adds a listener that writes the picked number back into that same field. So the three fields
 * serve as both the initial selection, to be set before the dialog is shown, and the running
 * result. Each item change also triggers a short vibration through vSimple.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.ViewGroup
import android.widget.Button
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.zyyoona7.wheel.WheelView

class PollLengthDialog(context: Context) :
    Dialog(context, R.style.MasonAppTheme_Dialog) {
    private val btnNo by bind<Button>(R.id.btn_no)
    private val btnSet by bind<Button>(R.id.btn_yes)
    private val dayWheelView by bind<WheelView<String>>(R.id.dayWheelView)
    private val hoursWheelView by bind<WheelView<String>>(R.id.hoursWheelView)
    private val minWheelView by bind<WheelView<String>>(R.id.minWheelView)
    /**
     * These hold the displayed numbers, not wheel positions. For example, day 3 is stored as 3
     * even though it sits at index 2.
     */
    var currentDaySelect = 0
    var currentHoursSelect = 0
    var currentMinSelect = 0
    /**
     * Receives days, hours and minutes in that order, taken from the three fields at the moment
     * set is pressed.
     */
    var selectedBack: ((Int, Int, Int) -> Unit)? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_poll_length_view)
        window?.also {
            it.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            it.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // The day wheel shows "1" to "7" because isPosition is false. The hour wheel shows "0" to
        // "23" and the minute wheel "0" to "59".
        bindView(dayWheelView, bindWheelData(isPosition = false, maxNum = 7), currentDaySelect, type = 0)
        bindView(hoursWheelView, bindWheelData(maxNum = 24), currentHoursSelect, type = 1)
        bindView(minWheelView, bindWheelData(maxNum = 60), currentMinSelect, type = 2)
        btnNo.click {
            dismiss()
        }
        btnSet.click {
            // The callback runs before dismiss, so it sees the last values written by the wheel
            // listeners.
            selectedBack?.invoke(currentDaySelect, currentHoursSelect, currentMinSelect)
            dismiss()
        }
    }


    /**
     * With isPosition true, item i is "i". Otherwise it is "i+1". For example, maxNum 7 with
     * isPosition false gives "1" through "7".
     */
    private fun bindWheelData(isPosition: Boolean = true, maxNum: Int): MutableList<String> {
        val list = mutableListOf<String>()
        for (i in 0 until maxNum) {
            if (isPosition) list.add("$i") else list.add("${i + 1}")
        }
        return list
    }

    private fun bindView(
        wheelView: WheelView<String>,
        wheelData: MutableList<String>,
        selectedPosition: Int,
        type: Int,
    ) {
        wheelView.setData(wheelData)
        // Preselection works by matching text, not by index. An hour of 5 finds "5" at index 5,
        // while a day of 3 finds "3" at index 2.
        wheelView.selectedItemPosition = wheelData.indexOf(selectedPosition.toString())
        wheelView.setOnWheelChangedListener(object : WheelView.OnWheelChangedListener {
            override fun onWheelScroll(scrollOffsetY: Int) {
            }

            override fun onWheelSelected(position: Int) {
                // type chooses which field receives the value, and any type other than 0 or 1
                // writes minutes. The item text is parsed back to Int, so the field keeps the
                // displayed number.
                when (type) {
                    0 -> {
                        currentDaySelect = wheelData[position].toInt()
                    }
                    1 -> {
                        currentHoursSelect = wheelData[position].toInt()
                    }
                    else -> {
                        currentMinSelect = wheelData[position].toInt()
                    }
                }

            }

            override fun onWheelScrollStateChanged(state: Int) {
            }

            // Runs for each item the wheel passes, giving a 5 ms pulse at amplitude 255, the top
            // of the one-shot range.
            override fun onWheelItemChanged(oldPosition: Int, newPosition: Int) {
                vSimple(5, 255)
            }

        })
    }

    private fun vSimple(milliseconds: Long, amplitude: Int) {
        // Android 12 (S) and later get the vibrator from VibratorManager. Older releases use
        // VIBRATOR_SERVICE directly.
        val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager =
                context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        if (vibrator.hasVibrator()) {
            // VibrationEffect exists only from Android O. Older releases fall back to a
            // duration-only vibrate, so the amplitude is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(milliseconds)
            }
        }
    }

}
