/*
 * Lets the user pick a full birth date in a date-picker dialog during registration and submits it,
 * optionally with a match-age range. initYear, initMonth and initDay hold the current choice. They
 * are seeded one day before the minimum picker age, both in initView and on the first onResume,
 * and the dialog callback updates them. formatDate displays them, and the next button reads them.
 * The dialog is created lazily, shown on each resume or tap on tvBirthday, and cleared on dismiss,
 * so each rebuild uses the current date and the gender-dependent age limits.
 */
package com.ralrofen.sign.fragment

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.widget.datepicker.DatePickerDialog
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.sign.R
import com.ralrofen.sign.activity.TempParamEvent
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import com.ralrofen.common.R as CommonR

class RegisterBirthdayFragment : BaseRegisterFragment() {

    /**
     * Seeded with a 1-based month from Calendar.MONTH + 1; the dialog and Date receive initMonth -
     * 1.
     */
    private var initYear = 0
    private var initMonth = 0
    private var initDay = 0

    private var dateDialog: DatePickerDialog? = null

    private val tvBirthday: TextView by bind(R.id.tv_birthday)
    private val next: Button by bind(R.id.next)

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private val oneDayMillisTime = 86400000

    private var needInit = true

    override val layoutResId get() = R.layout.frg_register_birthday

    override fun initView(root: View) {

        val calendar = Calendar.getInstance()
        if (needCubMinAge()) {
            // The seed is one day earlier than the instant getTimeMillisBeforeYear returns for the
            // minimum age, using the cub or default limit depending on gender.
            val initTime = DateUtils.getTimeMillisBeforeYear(CommonR.integer.age_picker_cub_min_age.int) - oneDayMillisTime
            calendar.timeInMillis = initTime
        } else {
            val initTime = DateUtils.getTimeMillisBeforeYear(CommonR.integer.age_picker_min_age.int) - oneDayMillisTime
            calendar.timeInMillis = initTime
        }
        initYear = calendar.get(Calendar.YEAR)
        initMonth = calendar.get(Calendar.MONTH) + 1
        initDay = calendar.get(Calendar.DAY_OF_MONTH)

        tvBirthday.text = formatDate()

        // Rebuilds a dismissed dialog and skips show when one is already showing.
        tvBirthday.click {
            if (dateDialog == null) {
                initDialog()
            }

            dateDialog?.let {
                if (!it.isShowing) {
                    dateDialog?.show()
                }
            }
        }

        // Enabled at once, unlike the age step, because a seeded date is always present.
        next.isEnabled = true
        next.click {
            // Month and day are not zero-padded: March 5 is sent as "<year>-3-5".
            registerParamViewMode.registerParam.value = "user[birthday]" to "$initYear-$initMonth-$initDay"
            EventBusHelper.post(TempParamEvent("user[birthday]", "$initYear-$initMonth-$initDay"))
            if (CommonR.bool.register_support_match_age.boolean) {
                // Lower match bound is the DateUtils.getAge result minus 20, raised to
                // match_age_min when it is lower; the upper bound is always match_age_max.
                var age = DateUtils.getAge(initYear, initMonth, initDay) - 20
                if (age < CommonR.integer.match_age_min.int) {
                    age = CommonR.integer.match_age_min.int
                }
                registerParamViewMode.registerParam.value = "user[matchAgeMin]" to age.toString()
                EventBusHelper.post(TempParamEvent("user[matchAgeMin]", age.toString()))
                val maxAge = CommonR.integer.match_age_max.int
                registerParamViewMode.registerParam.value = "user[matchAgeMax]" to maxAge.toString()
                EventBusHelper.post(TempParamEvent("user[matchAgeMax]", maxAge.toString()))
            }
            AnalysisHelper.logEvent("Register_Forth_Birthday_Continue_Touch", mapOf("Result" to "Successful"))
            // registerNext receives this class name to mark the step as done.
            registerParamViewMode.registerNext.value = javaClass.name
        }
        needInit = true
    }

