/*
 * Holds one JSON page of first-date ideas; count is taken as sent and is not tied to results.size.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

open class FirstDateIdeaListEntity {
    @SerializedName("count")
    var count = 0

    @SerializedName("results")
    var results: MutableList<FirstDateIdeaEntity> = mutableListOf()

    @SerializedName("ageRangeDate")
    var ageRangeDate: MutableList<FirstDateAgeRangeEntity> = mutableListOf()
}
