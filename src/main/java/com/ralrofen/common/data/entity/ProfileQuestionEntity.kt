package com.ralrofen.common.data.entity

import java.io.Serializable
import java.util.ArrayList

/**
 * @Description 对应界面的数据实体

 */
class ProfileQuestionEntity(

        /**
         * "answeredCount": 我的回答和用户回答相同的个数
         */
        var answeredCount: Int = 0,

        /**
         * question提问
         */
        var question: String = "",

        /**
         * question提问ID
         */
        var questionId: String = "",

        /**
         * my Account 我的回答  选择的答案ID
         */
        var sameAnswer: String = "",

        /**
         * Profile User 用户的回答
         */
        var profAnswerId: String = "",

        /**
         * 用户是否回答了问题的主键,有回答就是代表有值(answerId),否则就是""
         */
        var userAnswerId: String? = "",

        /**
         * 用户的回答选项集合
         */
        var answers: MutableList<AnswerEntity> = ArrayList()
) : Serializable
