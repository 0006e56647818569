/*
 * Edits the three market-analysis answers of a fund received under the intent extra "FUND_ID" and
 * saves them to the server. initView reads that entity, wires the listeners and then fills the
 * fields. Each field's validity flag is set by initContent and by its wrapperContent callback, and
 * the save button is enabled only while all three flags are true. Saving sends the texts plus the
 * fund's url keys. On success it copies them into the same entity, posts an UpdateAngelFundEvent
 * and finishes.
 */
package com.ralrofen.module_center.angle_fund

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import com.ralrofen.common.data.entity.AngleFundResultEntity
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

class FundMarketAnalysisActivity : BaseActivity() {
    private val etWhyPickIdea: EditText by bind(R.id.etWhyPickIdea)
    private val etWhoCompetitors: EditText by bind(R.id.etWhoCompetitors)
    private val etHowMakeMoney: EditText by bind(R.id.etHowMakeMoney)

    private var isWhyPickOk: Boolean = false           //为什么选择这个idea
    private var isWhoCompetitorOk: Boolean = false     //竞争对手是谁？
    private var isHowMakeMoneyOk: Boolean = false      //你打算怎样赚钱

    private var btnDone: TextView? = null

    private var currentFund: AngleFundResultEntity = AngleFundResultEntity()

    override fun getLayoutId(): Int = R.layout.activity_fund_market_analysis

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(string(R.string.label_market_analysis))
        btnDone = toolbar.right(
            getString(com.ralrofen.common.R.string.label_save_down),
            fontRes = com.ralrofen.libs.R.font.mm_hind_bold
        )
        // The caller must put an AngleFundResultEntity under "FUND_ID"; if the extra is missing or
        // of another type, this cast throws.
        currentFund = intent.getSerializableExtra("FUND_ID") as AngleFundResultEntity
        initListener()
        // This runs while all three flags are still false, so the button starts grey and disabled;
        // initContent then sets the flags without calling checkSaveBtnState itself.
        checkSaveBtnState()
        initContent()
    }

    private fun initContent() {
        etWhyPickIdea.setText(currentFund.idea_selection_reason)
        // This threshold of 10 matches minCount below; a saved reason of 9 characters leaves the
        // flag false.
        isWhyPickOk = currentFund.idea_selection_reason.length >= 10
        etWhoCompetitors.setText(currentFund.competitive_advantage)
        isWhoCompetitorOk = currentFund.competitive_advantage.length >= 10
        etHowMakeMoney.setText(currentFund.revenue_strategy)
        isHowMakeMoneyOk = currentFund.revenue_strategy.length >= 10
    }

    private fun initListener() {
        etWhyPickIdea.onTouch()
        etWhoCompetitors.onTouch()
        etHowMakeMoney.onTouch()
        // The boolean passed to enable becomes this field's flag, then the button state is
        // re-evaluated; the limits are 10 to 1000 characters.
        etWhyPickIdea.wrapperContent(this, {
            minCount = 10
            maxCount = 1000
            alwaysShow = true
        }, enable = {
            isWhyPickOk = it
            checkSaveBtnState()
        })
        etWhoCompetitors.wrapperContent(this, {
            minCount = 10
            maxCount = 1000
            alwaysShow = true
        }, enable = {
            isWhoCompetitorOk = it
            checkSaveBtnState()
        })
        etHowMakeMoney.wrapperContent(this, {
            minCount = 10
            maxCount = 1000
            alwaysShow = true
        }, enable = {
            isHowMakeMoneyOk = it
            checkSaveBtnState()
        })
        // btnDone was assigned in initView before initListener runs, so the click is attached
        // here.
        btnDone?.click {
            updateFundAnalysis()
        }
    }

    private fun updateFundAnalysis() {
        showLoading()
        // The url map's keys are joined with commas, e.g. keys "a" and "b" give "a,b".
        val strUrls = if (currentFund.url.isNotEmpty()) {
            currentFund.url.keys.joinToString(",")
        } else {
            ""
        }
        ApiService.getApi().saveFundMarketAnalysis(
            currentFund.fund_id,
            etWhoCompetitors.text.toString(),
            etWhyPickIdea.text.toString(),
            etHowMakeMoney.text.toString(),
            strUrls
        ).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                currentFund.competitive_advantage = etWhoCompetitors.text.toString()
                currentFund.idea_selection_reason = etWhyPickIdea.text.toString()
                currentFund.revenue_strategy = etHowMakeMoney.text.toString()
                EventBusHelper.post(UpdateAngelFundEvent(currentFund))
                finish()
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
                dismissLoading()
            }))
    }

    private fun checkSaveBtnState() {
        // The color is a resource id that is resolved through context.color below.
        val (isEnable, color) = if (isWhyPickOk && isWhoCompetitorOk && isHowMakeMoneyOk) {
            Pair(true, com.ralrofen.common.R.color.text_theme)
        } else {
            Pair(false, com.ralrofen.common.R.color.color_888888)
        }
        btnDone?.apply {
            isEnabled = isEnable
            setTextColor(context.color(color))
        }
    }


    /**
     * True when the text wraps to more lines than maxLines, e.g. 8 lines with maxLines 5.
     */
    private fun EditText.canScroll(): Boolean {
        return lineCount > maxLines
    }

    // Lets a scrollable EditText keep the touch gesture from its parent until the finger lifts
    @SuppressLint("ClickableViewAccessibility")
    private fun EditText.onTouch() {
        this.setOnTouchListener { v, event ->
            if (canScroll()) {
                v.parent.requestDisallowInterceptTouchEvent(true)
                // On lift the parent may intercept again, so later gestures outside a scroll still
                // reach it.
                if (event.action == MotionEvent.ACTION_UP) {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            // Returning false leaves the event to the EditText's own handling, so scrolling and
            // cursor placement still work.
            false
        }
    }
}