    private fun needCubMaxAge() : Boolean {
        return if (CommonR.bool.need_cub_max_age.boolean) {
            // The apply block runs on the literal "2" before the == comparison. So while the flag
            // is on, any stored gender is posted as a TempParamEvent, and the result is true only
            // for gender "2".
            registerParamViewMode.signUpParamsMap["user[gender]"] == "2".apply {
                registerParamViewMode.signUpParamsMap["user[gender]"]?.let { gender ->
                    EventBusHelper.post(TempParamEvent("user[gender]", gender))
                }
            }
        } else false
    }

    private fun needCubMinAge() : Boolean {
        return if (CommonR.bool.need_cub_min_age.boolean) {
            // Same as needCubMaxAge with need_cub_min_age and "1"; while the flag is on, every
            // call posts the stored gender.
            registerParamViewMode.signUpParamsMap["user[gender]"] == "1".apply {
                registerParamViewMode.signUpParamsMap["user[gender]"]?.let { gender ->
                    EventBusHelper.post(TempParamEvent("user[gender]", gender))
                }
            }
        } else false
    }

    override fun onResume() {
        super.onResume()
        AnalysisHelper.logEvent("Register_Forth_Birthday_Page_Open")
        // Recomputes the seed once per view creation, because initView sets needInit again; later
        // resumes keep the chosen date.
        if (needInit) {
            val calendar = Calendar.getInstance()
            if (needCubMinAge()) {
                val initTime = DateUtils.getTimeMillisBeforeYear(CommonR.integer.age_picker_cub_min_age.int) - oneDayMillisTime
                calendar.timeInMillis = initTime
            } else {
                val initTime = DateUtils.getTimeMillisBeforeYear(CommonR.integer.age_picker_min_age.int) - oneDayMillisTime
                calendar.timeInMillis = initTime
            }
            initYear = calendar.get(Calendar.YEAR)
            initMonth = calendar.get(Calendar.MONTH) + 1
            initDay = calendar.get(Calendar.DAY_OF_MONTH)
            needInit = false
        }

        // Redraws the label and shows the picker on every resume, building a new one if the last
        // was dismissed.
        tvBirthday.text = formatDate()
        if (dateDialog == null) {
            initDialog()
        }

        dateDialog?.let {
            if (!it.isShowing) {
                dateDialog?.show()
            }
        }
    }

    private fun initDialog() {
        // The dialog takes initMonth - 1 as its month argument, and its callback writes the picked
        // values straight back into the init fields.
        dateDialog = DatePickerDialog(requireContext(), CommonR.style.AppTheme_MustacheDialog, initYear, initMonth - 1, initDay
        ) { _, year, month, dayOfMonth ->
            initYear = year
            initMonth = month
            initDay = dayOfMonth
            tvBirthday.text = formatDate()
        }

        // A minimum age is set only in the cub case, while maxAge is always set, to either the cub
        // or the default limit.
        if (needCubMinAge()) {
            dateDialog?.datePicker?.minAge = CommonR.integer.age_picker_cub_min_age.int
        }

        if (needCubMaxAge()) {
            dateDialog?.datePicker?.maxAge = CommonR.integer.age_picker_cub_max_age.int
        } else {
            dateDialog?.datePicker?.maxAge = CommonR.integer.age_picker_max_age.int
        }

        // Clearing the reference makes the next tap or resume build a new dialog seeded with the
        // current init fields.
        dateDialog?.setOnDismissListener {
            dateDialog = null
        }
    }

    private fun formatDate() : String {
        // Date's deprecated constructor takes years since 1900 and a 0-based month; initMonth 3
        // and initDay 5 format as "Mar 05, <year>" in US English.
        val date = Date(initYear - 1900, initMonth - 1, initDay)
        return SimpleDateFormat("MMM dd, yyyy", Locale.US).format(date)
    }
}
