/*
 * Open base class carrying the Gson-mapped status, which defaults to 0.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

open class PopupStatusEntity {
    //根据网络接口逻辑 0为显示，1为关闭提醒
    @SerializedName("status")
    var status = 0
}
