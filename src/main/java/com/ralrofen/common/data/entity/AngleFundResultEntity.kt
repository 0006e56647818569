/*
 * Models one fund entry as defaulted text fields plus an integer status and a url map.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * Every parameter has a default, so constructing with no arguments yields empty strings, zero
 * status and an empty map.
 */
data class AngleFundResultEntity(
    var category: String = "",
    var company_name: String = "",
    var competitive_advantage: String = "",
    var description: String = "",
    var fund_id: String = "",
    var idea_selection_reason: String = "",
    var product_usage: String = "",
    var progress_status: String = "",
    var revenue_status: String = "",
    var revenue_strategy: String = "",
    var simple_words: String = "",
    var status: Int = 0,
    var top_reason: String = "",
    var work_duration_fulltime: String = "",
    var url: MutableMap<String, String> = mutableMapOf()
) : Serializable
