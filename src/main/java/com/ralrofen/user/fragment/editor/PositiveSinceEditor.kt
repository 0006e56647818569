/*
 * Shows two profile picker rows, living-with (built from the user's disability keys) and
 * positive-since, when the need_living_with flag is true, and hides both otherwise. The
 * positive-since choices are trimmed to years from the user's birth year on. That list is
 * registered with TypeDataProduction under "user[positiveSince]", so the StuffInfoDialog opened
 * from the row offers only those entries. autoChangePositiveSince rebuilds the list for a new
 * birthday and raises a stored year that now falls before the birth year, saving it through
 * updateProfile.
 */
package com.ralrofen.user.fragment.editor

import androidx.fragment.app.Fragment
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.config.getMultiData
import com.ralrofen.common.extend.myIsDigitsOnly
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.widget.ProfileChooseItemView
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R
import com.ralrofen.user.fragment.EditProfileFragment
import com.ralrofen.user.infoStuff.StuffInfoDialog
import com.ralrofen.user.infoStuff.data.TypeDataProduction

class PositiveSinceEditor(fragment: Fragment) : BaseEditor(fragment) {

    private val pcLivingWith: ProfileChooseItemView by bind(R.id.pc_living_with)
    private val pcPositiveSince: ProfileChooseItemView by bind(R.id.pc_positive_since)
    /**
     * Holds the latest trimmed list; it is set in initPositiveSince and replaced in
     * autoChangePositiveSince.
     */
    private var limitYearData: TypeEntityList? = null

    override fun attach() {
        // Rows are added to the helper and given click handlers only in this branch; otherwise
        // both are just hidden.
        if (boolean__4(CommonR.bool.need_living_with)) {
            (root as EditProfileFragment).stuffUiHelper?.apply {
                addView(pcLivingWith)
                addView(pcPositiveSince)
            }
            initLivingWith()
            initPositiveSince()
            pcLivingWith.visible()
            pcPositiveSince.visible()
        } else {
            pcLivingWith.gone()
            pcPositiveSince.gone()
        }
    }

    private fun initPositiveSince() {
        // Key 0 means no value is stored, so the row shows empty text instead of a lookup.
        val positiveSinceDesc =
            if (userInfo.positiveSince == 0L) "" else TypeConfig.instance.typePositiveSince.getValueByKey(
                userInfo.positiveSince
            )
        limitYearData = limitYear()
        // Uses the same key the dialog is opened with, so the dialog lists the trimmed years
        // rather than the full table.
        TypeDataProduction.instance.replaceTypeData("user[positiveSince]", limitYearData!!)
        pcPositiveSince.setContent(positiveSinceDesc)
        pcPositiveSince.click {
            StuffInfoDialog.newInstance("user[positiveSince]").show(root.childFragmentManager)
        }
    }

    private fun initLivingWith() {
        val livingWith = "user[disability]"
        val typeLabelList =
            getMultiData(TypeConfig.instance.typeDisabilityAbbr.getValueListByKey(userInfo.disability))
        pcLivingWith.setContent(typeLabelList)
        pcLivingWith.click {
            StuffInfoDialog.newInstance(livingWith).show(root.childFragmentManager)
        }
    }


    /**
     * year is the new birth year and ms the birthday timestamp in milliseconds used to rebuild the
     * choices.
     */
    fun autoChangePositiveSince(year: Long, ms: Long) {
        val newLimitYearData = limitYear(ms)
        limitYearData = newLimitYearData
        TypeDataProduction.instance.replaceTypeData("user[positiveSince]", newLimitYearData)
        // Only a stored year earlier than the new birth year changes, while 0 and -2 stay. For
        // example, stored 1995 with birth year 2000 saves 2000, and stored 1970 with birth year
        // 1975 saves -1 because 1975 is at or below the floor.
        if (userInfo.positiveSince != 0L && userInfo.positiveSince != -2L && year > userInfo.positiveSince) {
            val parsedYear = if (year <= DEFAULT_FLOOR_YEAR.toLong()) -1L else year
            userInfo.positiveSince = parsedYear
            val positiveSinceDesc =
                TypeConfig.instance.typePositiveSince.getValueByKey(parsedYear)
            pcPositiveSince.setContent(positiveSinceDesc)
            updateProfile("user[positiveSince]", parsedYear.toString())
        }
    }

    private fun limitYear(ms: Long? = null): TypeEntityList {
        val typePositiveSince = TypeConfig.instance.typePositiveSince
        val birthday = userInfo.birthday
        // A leading dash is dropped only for the digit check, so a negative seconds value still
        // counts as numeric.
        val fida = if (birthday.indexOf("-") == 0) birthday.substring(1) else birthday

        // An explicit ms wins; otherwise birthday is read as seconds and multiplied by 1000, and a
        // non-numeric birthday returns the unfiltered list.
        val birthdayInMs = if (ms != null) {
            ms
        } else if (fida.myIsDigitsOnly()) {
            userInfo.birthday.toLong() * 1000
        } else {
            return typePositiveSince
        }
        // The year is the text before the first dash of the formatted date, so "1990-05-01" gives
        // 1990.
        val year = DateUtils.timeStampToString(birthdayInMs).split("-")[0].toInt()
        // Keep years from the birth year on, the -2 entry, and the -1 entry only for birth years up to the floor year
        val finalData = typePositiveSince.data.filter {
            it.key >= year || (it.key == -1L && year <= DEFAULT_FLOOR_YEAR) || it.key == -2L
        }
        return TypeEntityList(
            typePositiveSince.isBinary,
            finalData.toMutableList()
        )
    }


    companion object {
        /**
         * Birth years at or below this keep the -1 entry, and autoChangePositiveSince stores -1
         * for them.
         */
        private const val DEFAULT_FLOOR_YEAR = 1980
    }
}
