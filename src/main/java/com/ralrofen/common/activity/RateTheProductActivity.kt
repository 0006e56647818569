/*
 * Shows a feedback form with three text fields and sends their combined text to the feedback API.
 * The submit button is enabled only while the first two fields are non-blank. Submitting or
 * leaving logs an analytics event whose name depends on the "open_from" extra, the user's gold
 * status and which way the user went. Both exit paths (toolbar back and system back) and the
 * submit path write the same shared-preference keys, so these keys record what the user last did
 * on this screen.
 */
package com.ralrofen.common.activity

import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.activity.addCallback
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.FeedbackEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.HttpParam
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import java.util.Locale

/**
 * Event names grouped by entry point; the contacts entry has only gold variants, which getEvent
 * returns whatever the user's status.
 */
const val OPEN_ADVICE_SUBMIT_GUST = "OpenApp_Advice_Submit_Gust"
const val OPEN_ADVICE_SUBMIT_GOLD = "OpenApp_Advice_Submit_Gold"
const val OPEN_ADVICE_IGNORE_GUST = "OpenApp_Advice_Ignore_Gust"
const val OPEN_ADVICE_IGNORE_GOLD = "OpenApp_Advice_Ignore_Gold"

const val MOMENT_ADVICE_SUBMIT_GUST = "Moment_Advice_Submit_Gust"
const val MOMENT_ADVICE_SUBMIT_GOLD = "Moment_Advice_Submit_Gold"
const val MOMENT_ADVICE_IGNORE_GUST = "Moment_Advice_Ignore_Gust"
const val MOMENT_ADVICE_IGNORE_GOLD = "Moment_Advice_Ignore_Gold"

const val CONTACTS_ADVICE_SUBMIT_GOLD = "Contacts_Advice_Submit_Gold"
const val CONTACTS_ADVICE_IGNORE_GOLD = "Contacts_Advice_Ignore_Gold"

class RateTheProductActivity : BaseActivity() {
    private val yourOption: EditText by bind(R.id.your_option)
    private val advantages: EditText by bind(R.id.advantages)
    private val disadvantages: EditText by bind(R.id.disadvantages)
    private val submit: Button by bind(R.id.bu_submit)
    private var openFrom: String? = null
    /**
     * Read once when the activity object is created and never updated in memory, so each exit
     * writes this stored value plus one and a single visit raises the count by exactly one.
     */
    private var clickIgnoreCount = SharedPreferenceUtil["KEY_CLICK_IGNORE_COUNT", 0]


    override fun getLayoutId(): Int = R.layout.activity_rate_the_product

    override fun initView() {
        // finish() only schedules the close, so the logging and preference writes after it in this
        // lambda still run.
        toolbar.left(R.drawable.icon_back).click {
            finish()
            AnalysisHelper.logEvent(
                getEvent(true)
            )
            SharedPreferenceUtil.put(
                "KEY_CLICK_IGNORE_COUNT",
                clickIgnoreCount + 1
            )
            SharedPreferenceUtil.put(
                "KEY_SHOW_COMMENT_FEEDBACK_TIME",
                System.currentTimeMillis()
            )
            SharedPreferenceUtil.put(
                "KEY_CLICK_SUBMIT",
                false
            )
        }
        toolbar.center(R.string.optimize_product_dialog_title.string())

        // Both watchers apply the same rule, for example "ok" and "   " keeps submit disabled;
        // disadvantages has no watcher, so it never affects the button.
        yourOption.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                submit.isEnabled =
                    yourOption.text != null && yourOption.text!!.isNotBlank() && (advantages.text != null && advantages.text!!.isNotBlank())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        advantages.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                submit.isEnabled =
                    yourOption.text != null && yourOption.text!!.isNotBlank() && (advantages.text != null && advantages.text!!.isNotBlank())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // The time and KEY_CLICK_SUBMIT are written as soon as the request starts, before its
        // result is known; a failed request leaves the activity open with these values already
        // stored.
        submit.click {
            AnalysisHelper.logEvent(
                getEvent(false)
            )
            postFeedback()
            SharedPreferenceUtil.put(
                "KEY_SHOW_COMMENT_FEEDBACK_TIME",
                System.currentTimeMillis()
            )
            SharedPreferenceUtil.put(
                "KEY_CLICK_SUBMIT",
                true
            )


        }
        // Read before any click can fire; a missing extra leaves openFrom null, which makes
        // getEvent return an empty event name.
        openFrom = intent.getStringExtra("open_from")

        // Mirrors the toolbar back handler, so system back counts as an ignore in the same way.
        onBackPressedDispatcher.addCallback(this) {
            finish()
            AnalysisHelper.logEvent(
                getEvent(true)
            )
            SharedPreferenceUtil.put(
                "KEY_CLICK_IGNORE_COUNT",
                clickIgnoreCount + 1
            )
            SharedPreferenceUtil.put(
                "KEY_SHOW_COMMENT_FEEDBACK_TIME",
                System.currentTimeMillis()
            )
            SharedPreferenceUtil.put(
                "KEY_CLICK_SUBMIT",
                false
            )
        }


        // Each field passes its own EditText so onTouch can check that the touched view is the
        // field it guards.
        yourOption.setOnTouchListener { v, event ->
            onTouch(v, event, yourOption)
        }
        advantages.setOnTouchListener { v, event ->
            onTouch(v, event, advantages)
        }
        disadvantages.setOnTouchListener { v, event ->
            onTouch(v, event, disadvantages)
        }

    }

