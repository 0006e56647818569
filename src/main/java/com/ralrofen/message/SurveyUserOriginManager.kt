/*
 * Holds the survey question list and a "joined the survey" flag, both kept in SharedPreferences,
 * behind one lazily created instance. init fills the list from cached JSON, or from the server
 * when nothing is cached, and then asks the server about the joined flag. A successful
 * getSurveyQuestions call replaces the list and rewrites the cache. Lookups by question id and the
 * "other" answer check use whatever list is loaded at that moment.
 */
package com.ralrofen.message

import com.ralrofen.common.data.entity.SourceEntity
import com.ralrofen.common.data.entity.SurveyUserOriginEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.json.JsonUtil

class SurveyUserOriginManager private constructor() {

    companion object {
        @get:JvmName("instance")
        val instance: SurveyUserOriginManager by lazy { SurveyUserOriginManager() }
        fun getInstance() = instance
    }

    var surveyUserOriginList: MutableList<SurveyUserOriginEntity> = arrayListOf()

    /**
     * Returns the first entry whose questionId matches, or null when there is no match or the list
     * has not been loaded yet.
     */
    fun getSurveyUserOrigin(questionId: String): SurveyUserOriginEntity? {
        return surveyUserOriginList.firstOrNull { it.questionId == questionId }
    }

    var currentUserJoinedSurvey: Boolean = false
        get() {
            return SharedPreferenceUtil.get("SURVEY_USER_JOIN(user_id)", false)
        }
        set(value) {
            SharedPreferenceUtil.put("SURVEY_USER_JOIN(user_id)", value)
            field = value
        }

    /**
     * The cache is read first so that lookups have data before either network call returns.
     */
    fun init() {
        readFromCache()
        getSurveyJoined()
    }

    /**
     * On success the list is replaced and the cache is rewritten. onComplete is passed through to
     * the subscriber's completion callback.
     */
    fun getSurveyQuestions(onComplete: (() -> Unit)? = {}) {
        ApiService.api.getSurveyQuestions()
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(onSuccess = { it ->
                    // Propagate the question's multi-select flag to each of its answers
                    it.forEach { surveyQuestionEntity ->
                        surveyQuestionEntity.answers.forEach {
                            it.isMultiSelect = surveyQuestionEntity.isMultiSelect
                        }
                    }
                    surveyUserOriginList = it
                    SharedPreferenceUtil.put("SURVEY_USER_ORIGIN_QUESTION_CACHE(user_id)", JsonUtil.toJson(it))
                }, onError = { it ->
                    ToastUtils.textToast(it.message)
                }, onComplete = {
                    onComplete?.invoke()
                }))
    }

    private fun getSurveyJoined() {
        // Once a true value has been stored, the server is not asked again.
        if (currentUserJoinedSurvey) return
        ApiService.api.getSurveyJoined()
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(onSuccess = {
                    currentUserJoinedSurvey = it.result
                }, onError = { it ->
                    if (AppUtil.isDebug()) {
                        ToastUtils.textToast(it.message)
                    }
                }))
    }

    private fun readFromCache() {
        val data = SharedPreferenceUtil.get("SURVEY_USER_ORIGIN_QUESTION_CACHE(user_id)", "")
        // With no cached JSON, the questions are fetched from the server instead. If the cached
        // JSON fails to parse, the list keeps its current contents.
        if (data.isNullOrEmpty()) {
            getSurveyQuestions()
        } else {
            try {
                surveyUserOriginList = JsonUtil.fromJson(data, Array<SurveyUserOriginEntity>::class.java).toMutableList()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }


    /**
     * 是否是其他选项
     */
    fun otherSurveyItems(selectAnswer: SourceEntity): Boolean {
        // The match ignores case, so "Other" and "OTHER" count, but "Others" does not.
        return selectAnswer.answerChoice.lowercase().let { it == "other" }
    }

}
