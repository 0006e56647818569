/*
 * Renders the basic-information card of a profile as one item of a multi-type adapter. convert
 * takes the user from the owning UserProfileBaseAdapter, builds one text for each section (medical
 * records, body, background, school, specialty, HPV vaccine, looking for), and shows each row and
 * its icon only when its text is not blank, counting the rows it shows. The private builders turn
 * the user's numeric keys into labels through TypeConfig lookups and resource strings. They join
 * the parts with addSplitIfNotEmpty and trim the tail with removeLastSplit. The final row count
 * decides whether the section header and divider are shown.
 */
package com.ralrofen.profile.adapter

import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.getMultiData
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.boolean__3
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.firstLetterUppercase
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int_
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R
import kotlin.math.max
import com.ralrofen.common.R as CommonR

class UserProfileBasicInfoProvider : BaseItemProvider<Any>() {
    /**
     * Must match the type the adapter reports for the basic-info item, converted here with toInt,
     * or the adapter will not route that item to this provider.
     */
    override val itemViewType: Int = UserProfileBaseAdapter.TYPE_BASIC_INFO.toInt()
    override val layoutId: Int = R.layout.item_profile_basic_info

    /**
     * The item argument is never read; every value comes from the adapter's user. The cast
     * therefore requires this provider to be registered on a UserProfileBaseAdapter, otherwise it
     * throws ClassCastException.
     */
    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user

        /** Medical Records */
        val tvMedicalRecordsInfo = helper.getView<TextView>(R.id.tvMedicalRecords_info)
        // Each section uses the same run pattern: build the text, set it on the view, and return
        // it so the blank check below can drive the visibility of both the text and its icon.
        val medicalRecordsInfo = tvMedicalRecordsInfo.run {
            val info = initMedicalRecordsInfo(user)
            text = info
            info
        }
        val isMedicalRecords = !medicalRecordsInfo.isNullOrBlank()
        // itemCount counts the sections whose text is not blank; the HPV row never adds to it.
        var itemCount = if (isMedicalRecords) 1 else 0
        tvMedicalRecordsInfo.visible(isMedicalRecords)
        helper.getView<View>(R.id.ivMedicalRecords_info).visible(isMedicalRecords)
        /** Body info */
        val tvBodyInfo = helper.getView<TextView>(R.id.tv_body_info)
        val bodyInfo = tvBodyInfo.run {
            val info = initBasicInfo(user)
            text = info
            info
        }
        val isBodyInfo = !bodyInfo.isNullOrBlank()
        itemCount += if (isBodyInfo) 1 else 0
        tvBodyInfo.visible(isBodyInfo)
        helper.getView<View>(R.id.iv_body_info).visible(isBodyInfo)
        /** Background info */
        val tvBackgroundInfo = helper.getView<TextView>(R.id.tv_background_info)
        val backgroundInfo = tvBackgroundInfo.run {
            val info = initBackgroundInfo(user)
            text = info
            info
        }
        val isBackgroundInfo = !backgroundInfo.isNullOrBlank()
        itemCount += if (isBackgroundInfo) 1 else 0
        tvBackgroundInfo.visible(isBackgroundInfo)
        helper.getView<View>(R.id.iv_background_info).visible(isBackgroundInfo)
        /** School  */
        val tvSchoolInfo = helper.getView<TextView>(R.id.tv_school_info)
        val schoolInfo = tvSchoolInfo.run {
            val sb = StringBuilder()
            val school = user.school
            val education = initEducationInfo(user)
            // Example: school "Hill College" and education "Bachelor" give "Studied at Hill
            // College, Bachelor". With no school only the education text remains, and the comma
            // appears only when both parts exist.
            if (school.isNotEmpty()) {
                sb.append("Studied at ")
                sb.append(user.school)
            }
            if (school.isNotEmpty() && education.isNotEmpty()) {
                sb.append(", ")
            }
            if (education.isNotEmpty()) {
                sb.append(education)
            }
            val info = sb.toString()
            text = info
            info
        }
        val isSchoolInfo = !schoolInfo.isNullOrBlank()
        itemCount += if (isSchoolInfo) 1 else 0
        tvSchoolInfo.visible(isSchoolInfo)
        helper.getView<View>(R.id.iv_school_info).visible(isSchoolInfo)
        /** Specialty */
        val tvSpecialtyInfo = helper.getView<TextView>(R.id.tv_specialty_info)
        val specialtyInfo = tvSpecialtyInfo.run {
            val info = initUserPrefers(user)
            text = info
            info
        }
        val isSpecialtyInfo = !specialtyInfo.isNullOrBlank()
        itemCount += if (isSpecialtyInfo) 1 else 0
        tvSpecialtyInfo.visible(isSpecialtyInfo)
        helper.getView<View>(R.id.iv_specialty_info).visible(isSpecialtyInfo)
        /** HPV VACCINE */
        val tvHpvVaccine = helper.getView<TextView>(R.id.tvHpvVaccine)
        // The HPV row's visibility comes from the boolean resource and from the vaccine key being
        // neither "-1" nor "-2", not from the text. Its text always carries the label prefix.
        val hpvVaccineInfo = run {
            val hpvVaccineInfo = TypeConfig.instance.typeReceivedHpv
                .getValueByKey(user.receivedGardasilVaccine.toLong())
            val isShow = tvHpvVaccine.boolean__3(CommonR.bool.is_show_hpv_vaccine) &&
                    user.receivedGardasilVaccine != "-1" &&
                    user.receivedGardasilVaccine != "-2"

            tvHpvVaccine.visible(isShow)
            helper.getView<View>(R.id.ivHpvVaccine).visible(isShow)

            "${string(CommonR.string.label_received_hpv_vaccine)}: $hpvVaccineInfo"
        }
        tvHpvVaccine.text = hpvVaccineInfo
        /** Looking For */
        val tvLookingFor = helper.getView<TextView>(R.id.tvLookingFor)
        val lookingFor = tvLookingFor.run {
            val lookingFor = initLookingForInfo(user)
            // Visibility and the count depend only on the builder's result. The text set below
            // always starts with the capitalized seeking label, even when the result is empty.
            itemCount += if (lookingFor.isNotBlank()) 1 else 0
            tvLookingFor.visible(lookingFor.isNotBlank())
            helper.getView<View>(R.id.ivLookingFor).visible(lookingFor.isNotBlank())
            lookingFor
        }
        (string(CommonR.string.label_seeking).firstLetterUppercase() + ": " + lookingFor).let {
            tvLookingFor.text = it
        }

