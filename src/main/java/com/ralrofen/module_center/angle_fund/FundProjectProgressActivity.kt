/*
 * Edits the project-progress answers of one AngleFundResultEntity passed in under the "FUND_ID"
 * extra and saves them to the server. initView reads the record, wires listeners, fills the fields
 * from it and then sets the save button state. Four boolean flags, one per answer, are refreshed
 * by the text counters and the revenue chooser, and together they decide whether save is enabled.
 * A successful save copies the field values back into the record, posts an UpdateAngelFundEvent
 * and closes the screen. Leaving with values that differ from the record asks for confirmation
 * first.
 */
package com.ralrofen.module_center.angle_fund

import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.ralrofen.common.data.entity.AngleFundResultEntity
import com.ralrofen.common.dialog.BottomSingleChooseDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateAngelFundEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R

/**
 * NOTE： 基金项目分析
 */
class FundProjectProgressActivity : BaseActivity() {

    private val etHowMuch by bind<EditText>(R.id.etHowMuch)
    private val etHowLong by bind<EditText>(R.id.etHowLong)
    private val etUserProject by bind<EditText>(R.id.etUserProject)
    private val tvHaveRevenue by bind<TextView>(R.id.tvHaveRevenue)
    /**
     * Nullable because it is only assigned from the toolbar's right() in initView, so every use
     * goes through a null-safe call.
     */
    private var btnDone: TextView? = null
    private val nestedScrollView by bind<NestedScrollView>(R.id.nest_scroll)


    /**
     * Each flag is true when its answer meets the minimum: at least 10 characters for the three
     * text fields, and any selected value for revenue. checkSaveBtnState needs all four.
     */
    private var isHowMuchOk = false
    private var isHowLongOk = false
    private var isUserProjectOk = false
    private var isHaveRevenueOk = false

    private var currentFund = AngleFundResultEntity()
    /**
     * haveRevenueStr holds one of these labels once chosen; while it holds none of them (for
     * example empty), indexOf gives -1 to the chooser.
     */
    private val haveRevenueList = arrayOf("Yes", "No")
    private var haveRevenueStr = ""


    override fun getLayoutId(): Int {
        return R.layout.activity_fund_project_progress
    }

    override fun initView() {
        toolbar.apply {
            left(com.ralrofen.common.R.drawable.icon_back).click {
                showSaveDialog()
            }
            center(string(R.string.label_project_progress))
            btnDone = right(
                getString(com.ralrofen.common.R.string.label_save_down),
                fontRes = com.ralrofen.libs.R.font.mm_hind_bold,
            )
        }

        // The extra must be present, because a non-null cast of null throws here.
        currentFund = intent.getSerializableExtra("FUND_ID") as AngleFundResultEntity

        initListener()
        // initContent sets the flags straight from the stored values, so the following
        // checkSaveBtnState reflects the loaded record even if no counter callback fires.
        initContent()
        checkSaveBtnState()
    }

    override fun onBackPressed() {
        showSaveDialog()
    }

    private fun showSaveDialog() {
        // Each current value is compared with the record. Only when all four match does the screen
        // close without prompting; otherwise the dialog's left action finishes without saving.
        val isHowMuchSame = currentFund.progress_status == etHowMuch.text.toString()
        val isHowLongSame = currentFund.work_duration_fulltime == etHowLong.text.toString()
        val isUserProjectSame = currentFund.product_usage == etUserProject.text.toString()
        val isHaveRevenueSame = currentFund.revenue_status == haveRevenueStr
        if (isHowMuchSame && isHowLongSame && isUserProjectSame && isHaveRevenueSame) {
            finish()
        } else {
            CustomAlertDialog(
                this,
                "",
                string(com.ralrofen.common.R.string.label_discard_your_changes),
                string(com.ralrofen.common.R.string.label_cancel),
                string(com.ralrofen.common.R.string.label_discard),
                leftAction = {
                    finish()
                },
            )
                .show()
        }
    }

