/*
 * Form screen for writing a treatment story and posting it to the server. Text watchers on four
 * required fields record which ones meet their minimum trimmed length in completeFieldList. The
 * watchers, the title watcher and the disability picker each call checkButtonEnable, which
 * recomputes whether submit is allowed. submitStory builds form parameters, sends them through
 * ApiService, and on a reply carrying storyId posts a TreatmentStoryEvent and closes the screen.
 * The back arrow and the back key both go through showBackDialog, which asks before discarding any
 * entered input.
 */
package com.ralrofen.module_center.treatment

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.StdTreatmentSortManager
import com.ralrofen.common.dialog.BottomSingleChooseDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.TreatmentStoryEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.widget.DownArrowItem
import com.ralrofen.common.widget.SolveEditTextScrollClash
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.module_center.R

class AddTreatmentStoryActivity : BaseActivity() {
    private val livingWith by bind<DownArrowItem>(R.id.livingWIth)
    private val etTitle by bind<EditText>(R.id.etTitleStory)
    private val etMyCondition by bind<EditText>(R.id.etMyCondition)
    private val etDrugsDosages by bind<EditText>(R.id.etDrugsDosages)
    private val etEfficacy by bind<EditText>(R.id.etEfficacy)
    private val etSideEffect by bind<EditText>(R.id.etSideEffect)
    private val etOtherTreatment by bind<EditText>(R.id.etOtherTreatment)
    private val etAdvice by bind<EditText>(R.id.etAdvice)
    private val btSubmit by bind<Button>(R.id.btSubmit)
    private val tvAnonymously by bind<TextView>(R.id.tvAnonymously)
    private val svRoot by bind<ScrollView>(R.id.sv_root)

    /**
     * Holds the ids of the four watched fields (condition, drugs, efficacy, side effect) whose
     * text currently meets its minimum. Because it is a set, repeated edits never count a field
     * twice, so checkButtonEnable can compare the size to 4.
     */
    var completeFieldList = mutableSetOf<Int>()
    override fun getLayoutId(): Int {
        return R.layout.activity_add_treatment_story
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back)
            .click { showBackDialog() }
        toolbar.center(
            string(R.string.label_treatment_stories),
            com.ralrofen.common.R.color.text_theme
        ).click {
            //toolbar点击事件
            svRoot.scrollTo(0, 0)
        }
        initEditText()
        btSubmit.click {
            Flog.d("clickbtn")
            submitStory()
        }
        tvAnonymously.click {
            tvAnonymously.isSelected = !tvAnonymously.isSelected
        }

