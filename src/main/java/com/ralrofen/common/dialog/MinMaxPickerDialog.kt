/*
 * Shows a bottom sheet with two wheels that pick a minimum and a maximum index from two string
 * lists, and keeps the minimum from passing the maximum. Each wheel's listener records its index
 * only when scrolling stops, and while scrolling it moves the other wheel if the order would
 * break, with a short vibration on every item change. Done passes both stored indices to the
 * optional listener, stops any vibration and cancels the sheet. Back does the same but reports
 * nothing. The vibrator is resolved once at construction and shared by both wheels and both
 * buttons.
 */
package com.ralrofen.common.dialog

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.LayoutInflater
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.Flog
import com.zyyoona7.wheel.WheelView

class MinMaxPickerDialog(
    context: Context,
    val minData: MutableList<String>,
    val maxData: MutableList<String>,
    var minIndex: Int = 0,
    var maxIndex: Int = 0,
    private val titleStr: String? = null,
    private val dataPickListener: OnDataPickListener? = null,
) : BottomSheetDialog(context, R.style.MoreDialog_Sheet) {

    /**
     * These views are assigned in onCreate, so touching them before the sheet is created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tvBack: TextView
    lateinit var tvTitle: TextView
    lateinit var wvMin: WheelView<String>
    lateinit var wvMax: WheelView<String>
    lateinit var tvDone: TextView

    private var vibrator: Vibrator

    init {
        // From API 31 the default vibrator comes from VibratorManager, and older releases read the
        // vibrator service directly.
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                    as VibratorManager)//获取系统震动服务
                .defaultVibrator//得到一个系统的默认震动器
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view is inflated with no parent and then set as the sheet's content, so the sheet
        // supplies the container.
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_min_max_picker, null, false)
        setContentView(contentView)
        tvBack = contentView.findViewById(R.id.tvBack)
        tvTitle = contentView.findViewById(R.id.tvTitle)
        tvDone = contentView.findViewById(R.id.tvDone)
        wvMin = contentView.findViewById(R.id.wvMin)
        wvMax = contentView.findViewById(R.id.wvMax)

        if(titleStr != null) {
            tvTitle.text = titleStr
        }
        wvMin.apply {
            setData(minData)
            // An index outside the list is not checked here, and the wheel receives it as given.
            setSelectedItemPosition(minIndex)
            setOnWheelChangedListener(object : WheelView.OnWheelChangedListener {
                /**
                 * 滚轮条目改变
                 *
                 * @param oldPosition 改变前的位置
                 * @param newPosition 改变后的位置
                 */
                override fun onWheelItemChanged(oldPosition: Int, newPosition: Int) {
                    // This compares with maxIndex, which changes only when the max wheel stops.
                    // For example, if maxIndex is 3 and the min wheel reaches 5, the max wheel
                    // jumps to 5.
                    if(newPosition > maxIndex) {
                        wvMax.setSelectedItemPosition(newPosition)
                    }
                    // A 5 ms pulse at amplitude 255, the top of VibrationEffect's 1–255 range,
                    // gives a tick on each item the wheel crosses.
                    vSimple(vibrator, 5, 255)
                }

                /**
                 * 滚轮终止滚动时选中的位置
                 *
                 * @param position 选中的位置
                 */
                override fun onWheelSelected(position: Int) {
                    // The selection is saved only when the wheel settles, so Done reports settled
                    // positions rather than mid-scroll ones.
                    minIndex = position
                }

                /**
                 * 滚轮适配器滚动
                 *
                 * @param scrollOffsetY 滚动偏移量
                 */
                override fun onWheelScroll(scrollOffsetY: Int) {
                }

                /**
                 * 滚轮滚动状态改变时，[WheelView.SCROLL_STATE_IDLE]、[WheelView.SCROLL_STATE_DRAGGING]、[WheelView.SCROLL_STATE_SCROLLING]
                 *
                 * @param state 当前状态
                 */
                override fun onWheelScrollStateChanged(state: Int) {

                }

            })
        }
        wvMax.apply {
            setData(maxData)
            setSelectedItemPosition(maxIndex)
            // Only the max wheel turns on the library's sound effect.
            setSoundEffect(true)
            setOnWheelChangedListener(object : WheelView.OnWheelChangedListener {
                /**
                 * 滚轮条目改变
                 *
                 * @param oldPosition 改变前的位置
                 * @param newPosition 改变后的位置
                 */
                override fun onWheelItemChanged(oldPosition: Int, newPosition: Int) {
                    // This mirrors the min wheel: if the max wheel drops below the last settled
                    // minIndex, the min wheel follows it down.
                    if(newPosition < minIndex) {
                        wvMin.setSelectedItemPosition(newPosition)
                    }
                    vSimple(vibrator, 5, 255)
                }

                /**
                 * 滚轮终止滚动时选中的位置
                 *
                 * @param position 选中的位置
                 */
                override fun onWheelSelected(position: Int) {
                    maxIndex = position
                }

                /**
                 * 滚轮适配器滚动
                 *
                 * @param scrollOffsetY 滚动偏移量
                 */
                override fun onWheelScroll(scrollOffsetY: Int) {
                }

                /**
                 * 滚轮滚动状态改变时，[WheelView.SCROLL_STATE_IDLE]、[WheelView.SCROLL_STATE_DRAGGING]、[WheelView.SCROLL_STATE_SCROLLING]
                 *
                 * @param state 当前状态
                 */
                override fun onWheelScrollStateChanged(state: Int) {

                }

            })
        }
        tvDone.isAllCaps = true
        // The listener is called first, then any running vibration is cancelled before the sheet
        // closes.
        tvDone.click {
            // 结果回调
            dataPickListener?.onDataPick(minIndex, maxIndex)
            stop(vibrator)
            cancel()
        }

        tvBack.click {
            stop(vibrator)
            cancel()
        }
    }

    /**
     * A missing vibrator or hardware without one returns silently. Below API 26 the pulse plays at
     * default strength with only its duration. Any exception is printed and swallowed, so a failed
     * tick never breaks scrolling.
     */
    fun vSimple(vibrator: Vibrator?, milliseconds: Long, amplitude: Int) {
        try {
            if (vibrator == null || !vibrator.hasVibrator()) {
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude))
            } else {
                vibrator.vibrate(milliseconds)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * @param [vibrator] vibrator object
     * @param timings 时间（毫秒）：震动 | 静止 | 震动 | 静止 ... 下标从0开始
     * @param [amplitude] 震动强度数组：如果时间指定为0，则忽略对应的该震动强度
     * @param [repeat] -1 表示只响一次；repeat 为 timings 数组中的下标，表示从下标为 repeat 开始重复震动；
     */
    fun vComplicated(vibrator: Vibrator?, timings: LongArray, amplitude: IntArray, repeat: Int) {
        // From API 26 timings and amplitudes form one waveform. Below that, amplitudes are dropped
        // and only timings and repeat are used. A repeat of -1 plays the pattern once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createWaveform(timings, amplitude, repeat))
        } else {
            vibrator?.vibrate(timings, repeat)
        }
    }

    /**
     * Cancels whatever pattern this vibrator is playing, and does nothing when it is null.
     */
    fun stop(vibrator: Vibrator?) {
        vibrator?.cancel()
    }

    /**
     * 数据选择监听器
     */
    interface OnDataPickListener {
        /**
         * 选择回调
         *
         * @param minIndex 最小值索引
         * @param maxIndex 最大值索引
         */
        fun onDataPick(minIndex: Int, maxIndex: Int)
    }

    override fun show() {
        super.show()
        // Logs the concrete class name at error level each time the sheet is shown.
        Flog.e("lifeCycle dialog", "show==" + this::class.java.name)
    }
}
