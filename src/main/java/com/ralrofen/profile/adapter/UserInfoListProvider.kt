/*
 * Builds the rows of the profile sections (basics, more information, lifestyle, preferences) that
 * show the profile owner's attributes as label/value pairs. convert reads the user from the parent
 * adapter and picks an init function by the section key. That function sets the title and adds one
 * ProfileUserInfoEntity for each attribute whose display text is not blank. The rows then go to a
 * nested ProfileUserInfoListAdapter, or the whole item collapses to zero height when no row was
 * added. Which sections are expanded by "view all" is kept in the parent adapter's
 * viewAllStatusMap, so the state outlives a single bind.
 */
package com.ralrofen.profile.adapter

import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.getMultiData
import com.ralrofen.common.data.entity.ProfileUserInfoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.genderToSingular
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int_
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R
import com.ralrofen.common.R as CommonR

/**
 * Item provider for the profile list sections; the item passed to convert is the section key
 * itself, not a data object.
 */
class UserInfoListProvider : BaseItemProvider<Any>() {
    override val layoutId: Int = R.layout.item_profile_user_list
    /**
     * Only the basic list type is registered here, yet convert handles four section keys.
     */
    override val itemViewType: Int = UserProfileBaseAdapter.TYPE_BASIC_LIST.toInt()

    /**
     * Called for every bind, including rebinds of recycled views, so it resets height, adapter and
     * click handler each time.
     */
    override fun convert(helper: BaseViewHolder, item: Any) {
        val adapter = getAdapter() as UserProfileBaseAdapter
        val userEntity = adapter.user
        val tvTitle: TextView = helper.getView(R.id.tv_title)
        val recyclerView: RecyclerView = helper.getView(R.id.recycler_info)
        val groupLine: Group = helper.getView(R.id.group_line)
        val tvViewAll: TextView = helper.getView(R.id.tv_view_all)

        // Each init function below appends to this list in display order and skips blank values,
        // so an empty list means the section has nothing to show.
        val dataList = mutableListOf<ProfileUserInfoEntity>()
        // The item is the section key: basic, more information, lifestyle, preferences
        when (item) {
            UserProfileBaseAdapter.TYPE_BASIC_LIST -> initBasicList(userEntity, tvTitle, dataList)
            UserProfileBaseAdapter.TYPE_MORE_INFORMATION_LIST -> initMoreInformationList(userEntity, tvTitle, dataList)
            UserProfileBaseAdapter.TYPE_LIFESTYLE_LIST -> initLifeStyleList(userEntity, tvTitle, dataList)
            UserProfileBaseAdapter.TYPE_PREFERENCES_LIST -> initPreferencesList(userEntity, tvTitle, dataList)
        }

        if (dataList.isNotEmpty()) {
            // A recycled view may have been set to height 0 by the else branch on an earlier bind,
            // so the height is restored before the content is shown.
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            val viewAllStatusMap = (adapter as UserProfileAdapter).viewAllStatusMap
            // The key must be a String or this cast throws; a section never tapped has no map
            // entry, so the lookup yields null and the comparison below is false.
            val isDisplayAll = viewAllStatusMap[item as String]
            // A new nested adapter is created on each bind, and the click handler below closes
            // over this instance.
            val userInfoListAdapter = ProfileUserInfoListAdapter()
            // A section whose "view all" was tapped stays open when it is bound again.
            userInfoListAdapter.setShowOnlyCount(isDisplayAll == true)
            userInfoListAdapter.setList(dataList)
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.adapter = userInfoListAdapter
            // The divider group is changed here on every bind, and the click handler hides it
            // again with gone.
            groupLine.visible(false)
            // The handler captures this bind's adapter and item, and a later bind registers a new
            // handler.
            listOf(tvViewAll).clicks {
                viewAllStatusMap[item] = true
                userInfoListAdapter.setShowOnlyCount(true)
                groupLine.gone()
            }
            // The full row count goes in as the format argument, so with 7 rows the label is
            // formatted with 7 whatever is currently displayed.
            tvViewAll.text = string(R.string.label_view_all, dataList.size)
        } else {
            // Collapse the section when there is nothing to show
            val layoutParams = helper.itemView.layoutParams
            layoutParams.height = 0
        }
    }