        livingWith.click {
            showLivingDialog()
        }
    }

    /**
     * Super is not called here, so the back key never closes the screen directly; closing goes
     * through showBackDialog.
     */
    override fun onBackPressed() {
        showBackDialog()
    }

    private fun initEditText() {
        etMyCondition.wrapperContent(this, {
            minCount = 200
            maxCount = 4000
        })

        etDrugsDosages.wrapperContent(this, {
            minCount = 20
            maxCount = 2000
        })
        // These minimums decide completeness for the submit button: 200 characters for condition,
        // 20 for drugs and dosages, and 1 for efficacy and side effect.
        addEditListener(etMyCondition, 200)
        addEditListener(etDrugsDosages, 20)
        addEditListener(etEfficacy, 1)
        addEditListener(etSideEffect, 1)
        // The title is not tracked in completeFieldList; this watcher only re-runs the check,
        // which reads the title text itself.
        etTitle.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                checkButtonEnable()
            }

            override fun afterTextChanged(s: Editable) {
            }

        })
    }


    private fun addEditListener(input: EditText, minCount: Int) {
        input.doAfterTextChanged {
            // a field counts as complete once its trimmed text reaches minCount
            if (it.toString().trim().length >= minCount) {
                completeFieldList.add(input.id)
            } else {
                completeFieldList.remove(input.id)
            }
            checkButtonEnable()
        }
        input.setOnTouchListener(SolveEditTextScrollClash(input))
    }

    fun checkButtonEnable() {
        // All three conditions must hold. For example, if all four fields are complete and the
        // title is filled in but no disability is chosen yet, the button stays disabled.
        btSubmit.isEnabled =
            completeFieldList.size == 4 && disabilityValue.isNotEmpty() && etTitle.text.trim().isNotEmpty()
    }

    private fun submitStory() {
        // Required keys are always sent. Optional treatments and advice are left out entirely when
        // blank, and anonymous is sent as "1" only when selected.
        val param = HashMap<String, String>()
        param["story[title]"] = etTitle.text.trim().toString()
        param["story[disability]"] = disabilityValue
        param["story[details]"] = etMyCondition.text.trim().toString()
        param["story[dosages]"] = etDrugsDosages.text.trim().toString()
        param["story[efficacy]"] = etEfficacy.text.trim().toString()
        param["story[sideEffects]"] = etSideEffect.text.trim().toString()
        if (etOtherTreatment.text.trim().isNotEmpty()) {
            param["story[otherTreatments]"] =
                etOtherTreatment.text.trim().toString()
        }
        if (etAdvice.text.trim().isNotEmpty()) {
            param["story[advice]"] = etAdvice.text.trim().toString()
        }
        if (tvAnonymously.isSelected) {
            param["story[anonymous]"] = "1"
        }
        ApiService.api.addTreatmentStory(param)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                AnalysisHelper.logEvent("AppCenter_Treatment_Add_Item_Success")
                if (it.containsKey("storyId")) {
                    val storyId = it["storyId"] as String
                    EventBusHelper.post(TreatmentStoryEvent(storyId, isAddComment = true))
                    finish()
                }
            }, onError = {
                Flog.e(it.message)
                ToastUtils.textToast(it.message)
            }))
    }


    /**
     * -1 means nothing is chosen yet. The dialog receives it as the current selection.
     */
    private var selectedLivingIndex = -1
    /**
     * This stays empty until a disability is picked. Both checkButtonEnable and showBackDialog
     * test it for emptiness.
     */
    private var disabilityValue = ""
    private fun showLivingDialog() {
        val list = StdTreatmentSortManager.getInstance().getStdDisabilitySortSortList()
        // The first entry is dropped from the shown labels, so dialog index i maps to list[i + 1].
        // For example, picking the first row selects list[1].
        val sortList = list.map { fs ->
            fs.key
        }.toMutableList().apply {
            removeAt(0)
        }
        BottomSingleChooseDialog(this, sortList, selectedLivingIndex, "LIVING WITH") {
            selectedLivingIndex = it
            val fs = list[it + 1]
            disabilityValue = fs.value
            livingWith.setArrowTitle(fs.key)
            checkButtonEnable()
        }.show()
    }


    /**
     * Any typed text in any field, or a chosen disability, triggers the confirmation. With no
     * input at all the screen closes immediately.
     */
    private fun showBackDialog() {
        (completeFieldList.size > 0 || disabilityValue.isNotEmpty() || etTitle.text.trim().isNotEmpty() || hasContent(etMyCondition)
                || hasContent(etDrugsDosages)
                || hasContent(etEfficacy)
                || hasContent(etSideEffect)
                || hasContent(etOtherTreatment)
                || hasContent(etAdvice)).let {
            if (it) {
                // Only the DISCARD action finishes the activity. The CANCEL action does nothing,
                // so the user stays on the form.
                CustomAlertDialog(
                    this,
                    content = "DISCARD YOUR POST?",
                    leftText = "CANCEL",
                    rightText = "DISCARD",
                    leftAction = {

                    },
                    rightAction = {
                        finish()
                    }).show()
            } else {
                finish()
            }
        }

    }


    private fun hasContent(countText: EditText) = countText.text.trim().isNotEmpty()
}
