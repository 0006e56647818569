/*
 * Holds one app-center entry with its display text, icon flags, average score, review count and
 * loaded reviews.
 */
package com.ralrofen.common.data.entity

data class AppCenterEntity(
    var title: String = "",
    var content: String = "",
    var closePage: Boolean = true,
    var id: Int = 0,
    var needGoldIcon: Boolean = false,
    var icon: Int = 0,
    var isNewTip: Boolean = false,
    var avgScore: Double = 0.0,
    var reviewCnt: Int = 0,
    var reviewList: MutableList<AppCenterReviewEntity> = mutableListOf(),
    var score: Int = 0
) {
    /**
     * Only id is compared, so two entries with id 5 but different titles are equal; hashCode
     * returns id to keep sets and maps consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as AppCenterEntity
        return id == other.id
    }

    override fun hashCode(): Int {
        return id
    }
}
