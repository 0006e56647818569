/*
 * Shows the three-step state of an angle fund application and lets the user open, edit and
 * resubmit each step. On start it fetches the current entity from the API. initItemFund then marks
 * each step done when a given field is non-empty, and draws the arrows, selection, tip and pending
 * or reject states from that. Each step row opens a detail screen with the entity under "FUND_ID",
 * and a later step opens only once earlier steps are filled. Edits come back as an
 * UpdateAngelFundEvent over EventBus, which replaces the entity and redraws the screen.
 */
package com.ralrofen.module_center.angle_fund

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.data.entity.AngleFundResultEntity
import com.ralrofen.common.event.UpdateAngelFundEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AngleFundActivity : BaseActivity() {

    private val tvTip by bind<TextView>(R.id.tvTip)
    private val clProgressOne by bind<View>(R.id.clProgressOne)
    private val ivCompanyArrow by bind<ImageView>(R.id.ivCompanyArrow)
    private val ivProgressTwo by bind<ImageView>(R.id.ivProgressTwo)
    private val clProgressTwo by bind<View>(R.id.clProgressTwo)
    private val ivProgressArrow by bind<ImageView>(R.id.ivProgressArrow)
    private val ivProgressThree by bind<ImageView>(R.id.ivProgressThree)
    private val clProgressThree by bind<View>(R.id.clProgressThree)
    private val ivAnalysisArrow by bind<ImageView>(R.id.ivAnalysisArrow)
    private val ivPending by bind<ImageView>(R.id.ivPending)
    private val btnSubmit by bind<Button>(R.id.btnSubmit)
    private val tvNote by bind<TextView>(R.id.tvNote)

    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)

    /**
     * Starts as an empty entity until the fetch succeeds, so a tap before loading can still open
     * step one, while steps two and three stay closed because category is empty.
     */
    private var currentFund: AngleFundResultEntity = AngleFundResultEntity()

    /**
     * Set only by initItemFund; the click listeners read these flags, so they reflect the last
     * render, not the live entity.
     */
    private var isCompanyOk = false
    private var isProgressOk = false
    private var isAnalysisOk = false

    /**
     * Captured from the layout in initView because the reject state overwrites the pending icon
     * and the tip gravity, and the pending state must restore the originals.
     */
    private var pendingIcon: Drawable? = null
    private var tipGravity = Gravity.NO_GRAVITY

    override fun getLayoutId(): Int = R.layout.activity_angle_fund

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        // Must run before initItemFund changes ivPending's drawable or tvTip's gravity, or the
        // layout defaults would be lost.
        pendingIcon = ivPending.drawable
        tipGravity = tvTip.gravity
        initTip()
        initListener()
        getAngleStatus()
        EventBusHelper.register(this)
    }

    private fun initListener() {
        clProgressOne.click {
            // Status 0 with all three steps done is the submitted, pending state, so the rows
            // become read-only.
            if (currentFund.status == 0 && isCompanyOk && isProgressOk && isAnalysisOk)
                return@click
            val intent = Intent(this, FundCompanyProfileActivity::class.java)
            intent.putExtra("FUND_ID", currentFund)
            startActivity(intent)
        }

        clProgressTwo.click {
            if (currentFund.status == 0 && isCompanyOk && isProgressOk && isAnalysisOk)
                return@click
            // Step two can only open once step one has stored a category.
            if (currentFund.category.isEmpty()) return@click
            val intent = Intent(this, FundProjectProgressActivity::class.java)
            intent.putExtra("FUND_ID", currentFund)
            startActivity(intent)
        }

        clProgressThree.click {
            if (currentFund.status == 0 && isCompanyOk && isProgressOk && isAnalysisOk)
                return@click
            // Step three needs both earlier steps: progress_status from step two and category from
            // step one.
            if (currentFund.progress_status.isEmpty() || currentFund.category.isEmpty()) return@click
            val intent = Intent(this, FundMarketAnalysisActivity::class.java)
            intent.putExtra("FUND_ID", currentFund)
            startActivity(intent)
        }

        btnSubmit.click {
            saveFundCompanyInfo()
        }
    }

    private fun saveFundCompanyInfo() {
        // Sends the attachment map's keys as a comma list, e.g. keys "a" and "b" give "a,b"; an
        // empty map sends "".
        val pdf = if (currentFund.url.isNotEmpty()) currentFund.url.keys.joinToString(",") else ""
        showLoading()

        // Resubmits every stored field unchanged; the values come from the entity as last set by
        // the fetch or by onEvent.
        ApiService.getApi()
            .resubmitAngleFund(
                currentFund.fund_id,
                currentFund.category,
                companyName = currentFund.company_name,
                competitiveAdvantage = currentFund.competitive_advantage,
                description = currentFund.description,
                ideaSelectionReason = currentFund.idea_selection_reason,
                newAttachId = pdf,
                productUsage = currentFund.product_usage,
                progressStatus = currentFund.progress_status,
                revenueStrategy = currentFund.revenue_strategy,
                simpleWords = currentFund.simple_words,
                topReason = currentFund.top_reason,
                workDurationFullTime = currentFund.work_duration_fulltime
            )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
                dismissLoading()
            }, onSuccess = {
                currentFund.status = 0
                initItemFund()
            }))
    }

    private fun initTip() {
        tvTip.buildSpannableString {
            addText(string(R.string.label_angle_fund_tip_one), true)
            addText("$50,000", true)
            addText(string(R.string.label_angle_fund_tip_two), true)
        }
    }

    private fun getAngleStatus() {
        dataLoading.showLoading()
        ApiService.getApi()
            .getAngleFundResult()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
                dataLoading.showContentView()
                initItemFund()
            }, onSuccess = {
                currentFund = it
            }))
    }

    private fun initItemFund() {
        // Each step's completion is tied to one field: step one to category, step two to
        // progress_status, step three to competitive_advantage.
        isCompanyOk = if (currentFund.category.isNotEmpty()) {
            ivCompanyArrow.setImageDrawable(drawable(R.drawable.icon_risk_finished))
            true
        } else {
            ivCompanyArrow.setImageDrawable(drawable(R.drawable.icon_risk_arrow))
            false
        }
        ivProgressTwo.isSelected = currentFund.category.isNotEmpty()
        clProgressTwo.isSelected = currentFund.category.isNotEmpty()
        isProgressOk = if (currentFund.progress_status.isNotEmpty()) {
            ivProgressArrow.setImageDrawable(drawable(R.drawable.icon_risk_finished))
            true
        } else {
            ivProgressArrow.setImageDrawable(drawable(R.drawable.icon_risk_arrow))
            false
        }
        // Step two's arrow is shown only once step one is done, and step three's arrow only once
        // step two is done.
        ivProgressArrow.visible(isCompanyOk)
        ivProgressThree.isSelected = currentFund.progress_status.isNotEmpty()
        clProgressThree.isSelected = currentFund.progress_status.isNotEmpty()
        isAnalysisOk = if (currentFund.competitive_advantage.isNotEmpty()) {
            ivAnalysisArrow.setImageDrawable(drawable(R.drawable.icon_risk_finished))
            true
        } else {
            ivAnalysisArrow.setImageDrawable(drawable(R.drawable.icon_risk_arrow))
            false
        }
        ivAnalysisArrow.visible(isProgressOk)

        // Pending: hides the submit button and the note, and restores the saved icon and tip
        // gravity.
        if (currentFund.status == 0 && isCompanyOk && isProgressOk && isAnalysisOk) {
            ivPending.visible(true)
            ivPending.setImageDrawable(pendingIcon)
            tvTip.text = string(R.string.label_fund_pending_tip)
            tvTip.gravity = tipGravity
            btnSubmit.gone()
            tvNote.gone()
        } else if (currentFund.status == 2 && isCompanyOk && isProgressOk && isAnalysisOk) {
            ivPending.visible(true)
            ivPending.setImageDrawable(drawable(R.drawable.icon_angle_fund_reject))
            tvTip.text = string(R.string.label_fund_reject_tip)
            tvTip.gravity = Gravity.CENTER
            btnSubmit.visible()
            tvNote.visible()
            ivCompanyArrow.setImageDrawable(drawable(R.drawable.icon_risk_arrow))
            ivCompanyArrow.visible()
            ivProgressArrow.setImageDrawable(drawable(R.drawable.icon_risk_arrow))
            ivProgressArrow.visible()
            ivAnalysisArrow.setImageDrawable(drawable(R.drawable.icon_risk_arrow))
            ivAnalysisArrow.visible()
        } else {
            ivPending.gone()
            btnSubmit.gone()
            ivPending.visible(false)
            tvNote.gone()
        }
    }

    /**
     * Receives the entity edited on a detail screen. It runs on the main thread because it touches
     * views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateAngelFundEvent) {
        currentFund = event.fundEntity
        // Re-enables submit so the updated data can be resent.
        btnSubmit.isEnabled = true
        initItemFund()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initView so the destroyed activity stops getting events.
        EventBusHelper.unregister(this)
    }
}
