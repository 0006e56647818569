/*
 * A bottom-anchored dialog fragment that lets the user pick one string from a scrolling wheel.
 * obtainDialog creates an instance and stores the data, title, start position and callback in
 * fields. onViewCreated copies these to the views and sizes the window. The wheel listener keeps
 * selectedPosition current and gives a short vibration on each item change. Done passes the string
 * at selectedPosition to the callback and dismisses, while Back dismisses without calling it.
 */
package com.ralrofen.common.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.blankj.utilcode.util.ScreenUtils
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.zyyoona7.wheel.WheelView

class CustomSingleWheelBottomDialog : DialogFragment() {

    private val tvBack: TextView by bind(this, R.id.tvBack)
    private val tvTitle: TextView by bind(this, R.id.tvTitle)
    private val tvDone: TextView by bind(this, R.id.tvDone)
    private val wheelView: WheelView<String> by bind(this, R.id.wheelView)

    private var wheelData: List<String>? = null
    private var titleStr: String? = null
    private var selectCallback: ((String) -> Unit)? = null
    private var selectedPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate so it is in place before the fragment builds its dialog.
        super.setStyle(STYLE_NORMAL, R.style.MoreDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_single_wheel_view, container, false)
        // Places the window at the bottom with a transparent background, and makes it resize when
        // the soft keyboard opens.
        dialog?.window?.run {
            attributes?.gravity = Gravity.BOTTOM
        }
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Full width and 45% of the screen height, e.g. a 2000 px screen gives a 900 px tall
        // dialog.
        dialog?.window?.run {
            attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes?.height = (ScreenUtils.getScreenHeight() * 0.45).toInt()
        }
        tvTitle.text = titleStr.orEmpty()
        wheelView.setData(wheelData)
        wheelView.setSelectedItemPosition(selectedPosition)
        wheelView.setOnWheelChangedListener(object : WheelView.OnWheelChangedListener {
            override fun onWheelSelected(position: Int) {
                // Done reads this field, so the callback gets the item where the wheel last
                // settled, or the start position if it was never moved.
                selectedPosition = position
            }

            override fun onWheelScroll(scrollOffsetY: Int) {

            }

            override fun onWheelScrollStateChanged(state: Int) {

            }

            override fun onWheelItemChanged(oldPosition: Int, newPosition: Int) {
                // A 5 ms pulse at amplitude 255 fires for every item passed while scrolling, not
                // only at the final stop.
                vSimple(5, 255)
            }
        })
        tvDone.isAllCaps = true
        tvDone.click {
            // If the wheel returns null for the position, the callback receives an empty string.
            selectCallback?.invoke(wheelView.getItemData(selectedPosition).orEmpty())
            dialog?.dismiss()
        }
        tvBack.click {
            dialog?.dismiss()
        }
    }


    /**
     * On API 31 and up the default vibrator comes from VibratorManager, and below that from
     * VIBRATOR_SERVICE. Before API 26 only the duration is used and amplitude has no effect.
     */
    fun vSimple(milliseconds: Long, amplitude: Int) {
        val vibrator: Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = context?.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibrator = vibratorManager.defaultVibrator
        } else {
            vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(milliseconds, amplitude)
                )
            } else {
                vibrator.vibrate(milliseconds)
            }
        }
    }

    companion object {
        fun obtainDialog(
            wheelData: List<String>,
            titleStr: String? = null,
            selectedPosition: Int? = 0,
            selectCallback: ((String) -> Unit)? = null
        ) =
            CustomSingleWheelBottomDialog().apply {
                this.wheelData = wheelData
                this.titleStr = titleStr
                this.selectCallback = selectCallback
                // A null start position falls back to the first item.
                this.selectedPosition = selectedPosition ?: 0
            }
    }
}
