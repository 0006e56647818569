/*
 * Runs a branching questionnaire, where each chosen answer can name the next question through
 * toQuestionId, and records the choices in answerMap in the order the questions were visited. A
 * SurveyUserFragment shows one question at a time and reports selections and "other" text through
 * the callback built by surveyAnswerClickCallback. That callback updates answerMap,
 * currentQuestionId and the "other" flag, then relabels the button. Next and back move along the
 * map's key order with changePage, goInitNext opens a new question, and postAnswer submits the
 * answers up to the current question. initView makes sure the questions are in
 * SurveyUserOriginManager before initFrag reads them.
 */
package com.ralrofen.message.activity

import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button
import android.widget.LinearLayout
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.PostAnswer
import com.ralrofen.common.data.entity.SourceEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.R
import com.ralrofen.message.SurveyUserOriginManager
import com.ralrofen.message.fragment.survey.SurveyUserFragment
import unnamed.SurveyAnswerClickCallback

class SurveyUserOriginActivity : BaseActivity() {

    private val btnNextOrComplete: Button by this.bind(R.id.btnNextOrComplete)
    private val btnAnswersClose: Button by this.bind(R.id.btnAnswersClose)
    private val llAnswerComplete: LinearLayout by this.bind(R.id.llAnswerComplete)
    private val llAnswers: LinearLayout by this.bind(R.id.llAnswers)
    /**
     * Assigned only in initFrag, and only when the user has not yet joined the survey.
     */
    private lateinit var page: SurveyUserFragment

    // Insertion order is the order in which the questions were visited
    var answerMap: MutableMap<String, MutableSet<SourceEntity>> = LinkedHashMap()
    /**
     * The question on screen. initFrag sets it to the first loaded question, and each selection
     * and page change updates it. It is not a key of answerMap until that question has an answer
     * or goInitNext registers it.
     */
    var currentQuestionId: String = ""
    /**
     * Text typed for an "other" option. changePage clears it, so it only ever belongs to the
     * question on screen.
     */
    var answerOtherContent = ""
    /**
     * True when the last recorded question holds an item the manager treats as "other". It makes
     * Next submit at once.
     */
    var isAnswerOtherItemSelected = false

    override fun getLayoutId(): Int = R.layout.activity_survey_user_origin

    override fun initView() {
        toolbar.left(CommonR.drawable.icon_back).click {
            actionBack()
        }
        toolbar.center("MINI QUESTIONNAIRE")

        // When nothing is cached, the questions are fetched first, and the fragment is built only
        // in the fetch callback.
        if (SurveyUserOriginManager.getInstance().surveyUserOriginList.isEmpty()) {
            showLoading()
            SurveyUserOriginManager.getInstance().getSurveyQuestions {
                // ui execute
                dismissLoading()
                initFrag()
            }
        } else {
            initFrag()
        }

        btnNextOrComplete.click {
            actionNext()
        }
        btnAnswersClose.click {
            finish()
        }
    }

    private fun initFrag() {
        // A user who already joined sees only the completion panel, and no fragment is created.
        if (SurveyUserOriginManager.getInstance().currentUserJoinedSurvey) {
            //Already answered
            llAnswers.visible(false)
            llAnswerComplete.visible()
        } else {
            // An id that is already set is kept, so a repeat call does not reset the position.
            if (SurveyUserOriginManager.getInstance().surveyUserOriginList.isNotEmpty() &&
                currentQuestionId.isEmpty()
            ) {
                currentQuestionId =
                    SurveyUserOriginManager.getInstance().surveyUserOriginList[0].questionId
            }
            // This first page gets no questionId argument, unlike the pages that changePage
            // creates.
            page = SurveyUserFragment()
            page.setSurveyClickCallback(surveyAnswerClickCallback())
            supportFragmentManager.beginTransaction().add(R.id.container, page).commit()
        }
    }

