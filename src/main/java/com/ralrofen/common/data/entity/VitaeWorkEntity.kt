package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 工作经历
 */
data class VitaeWorkEntity (
    /**
     * 公司名字
     */
    @SerializedName("companyName")
    val companyName: String?,
    /**
     * 主键id
     */
    @SerializedName("id")
    val id: String?,
    /**
     * 是否高亮显示0否1是
     */
    @SerializedName("isHighlight")
    val isHighlight: Int,
    /**
     * 履历描述
     */
    @SerializedName("jobDescription")
    val jobDescription: String?,
    /**
     * 工作结束时间
     */
    @SerializedName("jobEndDate")
    val jobEndDate: String,
    /**
     * 职位名称
     */
    @SerializedName("jobName")
    val jobName: String?,
    /**
     * 工作开始时间
     */
    @SerializedName("jobStartDate")
    val jobStartDate: String,
    /**
     * 状态1是在校生0非
     */
    @SerializedName("status")
    val status: String,
    var isShowMore: Boolean =true,
) : Serializable
