/*
 * Edits or creates one career entry (job title, company, start and end month/year, description,
 * highlight flag) and submits it as a multipart form. Values enter from an optional
 * VitaeWorkEntity in the launching intent and leave through the save or update API call. The
 * currentStart/End Month/Year fields are the shared state: each wheel dialog builds its list from
 * the other three, so picking one date part narrows the choices offered for the others. Every edit
 * re-runs bindSaveBtnStatus, and backCall compares the form with what was loaded to decide between
 * closing at once and asking to discard.
 */
package com.ralrofen.module_center.mycareer

import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.ralrofen.common.data.entity.VitaeWorkEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.CustomSingleWheelBottomDialog
import com.ralrofen.common.event.FinishCareerEvent
import com.ralrofen.common.extend.setStartDrawable
import com.ralrofen.common.extend.showDialogFragment
import com.ralrofen.common.manager.UserManager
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
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R
import java.util.Calendar
import okhttp3.MultipartBody

class EditStoryActivity : BaseActivity() {
    /**
     * Null means a new entry is being created; backCall and saveVitaeWork branch on this.
     */
    private var vitaeWorkEntity: VitaeWorkEntity? = null
    private var showFinishPreviewPage = false
    /**
     * Date parts as strings: null until set, "" for a missing year, and "01" as the default month
     * when an entry is prefilled.
     */
    private var currentStartMonth: String? = null
    private var currentStartYear: String? = null
    private var currentEndMonth: String? = null
    private var currentEndYear: String? = null
    private var isHighLight = false

    private val jobTitle by bind<EditText>(R.id.et_job_title)
    private val companyName by bind<EditText>(R.id.et_company)
    private val startMonth by bind<DownArrowItem>(R.id.startMonth)
    private val startYear by bind<DownArrowItem>(R.id.startYear)
    private val endMonth by bind<DownArrowItem>(R.id.endMonth)
    private val endYear by bind<DownArrowItem>(R.id.endYear)

    private val etStoryContent by bind<EditText>(R.id.etStoryContent)
    private val saveBtn by bind<Button>(R.id.saveBtn)
    private val tvHighLight by bind<TextView>(R.id.tvHighLight)

    private val back by bind<ImageView>(R.id.ivBack)
    private val tvTitle by bind<TextView>(R.id.tvTitle)
    private val subTitle by bind<TextView>(R.id.sub_title)

    private val nsvRoot by bind<NestedScrollView>(R.id.ns_scroll)

    /**
     * Description as loaded, kept so backCall can tell whether the text was edited.
     */
    private var oldContent = ""
    /**
     * Must match the minCount given to the description wrapper in bindAction, since
     * bindSaveBtnStatus checks the same threshold on its own.
     */
    private var minLimit = 50

    override fun getLayoutId(): Int {
        return R.layout.activity_edit_story
    }

    override fun initView() {
        // Both extras are optional: without the entity the page starts empty, and the flag
        // defaults to false.
        vitaeWorkEntity = intent.getSerializableExtra("career_item_model") as? VitaeWorkEntity
        showFinishPreviewPage = intent.getBooleanExtra("key_should_finish_preview",false)

        etStoryContent.setOnTouchListener(SolveEditTextScrollClash(etStoryContent))

        bindAction()
        // Runs after bindAction, so the prefill ends with the save button turned off even if the
        // text listeners fired while the fields were set.
        bindDefaultView()

        // When the user font scale is enlarged, the subtitle view is shown in place of the main
        // title.
        if (UserManager.instance.userSetFontScale > 1.0f) {
            tvTitle.visible(false)
            subTitle.visible(true)
        }
        // Tapping either title scrolls the form back to the top.
        tvTitle.click { nsvRoot.scrollTo(0,0) }
        subTitle.click { nsvRoot.scrollTo(0,0) }
    }

    private fun bindDefaultView() {
        vitaeWorkEntity?.let { item ->
            val startArray = item.jobStartDate?.split("-")
            val endArray = item.jobEndDate?.split("-")

            this.jobTitle.setText(item.jobName ?: "")
            this.companyName.setText(item.companyName ?: "")

            // A stored date such as "2019-07-01" splits into year "2019" and month "07". A missing
            // part falls back to "" for the year and "01" for the month, so the !! reads below
            // cannot fail.
            currentStartYear = startArray?.getOrNull(0) ?: ""
            currentStartMonth = startArray?.getOrNull(1) ?: "01"
            currentEndYear = endArray?.getOrNull(0) ?: ""
            currentEndMonth = endArray?.getOrNull(1) ?: "01"
            isHighLight = item.isHighlight == 1

            this.startMonth.setArrowTitle(currentStartMonth!!)
            this.startYear.setArrowTitle(currentStartYear!!)
            this.endMonth.setArrowTitle(currentEndMonth!!)
            this.endYear.setArrowTitle(currentEndYear!!)
            val value = item.jobDescription ?: ""
            oldContent = value
            this.etStoryContent.setText(value)
            bindHighLight()
            // A prefilled entry starts unchanged, so saving is offered only after an edit.
            this.saveBtn.isEnabled = false
        }

    }

