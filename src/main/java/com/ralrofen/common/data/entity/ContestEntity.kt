/*
 * Serializable Gson model of one contest: annotated fields map snake_case JSON keys, and the
 * others match their property names.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ContestEntity : Serializable {
    var bonus: Int = 0
    var contestId: String = ""
    var roundNum: Int = 0
    @SerializedName("start_time")
    var startTime: String = ""
    @SerializedName("end_time")
    var endTime: String = ""
    var id: String = ""
    @SerializedName("is_pop_up")
    var isPopup: String = ""
    var note: String = ""
    @SerializedName("take_part_in")
    var takePartIn: String = ""
    var title: String = ""
    var type: String = ""
    var voteDown: Int = 0
    var voteUp: Int = 0
}