    /**
     * Builds the rows for the user's matching preferences: gender, age range, distance,
     * looking-for and, behind a flag, match lives-with.
     */
    private fun initPreferencesList(
        userEntity: UserEntity,
        tvTitle: TextView,
        dataList: MutableList<ProfileUserInfoEntity>
    ) {
        tvTitle.text = string(CommonR.string.label_my_preferences)
        // The second argument (true) of getValueListByKey is passed only for gender; the joined
        // text is later turned singular before display.
        val gender = TypeConfig.instance.typeGender.getValueListByKey(userEntity.matchGender, true).getMultiData()
        // The lower bound is never below the configured minimum: with a configured min of 18, a
        // stored min of 0 gives 18 and a stored min of 25 gives 25.
        val ageMin = int_(CommonR.integer.match_age_min).coerceAtLeast(userEntity.matchAge.min)
        // A stored max of 0 counts as unset and takes the configured maximum instead.
        val ageMax = if (userEntity.matchAge.max == 0) int_(CommonR.integer.match_age_max) else userEntity.matchAge.max
        // Equal bounds collapse to one number, e.g. 30 and 30 give "30", while 25 and 40 give "25
        // - 40"; built from two ints, the text is never blank.
        val age =
            if (ageMin == ageMax) "$ageMin" else "$ageMin - $ageMax"
        // The flag chooses between two distance tables; only the second path falls back to a
        // stored preference.
        val distance = if (boolean__4(CommonR.bool.need_kilometers_for_filter)) {
            TypeConfig.instance.typeDistance.getValueByKey(userEntity.matchDistance)
        } else {
            // When no match distance is saved (0), the value stored under
            // "key_distance_spark_empty" is used, defaulting to 0 if that is also absent.
            val defaultDistance =
                if (userEntity.matchDistance == 0L) SharedPreferenceUtil["key_distance_spark_empty", 0L] else userEntity.matchDistance
            TypeConfig.instance.typeDistanceSparkIsEmpty.getValueByKey(defaultDistance)
        }
        val relation = TypeConfig.instance.typeRelation.getValueListByKey(userEntity.relation).getMultiData()
        if (gender.genderToSingular().isNotBlank()) {
            dataList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_gender),
                    gender.genderToSingular()
                )
            )
        }
        if (age.isNotBlank()) {
            dataList.add(ProfileUserInfoEntity(string(CommonR.string.label_age_range), age))
        }
        if (distance.isNotBlank()) {
            dataList.add(ProfileUserInfoEntity(string(CommonR.string.label_distance), distance))
        }
        if (relation.isNotBlank()) {
            dataList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_looking_for_title),
                    relation
                )
            )
        }
        // This row is only built when the need_match_living_with flag is on, and it uses the
        // abbreviated disability table.
        if (boolean__4(CommonR.bool.need_match_living_with)) {
            val matchDisability =
                TypeConfig.instance.typeDisabilityAbbr.getValueListByKey(userEntity.matchDisability)
                    .getMultiData()
            if (matchDisability.isNotBlank()) {
                dataList.add(
                    ProfileUserInfoEntity(
                        string(CommonR.string.match_lives_with),
                        matchDisability
                    )
                )
            }
        }
    }

    /**
     * Builds the lifestyle rows; values are computed first, and the dataList.add calls below set
     * the display order.
     */
    private fun initLifeStyleList(
        user: UserEntity,
        tvTitle: TextView,
        dataList: MutableList<ProfileUserInfoEntity>
    ) {
        tvTitle.text = string(CommonR.string.label_lifestyle)
        val smoking = initSmoking(user)
        val drinking = initDrink(user)

        // Only the four listed keys have text; any other value, including 0, yields "" and the
        // pets row is skipped.
        val pet: String = when (user.pet) {
            1L -> string(CommonR.string.has_pets)
            2L -> string(CommonR.string.want_pets)
            4L -> string(CommonR.string.doesnt_want_pets)
            256L -> string(CommonR.string.no_pets)
            else -> ""
        }

        val politicalValue = TypeConfig.instance.typePolitical.getValueByKey(user.politicalBelief)
        // The suffix is appended only when the table has a value, so an unknown key stays ""
        // rather than becoming just the suffix.
        val political =
            if (politicalValue.isNotEmpty()) politicalValue + " " + string(CommonR.string.political_views) else ""

        // The lookup runs first and the "other" key then overrides it, so that key always shows
        // the fixed other-religion text.
        var religion = TypeConfig.instance.typeReligion.getValueByKey(user.religion)
        // 131072: "other" religion
        if (user.religion == 131072L) {
            religion = string(CommonR.string.other_religion)
        }

        if (smoking.isNotBlank()) {
            dataList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_smoking), smoking
                )
            )
        }
        if (drinking.isNotBlank()) {
            dataList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_drinking),
                    drinking
                )
            )
        }
        if (pet.isNotBlank()) {
            dataList.add(ProfileUserInfoEntity(string(CommonR.string.label_have_pets), pet))
        }
        if (political.isNotBlank()) {
            dataList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_political_beliefs),
                    political
                )
            )
        }
        // The living-with and positive-since rows are both gated on the same need_living_with
        // flag.
        if (boolean__4(CommonR.bool.need_living_with)) {
            val livingWith = UserHelper.getLivingWithValue(user.disability)
            if (livingWith.isNotEmpty()) {
                dataList.add(
                    ProfileUserInfoEntity(
                        string(CommonR.string.label_living_with), livingWith
                    )
                )
            }
        }
        if (boolean__4(CommonR.bool.need_living_with)) {
            var positiveSince =
                TypeConfig.instance.typePositiveSince.getValueByKey(user.positiveSince)
            // -2: the user did not disclose the date
            if (user.positiveSince == -2L) {
                positiveSince = string(CommonR.string.label_when_diagnosed)
            }
            // A key of 0 is left out even if the table returns text for it, while -2 was replaced
            // above and so is shown.
            if (positiveSince.isNotBlank() && user.positiveSince != 0L) {
                dataList.add(
                    ProfileUserInfoEntity(
                        string(CommonR.string.label_positive_since), positiveSince
                    )
                )
            }
        }
        if (boolean__4(CommonR.bool.is_show_hpv_vaccine)) {
            // The vaccine field is widened to Long to match the key type the table takes.
            val receivedHpv = TypeConfig.instance.typeReceivedHpv.getValueByKey(user.receivedGardasilVaccine.toLong())
            if (receivedHpv.isNotBlank()) {
                dataList.add(ProfileUserInfoEntity(string(CommonR.string.label_received_hpv_vaccine), receivedHpv))
            }
        }
        if (religion.isNotBlank()) {
            dataList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_religion),
                    religion
                )
            )
        }
    }

    /**
     * The four single keys map to fixed phrases; every other key goes to the table lookup, whose
     * joined result may be empty and then drops the row.
     */
    private fun initDrink(user: UserEntity): String {
        return when (user.drink) {
            1L -> string(CommonR.string.drinks_socially)
            2L -> string(CommonR.string.doesnt_drink)
            4L -> string(CommonR.string.drinks_regularly)
            8L -> string(CommonR.string.trying_to_quit_drinking)
            else -> TypeConfig.instance.typeDrink.getValueListByKey(user.drink).getMultiData()
        }
    }

    /**
     * Same scheme as initDrink: four fixed phrases, and every other key resolved through the smoke
     * table.
     */
    private fun initSmoking(user: UserEntity): String {
        return when (user.smoke) {
            1L -> string(CommonR.string.doesnt_smoke)
            2L -> string(CommonR.string.smokes_socially)
            4L -> string(CommonR.string.smokes_regularly)
            8L -> string(CommonR.string.trying_to_quit_smoking)
            else -> TypeConfig.instance.typeSmoke.getValueListByKey(user.smoke).getMultiData()
        }
    }

    /**
     * Builds the more-information rows: body, eyes, hair, sign, education, school, children and
     * ethnicity, in that display order.
     */
    private fun initMoreInformationList(
        user: UserEntity,
        tvTitle: TextView,
        dataList: MutableList<ProfileUserInfoEntity>
    ) {
        tvTitle.text = string(CommonR.string.label_more_info)
        val average = string(CommonR.string.Average)
        var body = TypeConfig.instance.typeBody.getValueListByKey(user.body).getMultiData()
        // Only a body value exactly equal to the "Average" string is wrapped in the s_build
        // format; all other values are shown as they are.
        if (body.isNotEmpty() && body == average) {
            body = string(CommonR.string.s_build, body)
        }
        // getMultiData joins the looked-up list into one string, and the helper at the end of the
        // class returns it unchanged.
        val eyes = TypeConfig.instance.typeEye.getValueListByKey(user.eyes).getMultiData().addCommaIfNotEmpty()
        val hair = TypeConfig.instance.typeHair.getValueListByKey(user.hair).getMultiData().addCommaIfNotEmpty()
        val sign = TypeConfig.instance.typeSign.getValueListByKey(user.sign).getMultiData()

        var education =
            TypeConfig.instance.typeEducation.getValueByKey(user.education)
        // 256: "other" education
        if (user.education == 256L) {
            education = string(CommonR.string.other_education)
        }
        // The school text is shown as stored, with no table lookup, and gets its own row apart
        // from the education level.
        val educationBackup = user.school
        val haveChildren = initHaveChildren(user)
        var ethnicity = TypeConfig.instance.typeEthnicity.getValueByKey(user.ethnicity)
        // 2048: "other" ethnicity
        if (user.ethnicity == 2048L) {
            ethnicity = string(CommonR.string.other_races)
        }
        val wantChildren = initWantChildren(user)

        if (body.isNotBlank()) {
            dataList.add(ProfileUserInfoEntity(string(CommonR.string.label_body_type), body))
        }
        if (eyes.isNotBlank()) {
            dataList.add(ProfileUserInfoEntity(string(CommonR.string.label_eyes_color), eyes))
        }
        if (hair.isNotBlank()) {
            dataList.add(ProfileUserInfoEntity(string(CommonR.string.label_hair_color), hair))
        }
        if (sign.isNotBlank()) {
            dataList.add(ProfileUserInfoEntity(string(CommonR.string.label_astrological_sign), sign))
        }
        if (education.isNotBlank()) {
            dataList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_education),
                    education
                )
            )
        }
        if (educationBackup.isNotBlank()) {
            dataList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_school),
                    educationBackup
                )
            )
        }
        if (haveChildren.isNotBlank()) {
            dataList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_have_children),
                    haveChildren
                )
            )
        }
        if (wantChildren.isNotBlank()) {
            dataList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_want_children),
                    wantChildren
                )
            )
        }
        if (ethnicity.isNotBlank()) {
            dataList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_ethnicity),
                    ethnicity
                )
            )
        }
    }

    /**
     * Only the four listed codes have text; any other code, including 0, returns "" so no row is
     * added.
     */
    private fun initWantChildren(user: UserEntity): String {
        return when (user.wantChildren) {
            1 -> string(CommonR.string.undecided_if_want_child)
            2 -> string(CommonR.string.want_child)
            4 -> string(CommonR.string.doesnt_want_children)
            8 -> string(CommonR.string.doesnt_want_children_but)
            else -> ""
        }
    }

    /**
     * Codes 1 and 2 both map to the no-children phrase; unlisted codes return "" and the row is
     * omitted.
     */
    private fun initHaveChildren(user: UserEntity): String {
        return when (user.haveChildren) {
            1 -> string(CommonR.string.doesnt_have_children)
            2 -> string(CommonR.string.doesnt_have_children)
            4 -> string(CommonR.string.has_one_child)
            8 -> string(CommonR.string.has_adult_children)
            16 -> string(CommonR.string.has_children_wants_more)
            32 -> string(CommonR.string.has_children_live_at_home)
            64 -> string(CommonR.string.has_children_live_away_from_home)
            128 -> string(CommonR.string.has_children_live_home_sometimes)
            else -> ""
        }
    }

    /**
     * Builds the basics rows: height, occupation, sexuality, income, net worth, relationship
     * status and languages, each added only when not blank.
     */
    private fun initBasicList(
        user: UserEntity,
        tvTitle: TextView,
        dataList: MutableList<ProfileUserInfoEntity>
    ) {
        tvTitle.text = string(CommonR.string.label_my_basic)
        val height = TypeConfig.instance.typeHeight.getValueByKey(user.height)
        // A custom occupation wins over the selected one; 8388608 is the "other" occupation
        val occupation: String =
            user.detailOccupation?.takeIf { it.isNotEmpty() } ?: TypeConfig.instance.typeOccupation.getValueByKey(user.occupation).let {
                // An empty lookup becomes null here and then "" through orEmpty, so the "other"
                // text appears only when the table knows the key.
                if (it.isNotEmpty()) {
                    if (user.occupation == 8388608L) {
                        string(CommonR.string.Specializes_in_other_occupation)
                    } else it
                } else null
            }.orEmpty()
        // Sexuality is hidden when the value is 20 or when is_bc_genders is off; otherwise the
        // table value is used.
        val sexuality = if (user.sexuality == 20L || !boolean__4(CommonR.bool.is_bc_genders)) "" else
            TypeConfig.instance.typeSexuality.getValueByKey(user.sexuality).addCommaIfNotEmpty()
        // Branches are tried in order and the first match wins, so the gender rule hides income
        // before any value check runs.
        val income = when {
            boolean__4(CommonR.bool.gender_skips_income) && TypeConfig.instance.isFemale(user.gender) -> ""
            // Values 0 and 1 never produce an income row.
            user.income == 0L -> ""
            user.income == 1L -> ""
            // With this flag on, an income below the configured minimum is hidden unless it equals
            // 9; with a minimum of 12, key 4 is hidden but key 9 is shown.
            boolean__4(CommonR.bool.income_not_show_least_300000) && user.income < int_(CommonR.integer.minimum_income_certified) && user.income != 9L -> ""
            else -> TypeConfig.instance.typeIncome.getValueListByKey(user.income)
                .getMultiData()
                .replace("Prefer not to disclose", "Prefers not to disclose", true)
        }
        val marital = TypeConfig.instance.typeMarital.getValueListByKey(user.marital)
            .getMultiData()
        // Net worth is shown only when the flag is on, the value reaches the configured minimum
        // and is not 13; "Prefer not to disclose" is rewritten ignoring case, as for income.
        val netWorth = if (boolean__4(CommonR.bool.app_need_net_worth) && user.netWorth >= int_(
                CommonR.integer.minimum_networth_certified
            ) && user.netWorth != 13L
        ) TypeConfig.instance.typeNetWorth.getValueListByKey(user.netWorth)
            .filter {
                // Entries that contain the please-ask-me text, ignoring case, are dropped before
                // the list is joined.
                !it.contains(
                    string(CommonR.string.please_ask_me),
                    true
                )
            }.getMultiData()
            .replace("Prefer not to disclose", "Prefers not to disclose", true) else ""
        // A mutable copy is made so the trailing "Other" entry can be swapped without changing the
        // table's list.
        val language = TypeConfig.instance.typeLanguage.getValueListByKey(user.language).toMutableList()
        // Only a trailing "Other" is replaced; an "Other" elsewhere in the list is left as is.
        if (language.isNotEmpty() && language[language.size - 1] == string(CommonR.string.Other)) {
            // remove drops the first equal element; with a single "Other", that is the last one
            // checked above, and its replacement is then appended at the end.
            language.remove(string(CommonR.string.Other))
            language.add(string(CommonR.string.other_languages))
        }
        val languages = language.getMultiData().addCommaIfNotEmpty()
        if (height.isNotBlank()) {
            dataList.add(ProfileUserInfoEntity(string(CommonR.string.label_height), height))
        }
        if (occupation.isNotBlank()) {
            dataList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_occupation),
                    occupation
                )
            )
        }
        if (sexuality.isNotBlank()) {
            dataList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_sexuality),
                    sexuality
                )
            )
        }
        if (income.isNotBlank()) {
            dataList.add(ProfileUserInfoEntity(string(CommonR.string.label_income), income))
        }
        if (netWorth.isNotBlank()) {
            dataList.add(ProfileUserInfoEntity(string(CommonR.string.label_net_worth), netWorth))
        }
        if (marital.isNotBlank()) {
            dataList.add(
                ProfileUserInfoEntity(
                    string(CommonR.string.label_relationship_status),
                    marital
                )
            )
        }
        if (languages.isNotBlank()) {
            dataList.add(ProfileUserInfoEntity(string(CommonR.string.label_languages), languages))
        }
    }

    /**
     * takeIf gives the receiver when it is non-empty and null otherwise, and orEmpty turns that
     * null into "", so the text comes back as it went in.
     */
    private fun String.addCommaIfNotEmpty(): String {
        return this.takeIf {
            this.isNotEmpty()
        }.orEmpty()
    }
}