    /**
     * Each text field shows a counter, and each edit or wheel pick recomputes whether saving is
     * allowed.
     */
    private fun bindAction() {
        jobTitle.wrapperContent(this, {
            maxCount = 100
            minCount = 0
            alwaysShow = true
        }, onChange = { _ ->
            bindSaveBtnStatus()
            return@wrapperContent true })

        companyName.wrapperContent(this, {
            maxCount = 100
            minCount = 0
            alwaysShow = true
        }, onChange = { _ ->
            bindSaveBtnStatus()
            return@wrapperContent true })

        // The description must have 50 to 2000 characters. Title and company only have a maximum
        // and do not affect the save button.
        etStoryContent.wrapperContent(this, {
            minCount = 50
            maxCount = 2000
        }, onChange = { _ ->
            bindSaveBtnStatus()
            return@wrapperContent true })

        // Toggling the highlight only changes the checkbox icon. It does not re-run
        // bindSaveBtnStatus.
        tvHighLight.setOnClickListener {
            isHighLight = !isHighLight
            bindHighLight()
        }

        saveBtn.click {
            saveVitaeWork(vitaeWorkEntity?.id)
        }

        startMonth.getInputView()

        startMonth.getLLContentView()
            .click {
                // The list is rebuilt on each tap, so it always reflects the latest year and
                // end-date picks. If the current value is not in the list, findPosition preselects
                // the first row.
                val startMonthList = bindStartMonthList()
                var dialog = CustomSingleWheelBottomDialog.obtainDialog(
                    wheelData = startMonthList,
                    selectedPosition = findPosition(startMonthList, currentStartMonth)
                ) { it ->
                    currentStartMonth = it
                    startMonth.setArrowTitle(it)
                    bindSaveBtnStatus()
                }
                showDialogFragment(dialog)
            }

        startYear.getLLContentView()
            .click {
                // Years come in ascending order and are reversed so the newest year is at the top
                // of the wheel.
                val list = bindStartYearList().reversed().toMutableList()
                var dialog = CustomSingleWheelBottomDialog.obtainDialog(
                    wheelData = list,
                    selectedPosition = findPosition(list, currentStartYear)
                ) { it ->
                    currentStartYear = it
                    startYear.setArrowTitle(it)
                    bindSaveBtnStatus()
                }
                showDialogFragment(dialog)
            }

        endMonth.getLLContentView()
            .click {
                val list: MutableList<String> = bindEndMonthList()
                var dialog = CustomSingleWheelBottomDialog.obtainDialog(
                    wheelData = list,
                    selectedPosition = findPosition(list, currentEndMonth)
                ) { it ->
                    currentEndMonth = it
                    endMonth.setArrowTitle(it)
                    bindSaveBtnStatus()
                }
                showDialogFragment(dialog)
            }

        endYear.getLLContentView()
            .click {
                val list: MutableList<String> = bindEndYearList().reversed().toMutableList()
                var dialog = CustomSingleWheelBottomDialog.obtainDialog(
                    wheelData = list,
                    selectedPosition = findPosition(list, currentEndYear)
                ) { it ->
                    currentEndYear = it
                    endYear.setArrowTitle(it)
                    bindSaveBtnStatus()
                }
                showDialogFragment(dialog)
            }

        back.click { backCall() }
    }

    /**
     * For a new entry, the page closes at once only if no year was ever picked and all three text
     * fields are blank. Otherwise a discard dialog asks first, and its right action just keeps the
     * page open.
     */
    private fun backCall() {

        if(vitaeWorkEntity == null) {
            if (currentStartYear == null
                && currentEndYear == null
                && companyName.text.isBlank()
                && etStoryContent.text.isBlank() && jobTitle.text.isBlank()
            ){
                finishPage()
                return
            }
            CustomAlertDialog.getDiscardDialog(this@EditStoryActivity, false,
                string(com.ralrofen.common.R.string.label_discard_your_changes), rightAction = {  }, leftAction = {
                finishPage()
            }).show()
            return
        }

        // For an existing entry, only the texts and the two years are compared. The years are
        // matched by substring against the stored dates, and a null year counts as matching.
        if (oldContent == etStoryContent.text.toString()
            && jobTitle.text.toString() == vitaeWorkEntity?.jobName
            && companyName.text.toString() == vitaeWorkEntity?.companyName
            && vitaeWorkEntity?.jobStartDate?.contains(currentStartYear?:"") == true
            && vitaeWorkEntity?.jobEndDate?.contains(currentEndYear?:"") == true){
            finish()
            return
        }
        // The dialog offers saving only when the form is currently valid. Saving reuses the save
        // button's click handler.
        CustomAlertDialog.getDiscardDialog(this@EditStoryActivity, canSave = saveBtn.isEnabled, rightAction = {
            if (saveBtn.isEnabled){
                saveBtn.performClick()
            }
        }, leftAction = {
            finishPage()
        }).show()
    }