        val fillInBtn = helper.getView<Button>(R.id.btn_fill_in_your_info)
        val btnMyBasics = helper.getView<View>(R.id.tv_label_my_basics)
        val divider = helper.getView<View>(R.id.viewDivider)
        // fillInBtn is hidden on every path; only the header and the divider vary. With no visible
        // rows, they show only when the profile's userId equals the signed-in user's userId, and a
        // null current user compares as null.
        if (itemCount == 0) {
            if (user.userId == UserManager.instance.user?.userId) {
                fillInBtn.gone()
                btnMyBasics.visible()
                divider.visible()
            } else {
                fillInBtn.gone()
                btnMyBasics.gone()
                divider.gone()
            }
        } else {
            fillInBtn.gone()
            btnMyBasics.visible()
            divider.visible()
        }
    }

    /** 初始化 病历信息 */
    private fun initMedicalRecordsInfo(user: UserEntity): String {
        // Returns empty unless the need_living_with flag is on. The positive-since part needs a
        // non-empty lookup and a key other than 0; key -2 uses the fixed when-diagnosed label
        // instead of the formatted value. Each part after the first is preceded by ", ".
        return if (boolean__4(CommonR.bool.need_living_with)) {
            val disability = UserHelper.getLivingWithValue(user.disability)
            val sb = StringBuilder()
            if (disability.isNotEmpty()) {
                sb.append(string(CommonR.string.living_with, disability))
            }
            val positiveSince = TypeConfig.instance.typePositiveSince.getValueByKey(user.positiveSince)
            if (!TextUtils.isEmpty(positiveSince)) {
                if (user.positiveSince != 0L) {
                    if (user.positiveSince != -2L)
                        sb.append("${if (sb.isNotEmpty()) ", " else ""}${string(CommonR.string.label_user_positive_since, positiveSince)}")
                    else
                        sb.append("${if (sb.isNotEmpty()) ", " else ""}${string(CommonR.string.label_when_diagnosed)}")
                }
            }
            sb.toString()
        } else {
            ""
        }
    }

    /** 初始化 基本信息 */
    private fun initBasicInfo(user: UserEntity): String {
        // Pronouns come from the sexuality lookup only when the is_bc_genders flag is on and the
        // key is not 20.
        val pronouns =
            if (boolean__4(CommonR.bool.is_bc_genders) && user.sexuality != 20L) {
                addSplitIfNotEmpty(
                    TypeConfig.instance.typeSexuality.getValueByKey(user.sexuality)
                )
            } else {
                ""
            }
        val marital = addSplitIfNotEmpty(
            TypeConfig.instance.typeMarital.getValueListByKey(user.marital).getMultiData()
        )
        val height =
            addSplitIfNotEmpty(TypeConfig.instance.typeHeight.getValueByKey(user.height))
        // An eye value equal to the Other string is formatted with s_eyes_color; any other
        // non-empty value uses eyes_.
        val eye = TypeConfig.instance.typeEye.getValueListByKey(user.eyes)
            .getMultiData()
            .let {
                if (it.isNotEmpty()) {
                    if (it == string(CommonR.string.Other))
                        string(CommonR.string.s_eyes_color, it)
                    else string(CommonR.string.eyes_, it)
                } else it
            }.let { addSplitIfNotEmpty(it) }
        val body =
            TypeConfig.instance.typeBody.getValueListByKey(user.body).getMultiData()
                .let {
                    // Only the exact Average value gets the s_build wording; other body values
                    // pass through unchanged.
                    if (it.isNotEmpty() && it == string(CommonR.string.Average)) {
                        string(CommonR.string.s_build, it)
                    } else {
                        it
                    }
                }.let { addSplitIfNotEmpty(it) }
        val hair =
            TypeConfig.instance.typeHair.getValueListByKey(user.hair).getMultiData()
                .let {
                    // The hair value is first placed into hair_. Then any occurrence of other_hair
                    // in the result is replaced by other_hair_color, ignoring case.
                    if (it.isNotEmpty()) {
                        string(CommonR.string.hair_, it)
                            .replace(
                                string(CommonR.string.other_hair),
                                string(CommonR.string.other_hair_color),
                                ignoreCase = true
                            )
                    } else {
                        it
                    }
                }.let { addSplitIfNotEmpty(it) }
        val sign = addSplitIfNotEmpty(
                TypeConfig.instance.typeSign.getValueListByKey(user.sign).getMultiData()
            )
        // The join order differs from the order of computation: body comes before eye. Every part
        // already ends in " | ", so removeLastSplit only has to trim the final separator.
        return "${pronouns}${marital}${height}${body}${eye}${hair}${sign}".removeLastSplit()
    }

    /** 个人经历信息 */
    private fun initEducationInfo(user: UserEntity): String {
        val education = TypeConfig.instance.typeEducation.getValueByKey(user.education)
        // Key 256 replaces the lookup result with the other_education string. Other keys use the
        // lookup as is, which may be empty.
        return if (user.education == 256L)
            string(CommonR.string.other_education) else education
    }

    /** 个人背景信息 */
    private fun initBackgroundInfo(user: UserEntity): String {
        val ethnicity = TypeConfig.instance.typeEthnicity.getValueByKey(user.ethnicity)
        // Ethnicity key 2048 shows other_races instead of the lookup result.
        val races =
            addSplitIfNotEmpty(
                if (user.ethnicity == 2048L)
                    string(CommonR.string.other_races)
                else ethnicity
            )
        val language =
            TypeConfig.instance.typeLanguage.getValueListByKey(user.language).let {
                val newValueList = it.toMutableList()
                // When the last language equals the Other string, remove drops its first
                // occurrence and other_languages is appended at the end. For example, ["English",
                // "Other"] becomes ["English", other_languages] before it is joined and wrapped in
                // Speaks_.
                if (newValueList.isNotEmpty() &&
                    newValueList[it.size - 1] == string(CommonR.string.Other)
                ) {
                    newValueList.remove(string(CommonR.string.Other))
                    newValueList.add(string(CommonR.string.other_languages))
                }
                newValueList.getMultiData()
            }.let {
                if (it.isNotEmpty()) {
                    string(CommonR.string.Speaks_, it)
                } else it
            }.let { addSplitIfNotEmpty(it) }
        val religionValue =
            TypeConfig.instance.typeReligion.getValueByKey(user.religion)
        // Religion key 131072 uses other_religion instead of the lookup result.
        val religion = addSplitIfNotEmpty(
            if (user.religion == 131072L)
                string(CommonR.string.other_religion) else religionValue
        )
        val politicalOut =
            TypeConfig.instance.typePolitical.getValueByKey(user.politicalBelief)
        // Political text does not pass through addSplitIfNotEmpty, so it is the last part and has
        // no trailing separator. A lookup of "Moderate" becomes "Moderate " followed by the
        // political_views string.
        val political = (if (politicalOut.isNotEmpty())
            "${politicalOut} ${string(CommonR.string.political_views)}"
        else
            politicalOut)
        // When political is empty, the string ends in "| " and removeLastSplit trims it. Otherwise
        // the string ends in political text and is returned unchanged.
        return "${races}${language}${religion}${political}".removeLastSplit()
    }

    /** 个人喜好 */
    private fun initUserPrefers(user: UserEntity): String {
        // Because && binds tighter than ||, income is hidden in three cases. These are: the gender
        // flag is on and the user is female; the key is 0 or 1; or the
        // income_not_show_least_300000 flag is on and the key is at most minimum_income_key but
        // not 9.
        val income =
            if ((boolean__4(CommonR.bool.gender_skips_income) && TypeConfig.instance.isFemale(user.gender)) ||
                user.income == 0L ||
                user.income == 1L ||
                boolean__4(CommonR.bool.income_not_show_least_300000) && user.income <= int_(CommonR.integer.minimum_income_key) &&
                user.income != 9L
            ) {
                ""
            } else {
                // Lookups reading "Prefer not to disclose" are reworded in the third person. Key
                // 32 skips the annual_income_s wrapper.
                TypeConfig.instance.typeIncome.getValueListByKey(user.income).getMultiData()
                    .replace("Prefer not to disclose", "Prefers not to disclose", ignoreCase = true)
                    .let {
                        if (it.isNotEmpty() && user.income != 32L)
                            string(CommonR.string.annual_income_s, it)
                        else
                            it
                    }.let { addSplitIfNotEmpty(it) }
            }
        // Net worth needs three conditions: the app_need_net_worth flag, a key at or above
        // minimum_networth_certified, and a key other than 13. Entries containing please_ask_me,
        // ignoring case, are dropped before joining.
        val netWorth =
            if (boolean__4(CommonR.bool.app_need_net_worth) &&
                user.netWorth >= int_(CommonR.integer.minimum_networth_certified) &&
                user.netWorth != 13L
            ) {
                TypeConfig.instance.typeNetWorth.getValueListByKey(user.netWorth)
                    .filter {
                        !it.contains(string(CommonR.string.please_ask_me), true)
                    }.getMultiData()
                    .replace("Prefer not to disclose", "Prefers not to disclose", ignoreCase = true)
                    .let {
                        if (it.isNotEmpty())
                            string(CommonR.string._net_worth, it)
                        else
                            it
                    }.let { addSplitIfNotEmpty(it) }
            } else {
                ""
            }
        // sub_occupation
        val sub_occupation: String? = user.detailOccupation
        // A non-empty detailOccupation is used verbatim and skips the lookup. Otherwise key
        // 8388608 maps to a fixed string, keys 65536, 262144 and 524288 keep the bare lookup
        // value, and any other found value becomes "Specializes in X".
        val occupation = if (!sub_occupation.isNullOrEmpty()) {
            sub_occupation
        } else {
            TypeConfig.instance.typeOccupation.getValueByKey(user.occupation).let {
                if (it.isNotEmpty()) {
                    when (user.occupation) {
                        8388608L -> string(CommonR.string.Specializes_in_other_occupation)
                        65536L, 262144L, 524288L -> it
                        else -> "Specializes in $it"
                    }
                } else it
            }
        }.let { addSplitIfNotEmpty(it) }
        // Smoke keys 1, 2, 4 and 8 use fixed phrasing. Any other key falls back to the multi-value
        // lookup, which may return an empty string and then drops out of the join.
        val smoking = addSplitIfNotEmpty(
            when (user.smoke) {
                1L -> string(CommonR.string.doesnt_smoke)
                2L -> string(CommonR.string.smokes_socially)
                4L -> string(CommonR.string.smokes_regularly)
                8L -> string(CommonR.string.trying_to_quit_smoking)
                else -> TypeConfig.instance.typeSmoke.getValueListByKey(user.smoke).getMultiData()
            }
        )
        // Same pattern as smoking, but the key mapping differs: here 1 is drinks_socially and 2 is
        // doesnt_drink.
        val drinking = addSplitIfNotEmpty(
            when (user.drink) {
                1L -> string(CommonR.string.drinks_socially)
                2L -> string(CommonR.string.doesnt_drink)
                4L -> string(CommonR.string.drinks_regularly)
                8L -> string(CommonR.string.trying_to_quit_drinking)
                else -> TypeConfig.instance.typeDrink.getValueListByKey(user.drink).getMultiData()
            }
        )
        // haveChildren and wantChildren are compared with Int literals. For haveChildren, keys 1
        // and 2 both read as no children, and unknown keys give empty text, which adds no
        // separator.
        val haveChildren = addSplitIfNotEmpty(
            when (user.haveChildren) {
                1, 2 -> string(CommonR.string.doesnt_have_children)
                4 -> string(CommonR.string.has_one_child)
                8 -> string(CommonR.string.has_adult_children)
                16 -> string(CommonR.string.has_children_wants_more)
                32 -> string(CommonR.string.has_children_live_at_home)
                64 -> string(CommonR.string.has_children_live_away_from_home)
                128 -> string(CommonR.string.has_children_live_home_sometimes)
                else -> ""
            }
        )
        val wantChildren =
            addSplitIfNotEmpty(
                when (user.wantChildren) {
                    1 -> string(CommonR.string.undecided_if_want_child)
                    2 -> string(CommonR.string.want_child)
                    4 -> string(CommonR.string.doesnt_want_children)
                    8 -> string(CommonR.string.doesnt_want_children_but)
                    else -> ""
                }
            )
        // Pet keys other than 1, 2, 4 and 256 contribute nothing.
        val pets =
            when (user.pet) {
                1L -> string(CommonR.string.has_pets)
                2L -> string(CommonR.string.want_pets)
                4L -> string(CommonR.string.doesnt_want_pets)
                256L -> string(CommonR.string.no_pets)
                else -> ""
            }.let { addSplitIfNotEmpty(it) }
        return "${income}${netWorth}${occupation}${smoking}${drinking}${haveChildren}${wantChildren}${
            pets
        }".removeLastSplit()
    }

    /** 初始化 择偶要求 信息 */
    private fun initLookingForInfo(user: UserEntity): String {
        val matchGendersValue = TypeConfig.instance.typeGender
            .getValueListByKey(user.matchGender, true).getMultiData()
        val matchGender = addSplitIfNotEmpty(matchGendersValue)
        // The minimum age is raised to at least match_age_min, and a stored maximum of 0 means
        // match_age_max. Equal bounds print one number: 30 and 30 give the ages label then "30",
        // while 25 and 40 give "25 - 40". Because it always holds digits, this part is never
        // empty.
        val minAge = max(user.matchAge.min, int_(CommonR.integer.match_age_min))
        val maxAge = if (user.matchAge.max == 0)
            int_(CommonR.integer.match_age_max)
        else
            user.matchAge.max
        val ages =
            "${string(CommonR.string.ages)} ${if (minAge == maxAge) "$minAge" else "$minAge - $maxAge"}".let { addSplitIfNotEmpty(it) }
        var distance = ""
        // Distance is added only on the signed-in user's own profile.
        if (user.userId == UserManager.instance.user?.userId) {
            distance =
                if (boolean__4(CommonR.bool.need_kilometers_for_filter)) {
                    val distanceValue = user.matchDistance
                    addSplitIfNotEmpty(TypeConfig.instance.typeDistance.getValueByKey(distanceValue))
                } else {
                    val value = if (user.matchDistance == 0L)
                        // A matchDistance of 0 falls back to the stored key_distance_spark_empty
                        // value.
                        SharedPreferenceUtil.get("key_distance_spark_empty", 0L)
                    else
                        user.matchDistance
                    addSplitIfNotEmpty(TypeConfig.instance.typeDistanceSparkIsEmpty.getValueByKey(value))
                }
        }

        val relationValue = addSplitIfNotEmpty(
            TypeConfig.instance.typeRelation.getValueListByKey(user.relation).getMultiData()
        )
        // Living-with requires need_match_living_with and a non-empty abbreviation lookup. It
        // carries no trailing separator, so it is always the last part.
        val livingWithValue =
            if (!boolean__4(CommonR.bool.need_match_living_with)) {
                ""
            } else {
                TypeConfig.instance.typeDisabilityAbbr.getValueListByKey(user.matchDisability)
                    .getMultiData()
                    .let {
                        if (it.isNotEmpty()) "${string(CommonR.string.my_match_lives_with)} $it" else ""
                    }
            }
        return "${matchGender}${ages}${distance}${relationValue}${livingWithValue}".removeLastSplit()
    }

    /**
     * Checks the second-to-last character because addSplitIfNotEmpty ends each part with " | ",
     * leaving "| " at the end. Cutting at lastIndex - 1 removes those two characters but keeps the
     * space before the bar, so "A | B | " becomes "A | B ". Text ending any other way is returned
     * unchanged.
     */
    private fun String.removeLastSplit(): String =
        if (this.length > 0 && this[lastIndex - 1].toString() == "|") {
            this.substring(0, this.lastIndex - 1)
        } else {
            this
        }

    /**
     * Appends " | " to non-empty text. Empty input stays empty, so absent parts leave no stray
     * separator in the joined result.
     */
    private fun addSplitIfNotEmpty(string: String): String {
        return if (string.isNotEmpty()) {
            "$string | "
        } else {
            string
        }
    }
}
