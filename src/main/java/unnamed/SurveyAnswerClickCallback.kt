package unnamed

import com.ralrofen.common.data.entity.SourceEntity

/**
 * Answers picked in the survey: a choice (checked or not) or the text of the "other" answer.
 */
interface SurveyAnswerClickCallback {
    fun resultAnswer(selectAnswer: SourceEntity, checked: Boolean)
    fun resultAnswerOther(content: String) {}
}