    /**
     * Posts FinishCareerEvent before closing only when the launcher asked for it. A successful
     * save calls finish directly and skips this.
     */
    private fun finishPage() {
        if (showFinishPreviewPage) {
            EventBusHelper.post(FinishCareerEvent())
        }
        finish()
    }

    /**
     * The system back key goes through the same unsaved-changes check as the toolbar back icon.
     */
    override fun onBackPressed() {
        backCall()
    }

    /**
     * Returns the index of the first exact match, or 0 when keyStr is null or absent.
     */
    private fun findPosition(list :List<String>, keyStr: String?): Int {
        return run {
            list.forEachIndexed { index, it ->
                if (it == keyStr) return@run index
            }
            return@run 0
        }
    }
    /**
     * Start months are 1 up to a cap. The cap is the end month when start and end fall in the same
     * year, and it is further limited to the current month when the start year is this year.
     * Example: end 2020-05 with start year 2020 gives 1..5.
     */
    private fun bindStartMonthList(): ArrayList<String>{
        val startMonthList = ArrayList<String>()
        val monthMax = if(
            currentStartYear == currentEndYear
            && currentStartYear == currentEndYear
            && currentEndYear != ""
            && currentEndYear != null
            && currentEndMonth != null
            && currentEndMonth != ""){
            // A non-numeric end month makes the cap 1.
            currentEndMonth?.toIntOrNull()?:1
        }else{
            12
        }
        val calendar = Calendar.getInstance()
        val currentMonth = calendar.get(Calendar.MONTH) + 1
        val currentYear = calendar.get(Calendar.YEAR)
        val maxMonth = if (currentYear.toString() == currentStartYear) {
            minOf(monthMax,currentMonth)
        } else {
            monthMax
        }
        for (i in 1..maxMonth) {
            startMonthList.add(i.toString())
        }
        return startMonthList
    }
    /**
     * Start years run from 99 years before now up to the chosen end year, or up to this year if no
     * end year is set.
     */
    private fun bindStartYearList(): ArrayList<String>{
        val startYearList = ArrayList<String>()
        val calendar = Calendar.getInstance()
        var currentYear  = calendar.get(Calendar.YEAR)
        val currentMonth  = calendar.get(Calendar.MONTH) + 1
        val minYear = currentYear - 99
        if (currentEndYear?.isNotEmpty() == true){
            currentYear = currentEndYear!!.toInt()
        }
        // A start month later than the current month cannot fall in this year. Example: in March
        // with start month 07, the latest start year offered is last year.
        if ((currentStartMonth?.toIntOrNull() ?:0) > currentMonth
            && currentYear == Calendar.getInstance().get(Calendar.YEAR)) {
            currentYear = Calendar.getInstance().get(Calendar.YEAR) - 1
        }
        for (i in minYear..currentYear) {
            startYearList.add(i.toString())
        }
        return startYearList
    }
    /**
     * End months start at the start month when both dates share a year, or when the start year is
     * this year, and otherwise at 1. They end at the current month if the start or end year is
     * this year, and otherwise at 12.
     */
    private fun bindEndMonthList(): ArrayList<String> {
        val endMonthList = ArrayList<String>()
        val currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        val startMonth = currentStartMonth?.toIntOrNull()
        // && binds tighter than ||, so the current-year test on the right applies on its own even
        // when the end year is empty.
        val startMonthNum = if (currentStartYear == currentEndYear
            && !currentStartYear.isNullOrEmpty()
            && !currentEndYear.isNullOrEmpty()
            && !currentStartMonth.isNullOrEmpty()
            || currentYear.toString() == currentStartYear) {
            startMonth ?: 1
        } else {
            1
        }
        val maxEndMonth = if (currentYear.toString() == currentEndYear) currentMonth else 12
        // Example: start 2024-02 picked in May 2024 gives end months 2..5.
        val max = if (currentStartYear == currentYear.toString()) {
            currentMonth
        }else{
            maxEndMonth
        }
        for (i in startMonthNum..max) {
            endMonthList.add(i.toString())
        }
        return endMonthList
    }
    /**
     * End years run from the start year, or from 99 years back if no start year is set, up to this
     * year.
     */
    private fun bindEndYearList(): ArrayList<String>{
        val endYearList = ArrayList<String>()
        val calendar = Calendar.getInstance()
        var currentYear  = calendar.get(Calendar.YEAR)
        val currentMonth  = calendar.get(Calendar.MONTH) + 1
        val minYear = currentYear - 99
        var minShowYear = minYear
        if (currentStartYear?.isNotEmpty() == true){
            minShowYear = currentStartYear?.toInt()?:0
            // an end month before the start month pushes the earliest end year one past the start year
            if (currentEndMonth?.isNotEmpty() == true && currentStartMonth?.isNotEmpty() == true
                && currentEndMonth!!.toInt() < currentStartMonth!!.toInt()){
                minShowYear = (currentStartYear?.toInt() ?: 0) + 1
            }
        }
        // This mirrors the start-year rule. An end month after the current month limits the list
        // to last year at the latest.
        val endMonth = currentEndMonth?.toIntOrNull() ?: 0
        if (endMonth > currentMonth
            && currentYear == Calendar.getInstance().get(Calendar.YEAR)) {
            currentYear = Calendar.getInstance().get(Calendar.YEAR) - 1
        }
        for (i in minShowYear..currentYear) {
            endYearList.add(i.toString())
        }
        return endYearList
    }

