/*
 * Gson-mapped Agora signal message carrying a call status.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

/**
 * Gson reads to_uid or to, and x_info or xInfo, but writes to_uid and x_info.
 */
data class SendAgoraSignalMessageEntity(
    var type: String = "",
    @SerializedName("call_status")
    var callStatus: Int = 0,
    @SerializedName(value = "to_uid", alternate = ["to"])
    var to: String = "",
    @SerializedName(value = "x_info", alternate = ["xInfo"])
    var x_info: String = "",
)