    private fun surveyAnswerClickCallback(): SurveyAnswerClickCallback {
        return object : SurveyAnswerClickCallback {
            override fun resultAnswer(
                selectAnswer: SourceEntity,
                checked: Boolean
            ) {
                //Next need to delete old data
                if (answerMap.keys.contains(selectAnswer.toQuestionId)) {
                    answerMap.remove(selectAnswer.toQuestionId)
                }
                currentQuestionId = selectAnswer.questionId
                var questionList = answerMap[selectAnswer.questionId]
                // A multi-select question ("1") toggles items in its existing set, so a second tap
                // on an item removes it. Any other case replaces the set, and removeOldAnswer
                // first prunes the later questions, whose branch may now change.
                if (questionList != null && selectAnswer.isMultiSelect == "1") {
                    if (questionList.contains(selectAnswer)) {
                        questionList.remove(selectAnswer)
                    } else {
                        questionList.add(selectAnswer)
                    }
                } else {
                    questionList = mutableSetOf()
                    removeOldAnswer()
                    questionList.add(selectAnswer)
                }
                answerMap[selectAnswer.questionId] = questionList
                //check page state
                val map = answerMap.entries.lastOrNull()
                if (!map?.value.isNullOrEmpty()) {
                    for (answer in map?.value!!) {
                        if (SurveyUserOriginManager.getInstance().otherSurveyItems(answer)) {
                            isAnswerOtherItemSelected = true
                            break
                        } else {
                            isAnswerOtherItemSelected = false
                        }
                    }
                }

                changeButtonText(selectAnswer)

            }

            override fun resultAnswerOther(otherContent: String) {
                answerOtherContent = otherContent
            }

        }
    }

    /**
     * Prunes by the position of currentQuestionId. Index 0 clears the whole map, and the caller
     * then puts the new answer back. Index 1 keeps the first two keys, so with [A,B,C] and current
     * B, C is removed. Any later index, or an unknown id, changes nothing.
     */
    private fun removeOldAnswer() {
        var keys = answerMap.keys.toList()
        val findId = keys.indexOf(currentQuestionId)
        if (findId < 0 || findId > keys.size - 1) {
            return
        }
        when (findId) {
            // start
            0 -> {
                answerMap.clear()
            }
            // center
            1 -> {
                if (keys.size <= 2) {
                    return
                }
                val drop = answerMap.keys.drop(2)
                for (key in drop) {
                    answerMap.remove(key)
                }
            }
            else -> {
                return
            }
        }
    }

    /**
     * While fewer than three questions are recorded and the answer leads onward, the label follows
     * the "other" flag. An answer with no toQuestionId, or a map of three or more questions, shows
     * Complete. For example, with {A,B} and an answer on B that points to C, the label is Next
     * unless "other" is selected.
     */
    private fun changeButtonText(selectAnswer: SourceEntity) {
        if (answerMap.size < 3 && !selectAnswer.toQuestionId.isNullOrEmpty()) {
            // only the first non-empty answer set decides the text
            for (answer in answerMap.entries.toList()) {
                for (answerItem in answer.value) {
                    // This checks the current "other" selection state. The loop only finds the
                    // first non-empty set and then returns.
                    if (isAnswerOtherItemSelected) {
                        btnNextOrComplete.text = string(CommonR.string.label_complete)
                    } else {
                        btnNextOrComplete.text = string(CommonR.string.label_next)
                    }
                    return
                }
            }
        } else {
            btnNextOrComplete.text = string(CommonR.string.label_complete)
        }
    }

