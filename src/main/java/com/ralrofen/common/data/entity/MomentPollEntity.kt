package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Describes one poll option; Gson maps each JSON key named in SerializedName onto a property.
 */
class MomentPollEntity(
    @SerializedName("descr")
    var descr:String="",
    @SerializedName("option_id")
    var optionId:String="",
    @SerializedName("iVoted")
    var isVoted:Int=0,
    @SerializedName("timeline_id")
    var timelineId:String="",
    @SerializedName("voteCount")
    var voteCount:Int=0,
    @SerializedName("voteRate")
    var voteRate:String=""
):Serializable
