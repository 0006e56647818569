/*
 * Lets the user pick an age from a dialog during registration, and turns that age into a birthday
 * and, optionally, a match-age range. initDialog builds the picker. It is shown from onResume and
 * from taps on tvAge, dismissed in onPause, and set to null on dismiss. The next show therefore
 * rebuilds it, with bounds chosen by the gender-dependent needCub checks. Picking a value updates
 * the shared age field and enables next. Tapping next pushes each parameter both to
 * registerParamViewMode.registerParam and through EventBusHelper as a TempParamEvent, then signals
 * registerNext with this class name.
 */
package com.ralrofen.sign.fragment

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.AgePickerDialog
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.sign.R
import com.ralrofen.sign.activity.TempParamEvent
import java.text.SimpleDateFormat
import com.ralrofen.common.R as CommonR

class RegisterAgeFragment : BaseRegisterFragment() {

    /**
     * Null whenever no dialog exists; the dismiss listener clears it, so each show after a dismiss
     * builds a fresh picker.
     */
    private var dateDialog: AgePickerDialog? = null

    /**
     * Selected age; it starts at 0, which initDialog clamps up to the picker minimum before
     * displaying it.
     */
    private var age = 0

    private val tvAge: TextView by bind(R.id.tv_age)
    private val next: Button by bind(R.id.next)

    /**
     * Set again in initView so that the first onResume after a view is created takes its one-time
     * branch.
     */
    private var needInit = true

    override val layoutResId get() = R.layout.frg_register_age

    override fun initView(root: View) {
        // Stays disabled until the picker callback fires, so the clamped default age alone cannot
        // be submitted.
        next.isEnabled = false
        next.click {
            // Each parameter is a separate assignment of one key/value pair, mirrored by a
            // TempParamEvent with the same key and value.
            registerParamViewMode.registerParam.value = "user[birthday]" to getBirthday(age)
            EventBusHelper.post(TempParamEvent("user[birthday]", getBirthday(age)))
            if (CommonR.bool.register_support_match_age.boolean) {
                // Lower match bound is 20 years under the chosen age, raised to match_age_min if
                // it is lower; age 30 gives 10, which is replaced by match_age_min whenever that
                // is larger.
                var minAge = age - 20
                if (minAge < CommonR.integer.match_age_min.int) {
                    minAge = CommonR.integer.match_age_min.int
                }
                registerParamViewMode.registerParam.value = "user[matchAgeMin]" to minAge.toString()
                EventBusHelper.post(TempParamEvent("user[matchAgeMin]", minAge.toString()))
                // The upper bound ignores the chosen age and is always the configured
                // match_age_max.
                val maxAge = CommonR.integer.match_age_max.int
                registerParamViewMode.registerParam.value = "user[matchAgeMax]" to maxAge.toString()
                EventBusHelper.post(TempParamEvent("user[matchAgeMax]", maxAge.toString()))
            }
            AnalysisHelper.logEvent("Register_Forth_Birthday_Continue_Touch", mapOf("Result" to "Successful"))
            // Publishing the class name tells observers of registerNext which step finished.
            registerParamViewMode.registerNext.value = javaClass.name
        }

        // Rebuilds the dialog if it was dismissed, and skips show on a dialog already showing.
        tvAge.click {
            if (dateDialog == null) {
                initDialog()
            }
            dateDialog?.let {
                if (!it.isShowing) {
                    dateDialog?.show()
                }
            }
        }

        needInit = true
    }

    /**
     * Only the year is derived, so every birthday is January 1; age 25 gives "<current year minus
     * 25>-01-01".
     */
    private fun getBirthday(age: Int) : String {
        val currentTime = System.currentTimeMillis()
        val currentYear = SimpleDateFormat("yyyy").format(currentTime).toInt()
        return "${currentYear - age}-01-01"
    }

    /**
     * True only when need_cub_max_age is on and the stored gender is "2". In that case it also
     * posts the gender as a TempParamEvent, so repeated calls repeat that event.
     */
    private fun needCubMaxAge() : Boolean {
        return if (CommonR.bool.need_cub_max_age.boolean) {
            (registerParamViewMode.signUpParamsMap["user[gender]"] == "2").also {
                if (it) EventBusHelper.post(TempParamEvent("user[gender]", "2"))
            }
        } else false
    }

    /**
     * Builds the picker for minAge..maxAge inclusive, clamps age into that range, shows it in
     * tvAge and preselects its index.
     */
    private fun initDialog() {
        val minAge = if (needCubMinAge())  CommonR.integer.age_picker_cub_min_age.int else  CommonR.integer.age_picker_min_age.int
        val maxAge = if (needCubMaxAge()) CommonR.integer.age_picker_cub_max_age.int else CommonR.integer.age_picker_max_age.int

        val ageList: List<Int> = (minAge..maxAge).toList()
        age = if (age < minAge) {
            minAge
        } else if (age > maxAge) {
            maxAge
        } else {
            age
        }
        tvAge.text = age.toString()
        // Falls back to 0 when age is not in the list, which happens only if minAge exceeds maxAge
        // and the list is empty.
        var index = ageList.indexOf(age)
        if (index < 0) {
            index = 0
        }
        dateDialog = AgePickerDialog(requireContext(),
            ageList.map { it.toString() },
            index,
            "MY AGE"
        ) { position ->
            age = ageList[position]
            tvAge.text = age.toString()
            next.isEnabled = true
        }.apply {
            // Clearing the reference on dismiss makes onResume and the tvAge tap rebuild the
            // picker, re-reading the gender-dependent bounds.
            setOnDismissListener { dateDialog = null }
        }
    }

    /**
     * Same as needCubMaxAge, but for need_cub_min_age and gender "1".
     */
    private fun needCubMinAge() : Boolean {
        return if (CommonR.bool.need_cub_min_age.boolean) {
            (registerParamViewMode.signUpParamsMap["user[gender]"] == "1").also {
                if (it) EventBusHelper.post(TempParamEvent("user[gender]", "1"))
            }
        } else false
    }

    override fun onResume() {
        super.onResume()
        // The first resume after initView builds the dialog here; the unconditional check below
        // covers later resumes, so the dialog is shown on every resume.
        if (needInit) {
            if (dateDialog == null) {
                initDialog()
            }
            needInit = false
        }
        if (dateDialog == null) {
            initDialog()
        }
        dateDialog?.let {
            if (!it.isShowing) {
                dateDialog?.show()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Dismissing fires the dismiss listener, which clears dateDialog so that the next onResume
        // rebuilds and shows it.
        dateDialog?.let {
            if (it.isShowing) {
                dateDialog?.dismiss()
            }
        }
    }
}
