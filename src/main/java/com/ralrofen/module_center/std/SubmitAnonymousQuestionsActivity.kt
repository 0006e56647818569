/*
 * Lets the user write a question, pick a category and send it through stdAddQuestion. initView
 * wires the clicks and input hooks, then getStdType loads the categories into stdTypeData and
 * selects the first one; showStdType lets the user change currentStdType later. The send button is
 * enabled by bindActionStatus, which runs from the question field's wrapper callback.
 * askAnonymously sends the texts, the two toggle flags and the category id; on success it posts an
 * event, may open the details screen and finishes. Both the back arrow and the back key go through
 * showBackDialog.
 */
package com.ralrofen.module_center.std

import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.NestedScrollView

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.IntEntity
import com.ralrofen.common.data.entity.StdAddQuestion
import com.ralrofen.common.data.entity.StdTypeEntity
import com.ralrofen.common.dialog.BottomSingleChooseDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.fixScrollClash
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.widget.DownArrowItem
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.defaultStr
import com.ralrofen.libs.extend.displayUnderlineWithClickableText
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R

import java.util.ArrayList

class SubmitAnonymousQuestionsActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_submit_anonymous_questions

    private val ivFinish: ImageView by bind(R.id.ivFinish)
    private val saveBtn: Button by bind(R.id.saveBtn)
    private val additionalDetailsInput: EditText by bind(R.id.additionalDetailsInput)
    private val questionInput: EditText by bind(R.id.questionInput)
    private val selectCategory: DownArrowItem by bind(R.id.currentPassword)
    private val notifyTip: ImageView by bind(R.id.notifyTip)
    private val tvNotifyTip: TextView by bind(R.id.tv_notifyTip)
    private val aiReply: ImageView by bind(R.id.ai_reply)
    private val tvAiReply: TextView by bind(R.id.tv_ai_reply)
    private val questionInputLimit: TextView by bind(R.id.questionInputLimit)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val askedDescribeTip: TextView by bind(R.id.askedDescribeTip)
    private val tvTopTitle: TextView by bind(R.id.tvTitle)
    private val nsvRoot: NestedScrollView by bind(R.id.nsv_root)

    /**
     * Replaced by the server list in getStdType; until that succeeds it is empty, so the chooser
     * would show no entries.
     */
    private var stdTypeData: MutableList<StdTypeEntity> = ArrayList()
    /**
     * Null before the categories load, or when the chooser returns an index that getOrNull cannot
     * find.
     */
    private var currentStdType: StdTypeEntity? = null

    override fun initView() {
        // Stays in the loading state until the completion callback of getStdType calls
        // showContentView.
        dataLoading.showLoading()
        ivFinish.click {
            showBackDialog()
        }
        saveBtn.click {
            askAnonymously()
        }
        // Starts disabled; only bindActionStatus enables it, once the question is long enough.
        saveBtn.isEnabled = false

        // The second lambda runs bindActionStatus on each change and returns true.
        questionInput.wrapperContent(this, {
            maxCount = 2000
            minCount = 50
            alwaysShow = true
            ignoreConstraints = true
        }, {
            bindActionStatus()
            true
        })
        questionInput.fixScrollClash()
        additionalDetailsInput.fixScrollClash()
        questionInput.keepOriginTextSize(14f)
        additionalDetailsInput.keepOriginTextSize(14f)
        // Both toggles start selected, so a user who never taps them sends "1" for both flags.
        notifyTip.isSelected = true
        aiReply.isSelected = true
        notifyTip.click { notifyTip.isSelected = !notifyTip.isSelected }
        // The label delegates to the icon's performClick, so the toggle logic lives in one
        // listener.
        tvNotifyTip.click { notifyTip.performClick() }
        aiReply.click { aiReply.isSelected = !aiReply.isSelected }
        tvAiReply.click { aiReply.performClick() }
        selectCategory.getLLContentView().click {
            showStdType()
        }
        questionInputLimit.gone()
        // Uses the untrimmed length: leaving the field with 10 characters gives the not_state
        // background, while 15 or more, or keeping focus, gives the stroke background.
        questionInput.setOnFocusChangeListener { _, hasFocus ->
            questionInput.setBackgroundResource(
                if (!hasFocus && questionInput.text.toString().length < 15) com.ralrofen.common.R.drawable.shape_edittext_not_state
                else com.ralrofen.common.R.drawable.shape_fps_input_stroke
            )
        }
        askedDescribeTip.displayUnderlineWithClickableText(
            string(R.string.label_frequently_asked_std_q_a_describe),
            string(com.ralrofen.common.R.string.label_customer_service)
        ) {
            "/setting/feedback".go()
        }
        tvTopTitle.click {
            nsvRoot.scrollTo(0, 0)
        }
        getStdType()
    }

    /**
     * Trimmed length decides the button, e.g. 14 characters keeps it disabled and 15 enables it.
     */
    private fun bindActionStatus() {
        val validLength = 15
        val edtLength = questionInput.text.trim().length
        if (edtLength == 0 || edtLength >= validLength) {
            questionInputLimit.gone()
        } else {
            questionInputLimit.gone()
        }
        saveBtn.isEnabled = edtLength >= validLength
    }

    private fun askAnonymously() {
        showLoading()
        // Arguments in order: trimmed question, trimmed details, notify flag, AI flag, then the
        // category id.
        ApiService.getApi().stdAddQuestion(
            questionInput.text.trim().toString(),
            additionalDetailsInput.text.trim().toString(),
            if (notifyTip.isSelected) "1" else "0",
            if (aiReply.isSelected) "1" else "0",
            currentStdType?.id.defaultStr()
        ).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this, { data: IntEntity ->
            AnalysisHelper.logEvent("AppCenter_AnonymousSTD_Add_Item_Success")
            // Lets other screens subscribed to the event bus react to the new question.
            EventBusHelper.post(StdAddQuestion())
            // Reads the toggle when the response arrives and opens the details screen with
            // data.ret as question_id.
            if (aiReply.isSelected) {
                "/tabAppCenter/std_details".go {
                    withString("question_id", data.ret.toString())
                }
            }
            // Runs after every successful response, whether or not the details screen was opened.
            finish()
        }, onComplete = {
            dismissLoading()
        }))
    }

    private fun getStdType() {
        ApiService.getApi().stdTypes().compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this, { data: List<StdTypeEntity> ->
            stdTypeData = data as MutableList<StdTypeEntity>
            // The type with id "0" is not offered as a category
            stdTypeData.removeAll { std -> std.id == "0" }
            // first() needs at least one type left after the id "0" filter.
            currentStdType = stdTypeData.first()
            selectCategory.setArrowTitle(currentStdType?.word.defaultStr())
        }, { error: ApiException ->
            ToastUtils.textToast(error.message)
            finish()
        }, {
            // Completion callback swaps the loading view for the form.
            dataLoading.showContentView()
        }))
    }

    private fun showStdType() {
        // Preselects the current type's index; indexOf returns -1 when currentStdType is null.
        BottomSingleChooseDialog(
            this, stdTypeData.map { it.word }.toMutableList(), stdTypeData.indexOf(currentStdType),
            string(R.string.label_select_category)
        ) {
            currentStdType = stdTypeData.getOrNull(it.toInt())
            selectCategory.setArrowTitle(currentStdType?.word.defaultStr())
        }.show()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        showBackDialog()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Passes both inputs so that touching outside them hides the keyboard; super still
        // dispatches the event normally.
        hideInputWhenTouchOtherView(
            ev,
            mutableListOf(additionalDetailsInput, questionInput)
        )
        return super.dispatchTouchEvent(ev)
    }

    private fun showBackDialog() {
        // Whitespace-only text counts as empty, so the screen closes without asking.
        if (questionInput.text.trim().isNotEmpty()) {
            CustomAlertDialog(
                this,
                content = "ARE YOU SURE YOU WANT TO DISCARD YOUR POST?",
                leftText = "CANCEL",
                rightText = "DISCARD",
                leftAction = {},
                rightAction = {
                    finish()
                }
            ).show()
        } else {
            finish()
        }
    }

}
