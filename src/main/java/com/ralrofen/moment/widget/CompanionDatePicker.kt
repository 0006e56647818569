/*
 * Shows a bottom dialog where the user picks a start and an end date-time, to whole hours, on four
 * wheels (year, month, day, hour), and returns both through result when Done is tapped. Each
 * wheel's list is narrowed to the bounds held in minCalendar and maxCalendar, which belong to
 * whichever field, Start or End, is being edited. Rebuilding runs year, months, days, hours in
 * that order, because each step reads a selection the step before may have snapped, and the hour
 * step commits the chosen date. Committing one date moves the other when needed and resets the End
 * field's bounds, so both dates are set after the first rebuild.
 */
package com.ralrofen.moment.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.ralrofen.common.R
import com.ralrofen.common.widget.datepicker.ArrayWheelAdapter
import com.ralrofen.common.widget.datepicker.WheelView
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.ScreenUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * minDate bounds the start and maxDate bounds the end. maxSpanTime is in milliseconds, since it is
 * added to Date.time, and it limits end minus start only when isNewFunEvent is true. dateField
 * picks the field the wheels edit first, and result receives the start and end dates.
 */
class CompanionDatePicker(
    context: Context,
    var title: String,
    var leftBtn: String? = null,
    var rightBtn: String? = null,
    var minDate: Date,
    var maxDate: Date,
    var selectedStartDate: Date?,
    var selectedEndDate: Date?,
    val result: (Date, Date) -> Unit,
    val dateField: DateField = DateField.Start,
    val maxSpanTime: Int,
    val isNewFunEvent: Boolean = false,
) : Dialog(context, R.style.MoreDialog) {

    /**
     * Lower and upper bound of the field being edited; switching fields resets them, and
     * updateMinDate and updateMaxDate must run after every change.
     */
    private lateinit var minCalendar: Calendar
    private lateinit var maxCalendar: Calendar

    /**
     * Current wheel selection: the month is 0-based as in Calendar.MONTH and the hour is 0–23. A
     * value that falls outside a rebuilt list is snapped to that list's first entry.
     */
    private var selectYear = 0
    private var selectMonth = 0
    private var selectDay = 0
    private var selectHour = 0
    private var selectDaySize = 0 // select year & month, the value is (30,28/29,...)

    /**
     * Integer copies of maxCalendar, refreshed by updateMaxDate; the list builders compare the
     * selection against these rather than reading the calendar.
     */
    private var maxYear = 0
    private var maxMonth = 0
    private var maxDay = 0
    private var maxHour = 0

    /**
     * Integer copies of minCalendar, refreshed by updateMinDate and read the same way.
     */
    private var minYear = 0
    private var minMonth = 0
    private var minDay = 0
    private var minHour = 0

    /**
     * Backing lists for the wheel adapters, cleared and refilled on every rebuild.
     */
    private val dayList = ArrayList<String>()
    private val monthList = ArrayList<String>()
    private val yearList = ArrayList<String>()
    private val hourList = ArrayList<String>()

    /**
     * Decides whether updateCurrentDate writes the start or the end date.
     */
    private var currentDateField = DateField.Start

    /**
     * 86,400,000 ms, one day; used to push the other date a day away when the two would cross.
     */
    private val onDayMs = (24 * 60 * 60 * 1000).toLong()

    /**
     * The index matches Calendar.MONTH, so indexOf on a wheel item yields the month number, e.g.
     * "Mar" -> 2.
     */
    private val monthName = mutableListOf(
        "Jan",
        "Feb",
        "Mar",
        "Apr",
        "May",
        "Jun",
        "Jul",
        "Aug",
        "Sep",
        "Oct",
        "Nov",
        "Dec"
    )

    /**
     * The index equals the hour of day, so subList(minHour, maxHour + 1) gives exactly the allowed
     * hours, e.g. minHour 9 starts the list at "09:00".
     */
    private val hourName = mutableListOf(
        "00:00",
        "01:00",
        "02:00",
        "03:00",
        "04:00",
        "05:00",
        "06:00",
        "07:00",
        "08:00",
        "09:00",
        "10:00",
        "11:00",
        "12:00",
        "13:00",
        "14:00",
        "15:00",
        "16:00",
        "17:00",
        "18:00",
        "19:00",
        "20:00",
        "21:00",
        "22:00",
        "23:00",
    )

    private lateinit var mMonthView: WheelView
    private lateinit var mDayView: WheelView
    private lateinit var mYearView: WheelView
    private lateinit var mHourView: WheelView
    private lateinit var mStartDateLayout: CompanionDateField
    private lateinit var mEndDateLayout: CompanionDateField
    private lateinit var mTvTitle: TextView

    /**
     * initData must run before the wheel code because it fills the lateinit calendars and the
     * start and end bounds that updateView reads.
     */
    init {
        val view = LayoutInflater.from(context)
            .inflate(com.ralrofen.moment.R.layout.dialog_companion_date_picker, null, false)

        setContentView(view)

        initData()

        mMonthView = view.findViewById(com.ralrofen.moment.R.id.monthView)
        mMonthView.setCyclic(false)
        mDayView = view.findViewById(com.ralrofen.moment.R.id.dayView)
        mDayView.setCyclic(false)
        mYearView = view.findViewById(com.ralrofen.moment.R.id.yearView)
        mYearView.setCyclic(false)
        mHourView = view.findViewById(com.ralrofen.moment.R.id.hourView)
        mHourView.setCyclic(false)

        mStartDateLayout = view.findViewById(com.ralrofen.moment.R.id.startTime)
        mEndDateLayout = view.findViewById(com.ralrofen.moment.R.id.endTime)

        val tvBack = view.findViewById<TextView>(R.id.tvBack)
        // The back view is hidden but still dismisses on click, and it takes leftBtn as its text
        // when one is given.
        tvBack.invisible()
        leftBtn?.let { tvBack.text = it }
        mTvTitle = view.findViewById(R.id.tvTitle)
        mTvTitle.text = title
        mTvTitle.typeface = ResourcesCompat.getFont(getContext(), com.ralrofen.libs.R.font.mm_hind_bold)
        val tvDone = view.findViewById<TextView>(R.id.tvDone)
        rightBtn?.let { tvDone.text = it }
        // Both dates are non-null here because updateView in init commits one date and
        // updateStartDate or updateEndDate then fills the other.
        tvDone.setOnClickListener {
            result.invoke(selectedStartDate!!, selectedEndDate!!)
            dismiss()
        }
        tvBack.setOnClickListener { dismiss() }

        // Order matters: field hints and listeners first, then wheel styles and listeners, then
        // the lists, which commit the first date, and finally the wheel positions.
        initDateFieldData()
        initWheel()
        updateView()
        initSelected()

        // The dialog spans the full screen width and half its height, pinned to the bottom.
        val screenWidth = ScreenUtil.screenWidth
        val screenHeight = ScreenUtil.screenHeight * 0.5f

        val lnlContent = findViewById<ViewGroup>(R.id.lnlContent)
        lnlContent.measure(0, 0)
        window!!.setLayout(screenWidth, screenHeight.toInt())
        window!!.setGravity(Gravity.BOTTOM)

        setCanceledOnTouchOutside(true)
    }

    /**
     * Each listener updates one select value and rebuilds the lists below it, ending in
     * updateHours or updateCurrentDate, so every scroll commits a date.
     */
    private fun initWheel() {
        setWheelStyle(mMonthView)
        setWheelStyle(mDayView)
        setWheelStyle(mYearView)
        setWheelStyle(mHourView)
        // year
        mYearView.setOnItemSelectedListener { index, item ->
            selectYear = yearList[index].toInt()
            // A new year can narrow the month, day and hour ranges; the rebuilds run in this order
            // because each may snap the selection the next one reads.
            updateMonths()
            updateDays()
            updateHours()
            Flog.e("===$selectYear==")
        }
        //month
        mMonthView.setOnItemSelectedListener { index, item ->
            selectMonth = monthName.indexOf(item)
            // selectMonth comes from monthName, not monthList, so it stays a Calendar month even
            // when the list starts mid-year. updateDays does not rebuild hours, so updateHours is
            // called here.
            updateDays()
            updateHours()
            Flog.e("===$selectMonth==")
        }
        //day
        mDayView.setOnItemSelectedListener { index, item ->
            for (i in 0..31) {
                if (item == i.toString() || item == "0$i") {
                    selectDay = i
                }
            }
            updateHours()
            Flog.e("===$selectDay==")
        }

        // An hour change affects no other list, so the date is committed directly.
        mHourView.setOnItemSelectedListener { index, item ->
            selectHour = hourName.indexOf(item)
            updateCurrentDate()
        }
    }

    /**
     * Moves each wheel to the entry matching the current selection, using the same zero-padded
     * forms the lists are built with; for hour 15 the "015:00" form misses and "15:00" matches.
     */
    private fun initSelected() {
        for (i in 0 until (mYearView.adapter as ArrayWheelAdapter<String>).itemsCount) {
            if ((mYearView.adapter as ArrayWheelAdapter<String>).getItem(i) == selectYear.toString()
            ) {
                mYearView.setCurrentItem(i)
            }
        }
        for (i in 0 until (mMonthView.adapter as ArrayWheelAdapter<String>).itemsCount) {
            if ((mMonthView.adapter as ArrayWheelAdapter<String>).getItem(i) == monthName[selectMonth]
            ) {
                mMonthView.setCurrentItem(i)
            }
        }
        for (i in 0 until (mDayView.adapter as ArrayWheelAdapter<String>).itemsCount) {
            val item = (mDayView.adapter as ArrayWheelAdapter<String>).getItem(i)
            if (item == "0$selectDay" || item == selectDay.toString()) {
                mDayView.setCurrentItem(i)
            }
        }
        for (i in 0 until (mHourView.adapter as ArrayWheelAdapter<String>).itemsCount) {
            val item = (mHourView.adapter as ArrayWheelAdapter<String>).getItem(i)
            if (item == "0$selectHour:00" || item == "$selectHour:00") {
                mHourView.setCurrentItem(i)
            }
        }
    }

    /**
     * Sets the bounds for both fields and the starting selection. The start may run from minDate
     * to one hour before the selected end, or before maxDate when no end is given.
     */
    private fun initData() {

        currentDateField = dateField

        val selectDate = if (currentDateField == DateField.Start) selectedStartDate else selectedEndDate

        minCalendar = Calendar.getInstance()
        maxCalendar = Calendar.getInstance()

        // With no selected end, maxStartDate is maxDate minus 3,600,000 ms.
        val maxEndTime = (selectedEndDate ?: maxDate).time - 1 * 60 * 60 * 1000
        val calendar1 = Calendar.getInstance()
        calendar1.timeInMillis = maxEndTime
        minStartDate = minDate
        maxStartDate = calendar1.time

        // The later of selectedStartDate and now, plus one hour, becomes minEndDate; the end may
        // run from there up to maxDate.
        val minEndTime = (selectedStartDate?.let {
            if (it.time > Calendar.getInstance().time.time)
                selectedStartDate
            else
                Calendar.getInstance().time
        } ?: Calendar.getInstance().time).time + 1 * 60 * 60 * 1000
        val calendar2 = Calendar.getInstance()
        calendar2.timeInMillis = minEndTime
        minEndDate = calendar2.time
        maxEndDate = maxDate


        // The wheels begin on the bounds of dateField.
        if (currentDateField == DateField.Start) {
            minCalendar.time = minStartDate
            maxCalendar.time = maxStartDate
        } else {
            minCalendar.time = minEndDate
            maxCalendar.time = maxEndDate
        }

        // The cached ints must match minCalendar and maxCalendar before any list is built.
        updateMinDate()

        updateMaxDate()

        // Without a date for this field, the selection starts at the field's lower bound;
        // otherwise it is read from that date.
        if (selectDate == null) {
            selectDay = minCalendar[Calendar.DAY_OF_MONTH]
            selectMonth = minCalendar[Calendar.MONTH]
            selectYear = minCalendar[Calendar.YEAR]
            val hour = minCalendar[Calendar.HOUR_OF_DAY]
            selectHour = if (System.currentTimeMillis() > hour.toDuration(DurationUnit.HOURS).inWholeMilliseconds)
                hour + 1
            else hour
        } else {
            val calendar = Calendar.getInstance()
            calendar.time = selectDate
            selectDay = calendar[Calendar.DAY_OF_MONTH]
            selectMonth = calendar[Calendar.MONTH]
            selectYear = calendar[Calendar.YEAR]
            selectHour = calendar[Calendar.HOUR_OF_DAY]
        }
    }

    /**
     * Copies the lower bound's fields for the month, day and hour builders.
     */
    private fun updateMinDate() {
        minHour = minCalendar[Calendar.HOUR_OF_DAY]
        minDay = minCalendar[Calendar.DAY_OF_MONTH]
        minMonth = minCalendar[Calendar.MONTH]
        minYear = minCalendar[Calendar.YEAR]
    }

    /**
     * Copies the upper bound's fields for the same builders.
     */
    private fun updateMaxDate() {
        maxDay = maxCalendar[Calendar.DAY_OF_MONTH]
        maxMonth = maxCalendar[Calendar.MONTH]
        maxYear = maxCalendar[Calendar.YEAR]
        maxHour = maxCalendar[Calendar.HOUR_OF_DAY]
    }

    /**
     * Tapping a field swaps the wheel bounds to that field's, loads its date into the selection
     * and rebuilds the lists; the rebuild ends in updateCurrentDate, which rewrites that date if
     * it was snapped to fit the bounds.
     */
    private fun initDateFieldData() {
        mStartDateLayout.setHint(string(R.string.label_start_time))
        mStartDateLayout.setOnClickListener {
            val calendar = Calendar.getInstance()
            currentDateField = DateField.Start
            minCalendar.time = minStartDate
            maxCalendar.time = maxStartDate
            updateMinDate()
            updateMaxDate()
            // selectedStartDate is set by now, since the first rebuild in init fills both dates.
            calendar.time = selectedStartDate
            updateSelectedWheelData(calendar)
            updateView()
            updateDateFieldStatus()
        }

        mEndDateLayout.setHint(string(R.string.label_end_time))
        mEndDateLayout.setOnClickListener {
            val calendar = Calendar.getInstance()
            currentDateField = DateField.End

            minCalendar.time = minEndDate
            maxCalendar.time = maxEndDate
            updateMinDate()
            updateMaxDate()
            calendar.time = selectedEndDate
            updateSelectedWheelData(calendar)
            updateView()
            updateDateFieldStatus()
        }

        updateDateFieldStatus()
    }

    /**
     * The caller must rebuild the lists afterwards for the wheels to show the new selection.
     */
    private fun updateSelectedWheelData(calendar: Calendar) {
        selectDay = calendar[Calendar.DAY_OF_MONTH]
        selectMonth = calendar[Calendar.MONTH]
        selectYear = calendar[Calendar.YEAR]
        selectHour = calendar[Calendar.HOUR_OF_DAY]
    }

    /**
     * Marks the edited field as checked and the other one as unchecked.
     */
    private fun updateDateFieldStatus() {
        mStartDateLayout.setChecked(currentDateField == DateField.Start)
        mEndDateLayout.setChecked(currentDateField == DateField.End)
    }

    /**
     * A field whose date is still null keeps its hint.
     */
    private fun updateSelectedDateFieldValue() {
        selectedStartDate?.let {
            mStartDateLayout.setDateValue(formatDateTime(it))
        }

        selectedEndDate?.let {
            mEndDateLayout.setDateValue(formatDateTime(it))
        }
    }

    /**
     * Minutes and seconds are zeroed, then the edited field's updater may also move the other
     * date; the labels are refreshed last so they show both results.
     */
    private fun updateCurrentDate() {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, selectYear)
        calendar.set(Calendar.MONTH, selectMonth)
        calendar.set(Calendar.DAY_OF_MONTH, selectDay)
        calendar.set(Calendar.HOUR_OF_DAY, selectHour)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)

        when (currentDateField) {
            DateField.Start -> {
                updateStartDate(calendar.time)
            }
            DateField.End -> {
                updateEndDate(calendar.time)
            }
        }
        updateSelectedDateFieldValue()
    }

    /**
     * Allowed range per field. The start bounds are set once in initData; the end bounds are
     * recomputed whenever the start changes.
     */
    private lateinit var minStartDate: Date
    private lateinit var maxStartDate: Date
    private lateinit var minEndDate: Date
    private lateinit var maxEndDate: Date

    /**
     * Resets the End field's bounds to start plus one hour up to start plus maxSpanTime
     * (isNewFunEvent) or maxDate, then keeps the end consistent. These bounds take effect the next
     * time the End field is opened, since minCalendar and maxCalendar are left alone.
     */
    private fun updateStartDate(date: Date) {
        selectedStartDate = date
        date?.let {
            if (isNewFunEvent) {
                minEndDate = Calendar.getInstance().time.apply {
                    time = it.time + 1 * 60 * 60 * 1000
                }
                maxEndDate = Calendar.getInstance().time.apply {
                    time = it.time + maxSpanTime
                }
            } else {
                minEndDate = Calendar.getInstance().time.apply {
                    time = it.time + 1 * 60 * 60 * 1000
                }
                maxEndDate = maxDate
            }


            // 如果没有设置end date
            selectedEndDate?.let {
                // With maxSpanTime 7,200,000 (2 h), a start at 10:00 and an end at 13:00 give a 3
                // h span, so the end moves to 12:00; an end before the start moves the same way.
                if (isNewFunEvent) {
                    val spanTime = it.time - date.time
                    if (spanTime > maxSpanTime || spanTime < 0) {
                        selectedEndDate = Calendar.getInstance().time.apply {
                            time = date.time + maxSpanTime
                        }
                    }
                } else {
                    // 当end time小于 start
                    if (it.time < date.time) {
                        // The existing Date object is changed in place, so any other holder of
                        // that instance sees the new value.
                        it.time = date.time + onDayMs
                    }
                }
            } ?: run {
                // 如果选择的开始时间在end time - 2小时
                selectedEndDate = if (date.time >= maxEndDate.time - 2 * 60 * 60 * 1000) {
                    // A start within two hours of maxEndDate takes maxEndDate itself as the end.
                    maxEndDate
                } else {
                    // Otherwise the end is one day after the start, or one day after now when the
                    // start is already past.
                    if (date.time < Calendar.getInstance().time.time) {
                        Calendar.getInstance().time.apply {
                            time = time + onDayMs
                        }
                    } else {
                        Calendar.getInstance().time.apply {
                            time = date.time + onDayMs
                        }
                    }
                }
            }

        }
    }

    /**
     * Stores the new end and moves the start only when needed; the start bounds are left
     * unchanged.
     */
    private fun updateEndDate(date: Date) {
        selectedEndDate = date
        // With maxSpanTime 7,200,000 and an end at 18:00, a start at 15:00 (a 3 h span) or a
        // missing start becomes 16:00.
        if (isNewFunEvent) {
            date?.let {
                selectedStartDate?.let {
                    val spanTime = (date.time - it.time)
                    if (spanTime > maxSpanTime) {
                        selectedStartDate = Calendar.getInstance().time.apply {
                            time = date.time - maxSpanTime
                        }
                    }
                } ?: run {
                    selectedStartDate = Calendar.getInstance().time.apply {
                        time = date.time - maxSpanTime
                    }
                }
            }
        } else {
            date?.let {
                selectedStartDate?.let {
                    // 当end time小于 start
                    if (date.time <= it.time) {
                        // As in updateStartDate, the Date instance is changed in place; an end at
                        // or before the start puts the start one day before the end.
                        it.time = date.time - onDayMs
                    }
                } ?: run {
                    // Without a start, the start is set one hour before the end.
                    selectedStartDate = Calendar.getInstance().time.apply {
                        time = date.time - 1 * 60 * 60 * 1000
                    }
                }
            }
        }
    }

    /**
     * Months read selectYear, days read selectMonth and hours read selectDay, and each step may
     * snap its own value to the first allowed entry.
     */
    private fun updateView() {
        updateYear()
        updateMonths()
        updateDays()
        updateHours()
    }

    // 更新年
    private fun updateYear() {
        // Lists every year from the lower to the upper bound, both included.
        yearList.clear()
        var i: Int = minCalendar[Calendar.YEAR]
        while (i < maxCalendar[Calendar.YEAR] + 1) {
            yearList.add(i.toString())
            i++
        }
        mYearView.setAdapter(ArrayWheelAdapter(yearList))
        val indexOf = yearList.indexOf(selectYear.toString())
        if (indexOf >= 0) {
            mYearView.setCurrentItem(indexOf)
        }
    }

    private fun updateMonths() {
        monthList.clear()
        // In a single-year range, only months minMonth..maxMonth are listed. In the first year of
        // a longer range, the list starts at minMonth; in its last year, it ends at maxMonth.
        if (minYear == maxYear) {
            monthList.addAll(monthName.subList(minMonth, maxMonth + 1))
        } else {
            if (selectYear == minYear) {
                monthList.addAll(monthName.subList(minMonth, monthName.size))
            } else {
                monthList.addAll(monthName.subList(0, if (selectYear == maxYear) maxMonth + 1 else monthName.size))
            }
        }
        mMonthView.setAdapter(ArrayWheelAdapter(monthList))
        val indexOf = monthList.indexOf(monthName[selectMonth])
        if (indexOf >= 0) {
            mMonthView.setCurrentItem(indexOf)
        } else {
            mMonthView.setCurrentItem(0)
            this.selectMonth =
                monthName.indexOf((mMonthView.adapter as ArrayWheelAdapter<String>).getItem(0))
        }
    }

    private fun updateDays() {
        dayList.clear()
        // Fills selectDaySize with the length of the selected month, which ends the list in the
        // cases not capped by maxDay.
        getDayFromYearAndMonth()
//        1、max year = min year and max month = min month
//        2、select year = min year and select month = min month
//        3、select year = max year and select month = max month
//        4、other condition
        if (minYear == maxYear && minMonth == maxMonth) {
            // Within one month the list is just minDay..maxDay, e.g. bounds on the 28th and the
            // 31st give 28, 29, 30, 31.
            var day = minDay
            while (day <= maxDay) {
                if (day < 10) {
                    dayList.add("0$day")
                } else {
                    dayList.add(day.toString())
                }
                if (day == maxDay) {
                    break
                }
                day++
            }
        } else if (selectYear == minYear && selectMonth == minMonth) {
            // In the lower bound's month, the list starts at minDay and runs to the month's end.
            var day = minDay
            while (day <= selectDaySize) {
                if (day < 10) {
                    dayList.add("0$day")
                } else {
                    dayList.add(day.toString())
                }
                if (day == selectDaySize) {
                    break
                }
                day++
            }
        } else if (selectYear == maxYear && selectMonth == maxMonth) {
            // In the upper bound's month, the list runs from 1 to maxDay.
            var day = 1
            while (day <= maxDay) {
                if (day < 10) {
                    dayList.add("0$day")
                } else {
                    dayList.add(day.toString())
                }
                if (day == maxDay) break
                day++
            }
        } else {
            var day = 1
            while (day <= selectDaySize) {
                if (day < 10) {
                    dayList.add("0$day")
                } else {
                    dayList.add(day.toString())
                }
                if (day == selectDaySize) {
                    break
                }
                day++
            }
        }

        mDayView.setAdapter(ArrayWheelAdapter(dayList))

        // Zero-pads to match the list entries, e.g. 7 -> "07".
        val formatDay = if (selectDay < 10) "0$selectDay" else selectDay.toString()
        val indexOf = dayList.indexOf(formatDay)
        if (indexOf >= 0) {
            mDayView.setCurrentItem(indexOf)
        } else {
            mDayView.setCurrentItem(0)
            // Out of range, the day snaps to the first entry; only single-digit entries start with
            // zero, so stripping it turns "05" into 5.
            val s = dayList.first()
            this.selectDay = if (s.startsWith("0")) s.replace("0", "").toInt() else s.toInt()
        }
    }

    /**
     * Same scheme as updateDays: a single-day range gives minHour..maxHour, the lower bound's day
     * starts at minHour, the upper bound's day ends at maxHour, and any other day lists all 24
     * hours.
     */
    private fun updateHours() {
        hourList.clear()
        if (minYear == maxYear && minMonth == maxMonth && minDay == maxDay) {
            hourList.addAll(hourName.subList(minHour, maxHour + 1))
        } else {
            if (selectYear == minYear && selectMonth == minMonth && selectDay == minDay) {
                hourList.addAll(hourName.subList(minHour, 24))
            } else if (selectYear == maxYear && selectMonth == maxMonth && selectDay == maxDay) {
                hourList.addAll(hourName.subList(0, maxHour + 1))
            } else {
                hourList.addAll(hourName)
            }
        }
        mHourView.setAdapter(ArrayWheelAdapter(hourList))

        val formatHour = (if (selectHour < 10) "0" else "") + "$selectHour:00"
        val indexOf = hourList.indexOf(formatHour)
        if (indexOf >= 0) {
            mHourView.setCurrentItem(indexOf)
        } else {
            mHourView.setCurrentItem(0)
            // Out of range, the hour snaps to the first entry, e.g. "09:00" -> 9.
            val s = hourList.first().split(":").first()
            this.selectHour = if (s.startsWith("0")) s.replaceFirst("0", "").toInt() else s.toInt()
        }

        // Every list rebuild ends here, so the snapped selection is written back to the edited
        // date.
        updateCurrentDate()
    }

    /**
     * The indexed set calls Calendar.set(year, month, day); day 0 of the next month resolves to
     * the last day of the selected month, so getActualMaximum returns its length, e.g. 29 for
     * February in a leap year. December passes month 12, which rolls into the next year's January.
     */
    private fun getDayFromYearAndMonth(): Int {
        val calendar = Calendar.getInstance()
        calendar[selectYear, selectMonth + 1] = 0
        selectDaySize = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        return selectDaySize
    }

    /**
     * Shared look for all four wheels: no divider, six visible rows, centre and outer text
     * colours, text size 14, wide line spacing and fading outer rows.
     */
    private fun setWheelStyle(wheel: WheelView) {
        wheel.setDividerColor(Color.TRANSPARENT)
        wheel.setDividerWidth(0)
        wheel.setItemsVisibleCount(6)
        wheel.setTextColorCenter(color(context, R.color.text_theme))
        wheel.setTextColorOut(color(context, R.color.text_sub_theme))
        wheel.setTextSize(14f)
        wheel.setLineSpacingMultiplier(3f)
        wheel.setAlphaGradient(true)
        wheel.setTypeface(
            ResourcesCompat.getFont(
                BaseApplication.gContext, com.ralrofen.libs.R.font.mm_hind_medium
            )
        )
    }

    /**
     * Rounds the epoch milliseconds down to a multiple of 3,600,000 on the passed Date itself,
     * e.g. 7,250,000 becomes 7,200,000, so the stored start or end loses its minutes as well as
     * the label.
     */
    private fun formatDateTime(date: Date): String {
        date.time = date.time / (60 * 60 * 1000) * (60 * 60 * 1000)
        return SimpleDateFormat("MM / dd / yyyy HH:mm", Locale.US).format(date)
    }

    /**
     * Which of the two dates the wheels edit.
     */
    enum class DateField {
        Start, End
    }
}
