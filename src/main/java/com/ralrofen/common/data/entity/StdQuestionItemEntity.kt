/*
 * Holds one question record that Gson parses from upper-case JSON keys, plus a local expand flag.
 * The counts, status, vote and like fields are vars, so a held item can be updated in place after
 * parsing.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class StdQuestionItemEntity(
    @SerializedName("ANSWER_CNT") var answerCnt: String,
    @SerializedName("APPROVED_BY") val approvedBy: String,
    @SerializedName("APPROVED_DATE") val approvedDate: String,
    @SerializedName("AUTHOR_ID") val authorId: String,
    @SerializedName("AUTHOR_NAME") val authorName: String,
    @SerializedName("CUSTOM_PATH") val customPath: String,
    @SerializedName("MY_ROWNUM") val myRownum: String,
    @SerializedName("POSTED_DATE") val postedDate: String,
    @SerializedName("QUESTION_DESC") val questionDesc: String,
    @SerializedName("QUESTION_ID") val questionId: String,
    @SerializedName("QUESTION_TITLE") val questionTitle: String,
    @SerializedName("QUESTION_VOTED_CNT") var questionVotedCnt: String,
    @SerializedName("STATUS") var status: String,
    @SerializedName("STD_NAME") val stdName: String,
    @SerializedName("STD_TYPE") val stdType: String,
    @SerializedName("TYPE_ID") val typeId: String,
    @SerializedName("VOTED_STATUS") var votedStatus: String,
    @SerializedName("VOTE_CNT") var voteCnt: String,
    @SerializedName("LIKED") var liked: String,
    @Expose(serialize = false, deserialize = false)var expand:Boolean = false
)
