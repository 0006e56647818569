/*
 * Writes chosen profile values back onto the profile screen views. viewRefMap links each type key
 * to a view id. updateView takes (type, selected id, option list) triples: hint ids only go to
 * tagViewCallback, while other types find a registered ProfileChooseItemView, set its text and
 * then notify viewCallback. Register views with addView before calling updateView; after dispose,
 * updates set no text and call nothing.
 */
package com.ralrofen.user.infoStuff.helper

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.widget.ProfileChooseItemView
import com.ralrofen.user.R

/**
 * @use 更新到profile对应的刷新
 */
class ProfileViewUpdateHelper {

    /**
     * Only views added here can be updated, and they are found by their view id.
     */
    private val views = arrayListOf<ProfileChooseItemView>()
    /**
     * Maps a type key to a view resource id; it is filled once in init and never changed
     * afterwards.
     */
    private val viewRefMap = hashMapOf<String, Int>()
    private var tagViewCallback: ((resId: Int, id: Long) -> Unit)? = null
    private var viewCallback: ((resId: Int, type: String, id: Long) -> Unit)? = null

    init {
        initData()
    }

    private fun initData() {
        viewRefMap["user[marital]"] = R.id.pc_relationship
        viewRefMap["user[favoriteMusic]"] = R.id.tvMusicHint
        viewRefMap["user[hobby]"] = R.id.tvHobbiesHint
        viewRefMap["user[height]"] = R.id.pc_height
        viewRefMap["user[body]"] = R.id.pc_body_type
        viewRefMap["user[eyes]"] = R.id.pc_eye_color
        viewRefMap["user[hair]"] = R.id.pc_hair_color
        viewRefMap["user[sign]"] = R.id.pc_sign
        viewRefMap["user[education]"] = R.id.pc_education
        viewRefMap["user[ethnicity]"] = R.id.pc_ethnicity
        viewRefMap["user[language]"] = R.id.pc_languages
        viewRefMap["user[politicalBelief]"] = R.id.pc_political_beliefs
        viewRefMap["user[religion]"] = R.id.pc_religion
        viewRefMap["user[occupation]"] = R.id.pc_occupation
        viewRefMap["user[smoke]"] = R.id.pc_smoking
        viewRefMap["user[drink]"] = R.id.pc_drinking
        viewRefMap["user[haveChildren]"] = R.id.pc_have_children
        viewRefMap["user[wantChildren]"] = R.id.pc_want_children
        viewRefMap["user[pet]"] = R.id.pc_have_pets
        viewRefMap["user[disability]"] = R.id.pc_living_with
        viewRefMap["user[positiveSince]"] = R.id.pc_positive_since
        viewRefMap["user[income]"] = R.id.pc_annual_income
        viewRefMap["user[netWorth]"] = R.id.pc_net_worth
        viewRefMap["user[receivedGardasilVaccine]"] = R.id.pc_received_hpv_vaccine
        viewRefMap["user[sexuality]"] = R.id.pc_sexuality
        viewRefMap["user[relocationPreference]"] = R.id.pc_relocation

    }

    fun setTagViewCallback(callback: (resId: Int, id: Long) -> Unit) {
        tagViewCallback = callback
    }

    fun setViewCallback(viewCallback: (resId: Int, type: String, id: Long) -> Unit) {
        this.viewCallback = viewCallback
    }

    fun addView(downArrowItem: ProfileChooseItemView) {
        views.add(downArrowItem)
    }


    fun dispose() {
        views.clear()
        tagViewCallback = null
        viewCallback = null
    }

    /**
     * Each triple holds the type key, the selected id and that type's option list.
     */
    fun updateView(list: List<Triple<String, Long, TypeEntityList>>) {
        list.forEach {
            val tagViewAndFind = isTagViewAndFind(it.first)
            if (tagViewAndFind != -1) {
                tagViewCallback?.invoke(tagViewAndFind, it.second)
            } else {
                val findItemView = findItemView(it.first)
                // Language joins every label that getValueListByKey returns for the id, using the
                // default ", " separator. Disability takes its labels from TypeConfig's
                // abbreviation list instead of the passed list. All other types show the single
                // label for the id.
                findItemView?.setContent(when (it.first) {
                    "user[language]" -> {
                        it.third.getValueListByKey(it.second).joinToString()
                    }
                    "user[disability]" -> {
                        TypeConfig.instance.typeDisabilityAbbr.getValueListByKey(it.second).joinToString()
                    }
                    else -> {
                        it.third.getValueByKey(it.second)
                    }
                })
                // The callback runs only when a view was found, so an unmapped or unregistered
                // type is skipped silently.
                if (findItemView != null) {
                    viewCallback?.invoke(findItemView.id, it.first, it.second)
                }
            }

        }

    }

    /**
     * Returns the mapped id only when it is one of the listed hint ids, and -1 otherwise. Unmapped
     * types also give -1, because a null id matches no branch.
     */
    private fun isTagViewAndFind(type: String): Int {
        when (val findResId = viewRefMap[type]) {
            R.id.tvMusicHint, R.id.tvPersonalityHint, R.id.tvHobbiesHint -> {
                return findResId
            }
            else -> {
                return -1
            }
        }
    }


    /**
     * Returns null when the type is unmapped, since the findResId check then fails for every view,
     * or when no registered view has that id. The first match wins.
     */
    private fun findItemView(type: String): ProfileChooseItemView? {
        val findResId = viewRefMap[type]
        return views.find {
            findResId != null && it.id == findResId
        }
    }
}