    /**
     * The checkbox icon on the label reflects isHighLight.
     */
    private fun bindHighLight() {
        if (!isHighLight){
            tvHighLight.setStartDrawable(com.ralrofen.common.R.drawable.check_box_un)
        }else{
            tvHighLight.setStartDrawable(com.ralrofen.common.R.drawable.check_box_checked)
        }
    }

    /**
     * Requires a description of at least 50 characters after leading whitespace is dropped, and
     * both years. Months may stay empty because saveVitaeWork fills them in.
     */
    private fun bindSaveBtnStatus() {
        saveBtn.isEnabled = etStoryContent.text.trimStart().length >= minLimit
                && startYear.getArrowTitle_2().isNotEmpty()
                && endYear.getArrowTitle_2().isNotEmpty()

    }

    /**
     * Fields are collected in a map and then added as multipart form parts. The description is
     * sent only when it is not blank, and the id only for an existing entry.
     */
    private fun saveVitaeWork(id: String? = null) {
        showLoading()
        val map = HashMap<String, String>()
        map["experience[jobName]"] = jobTitle.text.toString().trimStart()
        map["experience[companyName]"] = companyName.text.toString().trimStart()

        if (etStoryContent.text.trimStart().isNotEmpty()) {
            map["experience[jobDescription]"] = etStoryContent.text.toString().trimStart()
        }

        // An unpicked month is shown and sent as "01" so the date string stays complete.
        if (startMonth.getArrowTitle_2().isEmpty()) startMonth.setArrowTitle("01")
        if (endMonth.getArrowTitle_2().isEmpty()) endMonth.setArrowTitle("01")

        // Dates are sent as year-month-01. Months picked from a wheel have no leading zero, so
        // picking 5 sends "2020-5-01".
        map["experience[jobStartDate]"] = "${startYear.getArrowTitle_2()}-${startMonth.getArrowTitle_2()}-01"
        map["experience[jobEndDate]"] = "${endYear.getArrowTitle_2()}-${endMonth.getArrowTitle_2()}-01"

        if (!id.isNullOrEmpty()){
            map["experience[id]"] = id
        }
        map["experience[isHighlight]"] = if (isHighLight) "1" else "0"
        val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        map.forEach {
            bodyBuilder.addFormDataPart(it.key, it.value)
        }
        // Without an id the entry is created with saveVitae, and with one it is changed with
        // updateVitae. Both show the same success toast and close the page.
        if (id.isNullOrEmpty()) {
            ApiService.api.saveVitae(bodyBuilder.build())
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this, {
                    ToastUtils.textToast(
                        string(com.ralrofen.common.R.string.label_info_pending_tips),
                        toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS
                    )
                    // On success the page closes. The loading indicator is dismissed in
                    // onComplete.
                    finish()
                }, onComplete = {
                    dismissLoading()
                }))
        } else {
            ApiService.api.updateVitae(bodyBuilder.build())
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this, {
                    ToastUtils.textToast(
                        string(com.ralrofen.common.R.string.label_info_pending_tips),
                        toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS
                    )
                    finish()
                }, onComplete = {
                    dismissLoading()
                }))
        }
    }
}