    /**
     * Back moves one key earlier in visit order. From the first question it leaves the activity,
     * first asking for confirmation if typed "other" text would be lost. If the current question
     * is not recorded, it does nothing.
     */
    private fun actionBack() {
        if (answerMap.isEmpty()) {
            finish()
        } else {
            val keys = answerMap.keys
            if (!keys.contains(currentQuestionId)) {
                return
            }
            val questionIdList = keys.toList()
            // For example, with keys [A,B,C] and current C, the index is 1, so B is shown with the
            // backward animation. With current A the index is -1, which falls to the else branch.
            val indexOf = questionIdList.indexOf(currentQuestionId) - 1
            when (indexOf) {
                //back 1 page
                in 0..(questionIdList.size - 1) -> {
                    val s = questionIdList[indexOf]
                    changePage(s, false)
                }
                else -> {
                    if (isAnswerOtherItemSelected && answerOtherContent.isNotEmpty()) {
                        backNoticeDlg.show()
                    } else {
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Nothing happens until the last recorded question has at least one answer.
     */
    private fun actionNext() {
        val map = answerMap.entries.lastOrNull()
        if (map?.value.isNullOrEmpty()) return
        // multi-select other submit
        if (isAnswerOtherItemSelected) {
            postAnswer()
        } else {
            // If the current question is not the last key, the next recorded question is shown
            // again; with [A,B,C] and current A, that is B. On the last key, or when the current
            // question is not recorded, goInitNext follows the branch.
            if (answerMap.keys.contains(currentQuestionId)) {
                val questionIdList = answerMap.keys.toList()
                val indexOf = questionIdList.indexOf(currentQuestionId)
                when (indexOf) {
                    in 0..(questionIdList.size - 2) -> {
                        val s = questionIdList[indexOf + 1]
                        changePage(s)
                    }
                    else -> goInitNext()
                }
            } else {
                goInitNext()
            }
        }
    }

    /**
     * The next question is the toQuestionId of the first answer in the last recorded set, in
     * insertion order, that has one. It is registered with an empty set, keeping any set it
     * already has, so it becomes the last key and back can reach it. If no answer points onward,
     * the questionnaire ends and postAnswer submits.
     */
    private fun goInitNext() {
        var nextQuestionId = ""
        val map = answerMap.entries.lastOrNull()
        map?.let {
            //get next question id
            for (answer in map.value) {
                if (!answer.toQuestionId.isNullOrEmpty()) {
                    nextQuestionId = answer.toQuestionId!!
                    break
                }
            }
            if (nextQuestionId.isNotEmpty()) {
                //add new data
                val questionList = answerMap[nextQuestionId] ?: mutableSetOf()
                answerMap[nextQuestionId] = questionList
                changePage(nextQuestionId)
            } else {
                postAnswer()
            }
        } ?: println("answerMap is empty.")
    }

    /**
     * Returns without a message when there is nothing to send. When "other" is selected, its text
     * must not be empty.
     */
    private fun postAnswer() {
        val postAnswer = getPostAnswer()
        if (postAnswer.isEmpty()) return
        //check some answer is null
        if (isAnswerOtherItemSelected && answerOtherContent.isEmpty()) {
            ToastUtils.textToast(string(R.string.please_fill_in_your_answer))
            return
        }
        // The answers are sent as a JSON body with a loading indicator, and the results are
        // handled on the main thread. On success, clearing the map and setting the manager flag
        // means a later visit shows only the completion panel.
        ApiService.api.submitSurveyAnswer(
            JsonUtil.toJson(
                postAnswer
            )
        )
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<BooleanEntity>(onSuccess = {
                // ui execute
                //show complete
                llAnswers.visible(false)
                llAnswerComplete.visible()
                answerMap.clear()
                SurveyUserOriginManager.getInstance().currentUserJoinedSurvey = true
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
            }))
    }

    /**
     * Collects only the answers up to the current question. Index 0 sends just that question,
     * index 1 sends the first two entries, and any later index sends every entry. For example,
     * with [A,B,C] and current B, A and B are sent and C is left out. The list is empty when the
     * current question is not recorded.
     */
    private fun getPostAnswer(): List<PostAnswer> {
        val postAnswerList = mutableListOf<PostAnswer>()
        if (!answerMap.keys.contains(currentQuestionId)) {
            return postAnswerList
        }

        var keys = answerMap.keys.toList()
        val findId = keys.indexOf(currentQuestionId)
        if (findId < 0 || findId > keys.size - 1) {
            return postAnswerList
        }

        when (findId) {
            // start
            0 -> {
                val items = answerMap[currentQuestionId]
                items?.let { postAnswerList(it, postAnswerList) }
            }
            // center
            1 -> {
                val take = answerMap.entries.take(2)
                for (answer in take) {
                    postAnswerList(answer.value, postAnswerList)
                }
            }
            // end
            else -> {
                val values = answerMap.entries.toList()
                for (answer in values) {
                    postAnswerList(answer.value, postAnswerList)
                }
            }
        }

        return postAnswerList
    }

    private fun postAnswerList(
        items: MutableSet<SourceEntity>,
        postAnswerList: MutableList<PostAnswer>
    ) {
        for (value in items) {
            addPostAnswer(postAnswerList, value)
        }
    }

    /**
     * Each selected answer becomes one PostAnswer. An "other" item carries the typed text, and
     * every other item carries an empty string.
     */
    private fun addPostAnswer(
        postAnswerList: MutableList<PostAnswer>,
        sourceEntity: SourceEntity
    ) {
        //multi-select other
        if (SurveyUserOriginManager.getInstance().otherSurveyItems(sourceEntity)) {
            postAnswerList.add(
                PostAnswer(
                    sourceEntity.answerId,
                    sourceEntity.questionId,
                    answerOtherContent
                )
            )
            return
        }

        postAnswerList.add(
            PostAnswer(
                sourceEntity.answerId,
                sourceEntity.questionId,
                ""
            )
        )

    }

    /**
     * Built on first use. Cancel only closes the dialog, while Discard closes it and finishes the
     * activity.
     */
    private val backNoticeDlg: CustomAlertDialog by lazy {
        CustomAlertDialog(
            this, content = string(CommonR.string.label_discard_your_post_other_answers),
            leftText = "CANCEL", rightText = "DISCARD",
            leftAction = {
                backNoticeDlg.dismiss()
            }, rightAction = {
                backNoticeDlg.dismiss()
                finish()
            })
    }

    /**
     * jumpIn true uses the forward slide-left animations, and false uses the slide-right ones. The
     * shown fragment is replaced by a new one that gets the question id under "questionId" and a
     * fresh callback.
     */
    private fun changePage(questionId: String, jumpIn: Boolean = true) {
        //这里是out动画和in动画的id
        val out: Int = if (jumpIn) {
            CommonR.anim.push_left_out
        } else {
            CommonR.anim.push_right_out
        }
        val `in`: Int = if (jumpIn) {
            CommonR.anim.push_left_in
        } else {
            CommonR.anim.push_right_in
        }

        val fragment = SurveyUserFragment()
        val bundle = Bundle()
        bundle.putString("questionId", questionId)
        fragment.arguments = bundle
        fragment.setSurveyClickCallback(surveyAnswerClickCallback())
        supportFragmentManager.beginTransaction().setCustomAnimations(`in`, out)
            .replace(R.id.container, fragment)
            .commit()
        // The "other" state is reset for the new page. The button shows Complete if that
        // question's stored answers include an "other" item, and Next otherwise, including when no
        // answers are stored.
        currentQuestionId = questionId
        answerOtherContent = ""
        isAnswerOtherItemSelected = false

        val answerSet = answerMap[questionId]
        if (answerSet != null) {
            for (answer in answerSet) {
                if (SurveyUserOriginManager.getInstance().otherSurveyItems(answer)) {
                    btnNextOrComplete.text = string(CommonR.string.label_complete)
                    return
                }
                btnNextOrComplete.text = string(CommonR.string.label_next)
            }
        } else {
            btnNextOrComplete.text = string(CommonR.string.label_next)
        }

    }


    /**
     * The back key goes to actionBack and is not passed to super. Every other key gets the default
     * handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var ret = false
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            actionBack()
        } else {
            ret = super.onKeyDown(keyCode, event)
        }
        return ret
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        actionBack()
    }


}
