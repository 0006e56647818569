/*
 * Binds the "my preferences" row of a profile list from the adapter's user rather than from the
 * row item. convert looks up six views and hands them to initAboutMatch. That method turns the
 * user's match gender, age range, distance, relation and match disability into text through
 * TypeConfig lookups. It then shows or hides each text view, and usually its parent row, depending
 * on whether the text is empty.
 */
package com.ralrofen.profile.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.getMultiData
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.genderToSingular
import com.ralrofen.libs.extend.int_
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R

class UserProfileMyPreferencesProvider : BaseItemProvider<Any>() {
    override val layoutId: Int
        get() = R.layout.item_profile_my_preferences
    /**
     * The multi-type adapter sends rows to a provider by this value, so no other provider on the
     * same adapter may return 10.
     */
    override val itemViewType: Int
        get() = "10".toInt()

    override fun convert(helper: BaseViewHolder, item: Any) {
        // The cast requires this provider to be registered on a UserProfileBaseAdapter, and the
        // item argument is ignored.
        val userEntity = (getAdapter() as UserProfileBaseAdapter).user
        val tvLabelLooking: TextView = helper.getView(R.id.tv_label_looking_for)
        val tvGender: TextView = helper.getView(R.id.tv_gender)
        val tvAge: TextView = helper.getView(R.id.tv_age)
        val tvDistance: TextView = helper.getView(R.id.tv_distance)
        val tvPurpose: TextView = helper.getView(R.id.tv_purpose)
        val tvMatchLivesWith: TextView = helper.getView(R.id.tv_match_lives_with)
        initAboutMatch(userEntity, tvGender, tvAge, tvDistance, tvPurpose, tvLabelLooking, tvMatchLivesWith)
    }

    private fun initAboutMatch(userEntity: UserEntity, tvGender: TextView, tvAge: TextView, tvDistance: TextView, tvPurpose: TextView, tvLabelLookingFor: TextView, tvMatchLivesWith: TextView) {
        // Gender keys are resolved to a value list and joined by getMultiData, then
        // genderToSingular is applied; an empty result hides both the text and its row.
        tvGender.text = TypeConfig.instance.typeGender.getValueListByKey(userEntity.matchGender).getMultiData().genderToSingular()
        tvGender.visible(tvGender.text.isNotEmpty())
        (tvGender.parent as View).visible(tvGender.text.isNotEmpty())
        // An age bound is raised to the match_age_min resource, and a max of 0 counts as unset and
        // becomes match_age_max. For example, with resource bounds 18 and 99, stored min 15 and
        // max 0 give "18 - 99", while min and max of 25 give "25".
        val min = userEntity.matchAge.min.coerceAtLeast(int_(com.ralrofen.common.R.integer.match_age_min))
        val max = if (userEntity.matchAge.max == 0) {
            int_(com.ralrofen.common.R.integer.match_age_max)
        } else {
            userEntity.matchAge.max
        }
        val age = if (min == max) {
            min.toString()
        } else {
            "$min - $max"
        }
        tvAge.text = "${string(com.ralrofen.common.R.string.ages)} $age"
        tvAge.visible(age.isNotEmpty())
        (tvAge.parent as View).visible(age.isNotEmpty())
        // The boolean__4 flag for need_kilometers_for_filter picks which distance table resolves
        // the key.
        val distance = if (boolean__4(com.ralrofen.common.R.bool.need_kilometers_for_filter)) {
            TypeConfig.instance.typeDistance.getValueByKey(userEntity.matchDistance)
        } else {
            // an unset match distance falls back to the stored default
            TypeConfig.instance.typeDistanceSparkIsEmpty.getValueByKey(if (userEntity.matchDistance == 0L) SharedPreferenceUtil.get("key_distance_spark_empty", 8L) else userEntity.matchDistance)
        }
        // The distance text hides itself when empty, but its row is shown only when this profile's
        // userId equals the signed-in user's userId.
        tvDistance.text = distance
        tvDistance.visible(distance.isNotEmpty())
        (tvDistance.parent as View).visible(userEntity.userId == UserManager.instance.user?.userId)
        // Relation keys are joined the same way as gender and drive the purpose row's visibility.
        val relation = TypeConfig.instance.typeRelation.getValueListByKey(userEntity.relation).getMultiData()
        tvPurpose.text = relation
        tvPurpose.visible(relation.isNotEmpty())
        (tvPurpose.parent as View).visible(relation.isNotEmpty())

        // The "looking for" heading shows if any of the four texts above is non-empty.
        tvLabelLookingFor.visible(tvGender.text.isNotEmpty() || age.isNotEmpty() || distance.isNotEmpty() || relation.isNotEmpty())

        (tvMatchLivesWith.parent as View).visible(if (boolean__4(com.ralrofen.common.R.bool.need_match_living_with)) {
            // This runs only when the need_match_living_with flag is set; the block's last value,
            // whether the disability text is non-empty, becomes the row's visibility.
            val disability = TypeConfig.instance.typeDisabilityAbbr.getValueListByKey(userEntity.matchDisability).getMultiData()
            tvMatchLivesWith.visible(disability.isNotEmpty())
            tvMatchLivesWith.text = "${string(com.ralrofen.common.R.string.my_match_lives_with)} $disability"
            disability.isNotEmpty()
        } else {
            false
        })
    }

}