    private fun initContent() {
        etHowMuch.setText(currentFund.progress_status)
        // For example, a stored progress_status of 9 characters leaves the flag false and the save
        // button disabled.
        isHowMuchOk = currentFund.progress_status.length >= 10

        etHowLong.setText(currentFund.work_duration_fulltime)
        isHowLongOk = currentFund.work_duration_fulltime.length >= 10
        etHowLong.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // While etHowLong has focus, the scroll view asks its ancestors not to intercept
                // touch events.
                nestedScrollView.requestDisallowInterceptTouchEvent(true)
            }
        }

        etUserProject.setText(currentFund.product_usage)
        isUserProjectOk = currentFund.product_usage.length >= 10

        haveRevenueStr = currentFund.revenue_status
        tvHaveRevenue.setText(haveRevenueStr)
        // Any non-empty stored revenue value counts as answered.
        isHaveRevenueOk = haveRevenueStr.isNotEmpty()
    }

    private fun initListener() {
        etHowMuch.onTouch()
        etUserProject.onTouch()
        etHowLong.onTouch()
        // The callback recomputes the flag from the current text length, using the same threshold
        // of 10 as minCount.
        etHowMuch.wrapperContent(
            this,
            contentConfig = {
                minCount = 10
                maxCount = 1000
                alwaysShow = true
            },
            onCountStateChange = {
                isHowMuchOk = etHowMuch.text.length >= 10
                checkSaveBtnState()
            },
        )

        etHowLong.wrapperContent(
            this,
            contentConfig = {
                minCount = 10
                maxCount = 1000
                alwaysShow = true
            },
            onCountStateChange = {
                isHowLongOk = etHowLong.text.length >= 10
                checkSaveBtnState()
            },
        )

        // Product usage allows at most 100 characters, while the other two fields allow up to
        // 1000.
        etUserProject.wrapperContent(
            this,
            contentConfig = {
                minCount = 10
                maxCount = 100
                alwaysShow = true
            },
            onCountStateChange = {
                isUserProjectOk = etUserProject.text.length >= 10
                checkSaveBtnState()
            },
        )

        btnDone?.click {
            updateFundAnalysis()
        }

        findViewById<View>(R.id.llHaveRevenue).click {
            showDataChooseDialog(string(R.string.label_fund_have_revenue_title)) {
                haveRevenueStr = it
                tvHaveRevenue.text = haveRevenueStr
                isHaveRevenueOk = true
                checkSaveBtnState()
            }
        }
    }

    /**
     * The current label is preselected by its index, and the picked index is mapped back to its
     * label before onItemClick runs.
     */
    private fun showDataChooseDialog(title: String, onItemClick: (String) -> Unit = {}) {
        BottomSingleChooseDialog(
            this,
            haveRevenueList.toMutableList(),
            haveRevenueList.indexOf(haveRevenueStr),
            title,
        ) {
            onItemClick(haveRevenueList[it])
        }.show()
    }


    private fun updateFundAnalysis() {
        showLoading()
        // The url map's keys are sent as one comma-joined string. Keys "a" and "b" give "a,b", and
        // an empty map gives "".
        val urlStr = if (currentFund.url.isNotEmpty()) {
            currentFund.url.keys.joinToString(",")
        } else {
            ""
        }
        // The arguments are fund_id, product usage, progress, revenue, work duration and urls, in
        // that order. On error a toast shows and the screen stays open; the loading view is
        // dismissed on completion.
        ApiService.api.saveFundProjectProgress(
            currentFund.fund_id,
            etUserProject.text.toString(),
            etHowMuch.text.toString(),
            haveRevenueStr,
            etHowLong.text.toString(),
            urlStr,
        )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                currentFund.apply {
                    // The record changes only after the server accepts the save, so the posted
                    // event carries the saved values.
                    product_usage = etUserProject.text.toString()
                    progress_status = etHowMuch.text.toString()
                    revenue_status = haveRevenueStr
                    work_duration_fulltime = etHowLong.text.toString()
                }
                EventBusHelper.post(UpdateAngelFundEvent(currentFund))
                finish()
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
                dismissLoading()
            }))
    }

    private fun checkSaveBtnState() {
        // When all four answers are valid, the button is enabled and shown in the theme colour;
        // otherwise it is disabled and grey.
        val (enable, textColor) = if (isHowMuchOk && isHowLongOk && isUserProjectOk && isHaveRevenueOk) {
            true to com.ralrofen.common.R.color.text_theme
        } else {
            false to com.ralrofen.common.R.color.color_888888
        }
        btnDone?.run {
            isEnabled = enable
            setTextColor(context.color(textColor))
        }
    }

    /**
     * This is true only when the wrapped text has more lines than the field's maxLines, meaning
     * the field has content to scroll.
     */
    private fun canScroll(editText: EditText): Boolean {
        val lineCount = editText.lineCount
        val maxLines = editText.maxLines
        return lineCount > maxLines
    }

    // Lets a multi-line EditText scroll its own content inside the outer scroll view
    private fun EditText.onTouch() {
        // While the field can scroll, the parent is told not to intercept touches until ACTION_UP
        // releases it. Returning false leaves the EditText's normal touch handling in place.
        setOnTouchListener { v, event ->
            if (canScroll(this)) {
                v.parent.requestDisallowInterceptTouchEvent(true)
                if (event.action == MotionEvent.ACTION_UP) {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            return@setOnTouchListener false
        }
    }
}
