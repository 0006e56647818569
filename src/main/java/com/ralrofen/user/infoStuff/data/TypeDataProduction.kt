/*
 * One shared instance holds a fixed table of profile types. It merges each type's value chosen in
 * this session over the stored user's value and splits the types by whether the result is
 * positive. Each type is returned with its option list, which is either one set through
 * replaceTypeData or TypeConfig's. Choices stay in memory for the life of the instance.
 */
package com.ralrofen.user.infoStuff.data

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager

/**
 * The profile types StuffInfoDialog pages through, as (type key, title, options), split into the
 * ones the user has filled out and the ones still blank. Values chosen in this session are kept
 * here until the profile comes back from the server.
 */
class TypeDataProduction private constructor() {

    /**
     * options is a function, so TypeConfig is read each time a triple is built. id pulls that
     * type's stored value off a user as a Long.
     */
    private class Row(val type: String, val title: String, val options: () -> TypeEntityList, val id: (UserEntity) -> Long)

    /**
     * The order of this list is the order of both the filled and the not-filled results.
     */
    private val rows = listOf(
        Row("user[marital]", "Relationship", { TypeConfig.instance.typeMarital }, { it.marital.toLong() }),
        Row("user[height]", "Height", { TypeConfig.instance.typeHeight }, { it.height.toLong() }),
        Row("user[body]", "Body type", { TypeConfig.instance.typeBody }, { it.body }),
        Row("user[eyes]", "Eye color", { TypeConfig.instance.typeEye }, { it.eyes.toLong() }),
        Row("user[hair]", "Hair color", { TypeConfig.instance.typeHair }, { it.hair.toLong() }),
        Row("user[education]", "Education", { TypeConfig.instance.typeEducation }, { it.education }),
        Row("user[ethnicity]", "Ethnicity", { TypeConfig.instance.typeEthnicity }, { it.ethnicity }),
        Row("user[language]", "Languages", { TypeConfig.instance.typeLanguage }, { it.language }),
        Row("user[politicalBelief]", "Political beliefs", { TypeConfig.instance.typePolitical }, { it.politicalBelief }),
        Row("user[religion]", "Religion", { TypeConfig.instance.typeReligion }, { it.religion }),
        Row("user[occupation]", "Occupation", { TypeConfig.instance.typeOccupation }, { it.occupation }),
        Row("user[smoke]", "Smoking", { TypeConfig.instance.typeSmoke }, { it.smoke }),
        Row("user[drink]", "Drinking", { TypeConfig.instance.typeDrink }, { it.drink }),
        Row("user[haveChildren]", "Have children", { TypeConfig.instance.typeHaveChildren }, { it.haveChildren.toLong() }),
        Row("user[wantChildren]", "Want children", { TypeConfig.instance.typeWantChildren }, { it.wantChildren.toLong() }),
        Row("user[pet]", "Pets", { TypeConfig.instance.typePets }, { it.pet }),
        Row("user[disability]", "Living with", { TypeConfig.instance.typeDisability }, { it.disability }),
        Row("user[positiveSince]", "Positive since", { TypeConfig.instance.typePositiveSince }, { it.positiveSince }),
        Row("user[income]", "Annual income", { TypeConfig.instance.typeIncome }, { it.income }),
        Row("user[netWorth]", "Net worth", { TypeConfig.instance.typeNetWorth }, { it.netWorth }),
        Row("user[sexuality]", "Sexuality", { TypeConfig.instance.typeSexuality }, { it.sexuality }),
        Row("user[relocationPreference]", "Relocation", { TypeConfig.instance.typeRelocationType }, { it.relocationPreference }),
    )

    /** Option lists set for a type in place of TypeConfig's, e.g. the years left after a limit. */
    private val replaced = hashMapOf<String, TypeEntityList>()

    /** Values chosen in this session, by type key. */
    private val chosen = hashMapOf<String, Long>()

    /**
     * A list set by replaceTypeData wins over TypeConfig's for that type.
     */
    private fun triple(row: Row) = Triple(row.type, row.title, replaced[row.type] ?: row.options())

    fun getFilledOutIds(): Map<String, Long> {
        val user = UserManager.getInstance().user
        // Each row's value comes from the session choice, then the stored user, then 0. For
        // example, chosen smoke 3 beats the user's smoke, and with no user and no choice a row
        // gets 0.
        return rows.associate { it.type to (chosen[it.type] ?: user?.let(it.id) ?: 0L) }
    }

    fun getFilledOutTypes(): List<Triple<String, String, TypeEntityList>> {
        val ids = getFilledOutIds()
        // Only a positive value counts as filled.
        return rows.filter { (ids[it.type] ?: 0L) > 0L }.map(::triple)
    }

    fun getNotFilledTypes(): List<Triple<String, String, TypeEntityList>> {
        val ids = getFilledOutIds()
        // This is the exact complement of getFilledOutTypes, so every row lands in exactly one of
        // the two lists.
        return rows.filter { (ids[it.type] ?: 0L) <= 0L }.map(::triple)
    }

    fun replaceTypeData(type: String, data: TypeEntityList) {
        replaced[type] = data
    }

    /** Records the chosen values (numbers, by type key), then runs done. */
    fun updateTypeState(values: Map<String, Any>, done: () -> Unit) {
        // Non-numbers are skipped: Int 2 is stored as 2L, but the String "2" is ignored. done runs
        // in every case, right after.
        values.forEach { (type, value) -> (value as? Number)?.let { chosen[type] = it.toLong() } }
        done()
    }

    companion object {
        /**
         * Java code reaches the companion getter as instance(); getInstance returns the same
         * object.
         */
        @get:JvmName("instance")
        val instance by lazy { TypeDataProduction() }

        fun getInstance() = instance
    }
}
