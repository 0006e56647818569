/*
 * Holds a list of question items plus count and status maps keyed by strings.
 */
package com.ralrofen.common.data.entity

data class StdQuestionData(
    val answersCnt: Map<String, String>,
    val count: String,
    val list: List<StdQuestionItemEntity>? = arrayListOf(),
    val questionVotedCnt: Map<String, String>,
    val votedStatus: Map<String, String>
)
