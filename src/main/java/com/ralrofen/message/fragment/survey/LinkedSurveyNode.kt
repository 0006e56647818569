/*
 * Holds a survey entry with nullable links to the entries before and after it.
 */
package com.ralrofen.message.fragment.survey

import com.ralrofen.common.data.entity.SurveyUserOriginEntity

class LinkedSurveyNode(var node: SurveyUserOriginEntity?) {
    var prev: SurveyUserOriginEntity? = null
    var next: SurveyUserOriginEntity? = null
}