    private fun postFeedback() {
        // Email and username are null when no user is loaded; the subject is looked up in
        // typeFeedback under key 256L.
        val param = HttpParam.valueOf(
            "email" to UserManager.instance.user?.email,
            "username" to UserManager.instance.user?.username,
            "subject" to TypeConfig.instance.typeFeedback.getValueByKey(
                256L
            ),
            "content" to getContent()
        )

        // Runs the request off the main thread, delivers the result on the main thread and shows a
        // loading indicator meanwhile; success finishes the screen, failure only shows a toast.
        ApiService.api.feedback(param)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber<FeedbackEntity>(this,
                    { data ->
                        SharedPreferenceUtil.put(
                            "KEY_CLICK_SUBMIT",
                            true
                        )
                        finish()
                    },
                    { error ->
                        ToastUtils.textToast(R.string.optimize_product_fail_tips.string())
                    })
            )
    }


    /**
     * Builds "LABEL: text" sections for each non-blank field, joined by single spaces; e.g.
     * opinion "Good", advantages "Fast" and blank disadvantages give "OPINION MATTER: Good "
     * followed by the upper-cased advantages title, ": Fast".
     */
    private fun getContent(): String {
        val stringBuilder = StringBuilder()
        if (yourOption.text != null && yourOption.text!!.isNotBlank()) {
            stringBuilder.append("Opinion Matter".uppercase(Locale.getDefault())).append(": ").append(yourOption.text)
        }
        if (advantages.text != null && advantages.text!!.isNotBlank()) {
            // The leading space is added even when the opinion section is absent, so such a result
            // would begin with a space.
            stringBuilder.append(" ")
                .append(R.string.optimize_advantages_title.string().uppercase(Locale.getDefault())).append(": ")
                .append(advantages.text)
        }
        if (disadvantages.text != null && disadvantages.text!!.isNotBlank()) {
            stringBuilder.append(" ")
                .append(R.string.optimize_disadvantages_title.string().uppercase(Locale.getDefault())).append(": ")
                .append(disadvantages.text)
        }
        return stringBuilder.toString()
    }

    /**
     * Picks the event name from openFrom, then ignore or submit, then gold status; e.g.
     * "open_from_moment", isIgnore true and a null user give MOMENT_ADVICE_IGNORE_GUST.
     */
    private fun getEvent(isIgnore: Boolean = true): String = when (openFrom) {
        "open_from_open_app" -> if (isIgnore) {
            if (UserManager.instance.user != null && UserManager.instance.user!!.isGold) OPEN_ADVICE_IGNORE_GOLD else OPEN_ADVICE_IGNORE_GUST
        } else {
            if (UserManager.instance.user != null && UserManager.instance.user!!.isGold) OPEN_ADVICE_SUBMIT_GOLD else OPEN_ADVICE_SUBMIT_GUST
        }
        "open_from_moment" -> if (isIgnore) {
            if (UserManager.instance.user != null && UserManager.instance.user!!.isGold) MOMENT_ADVICE_IGNORE_GOLD else MOMENT_ADVICE_IGNORE_GUST
        } else {
            if (UserManager.instance.user != null && UserManager.instance.user!!.isGold) MOMENT_ADVICE_SUBMIT_GOLD else MOMENT_ADVICE_SUBMIT_GUST
        }
        "open_from_contact" -> if (isIgnore) {
            CONTACTS_ADVICE_IGNORE_GOLD
        } else {
            CONTACTS_ADVICE_SUBMIT_GOLD
        }
        else -> ""
    }

    // Keeps the parent from stealing the touch while a scrollable edit text is being scrolled
    private fun onTouch(v: View, event: MotionEvent, edit: EditText): Boolean {
        if (v.id == edit.id) {
            if (canScroll(edit)) {
                // Blocks the parent from intercepting while the finger moves, and releases it on
                // ACTION_UP so later gestures reach the parent again.
                v.parent.requestDisallowInterceptTouchEvent(true)
                if (event.action == MotionEvent.ACTION_UP) {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        // Returning false lets the EditText still handle the event itself for cursor placement and
        // scrolling.
        return false
    }

    private fun canScroll(editText: EditText): Boolean {
        // True only for a focused field holding more lines than maxLines, e.g. 8 lines with
        // maxLines 5.
        return editText.lineCount > editText.maxLines && editText.hasFocus()
    }
}
