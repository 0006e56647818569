package com.ralrofen.common.net

/**
 * Answer form keys that tie the text to a question id and a comment id.
 */
object SpecificQuestionKeys {
    const val QUESTION_ID = "answer[questionId]"
    const val TEXT = "answer[text]"
    const val COMMENT_ID = "answer[commentId]"
}
