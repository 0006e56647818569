/*
 * Collects a reason for deleting the account and routes the user onward. The password arrives as
 * an intent extra and is forwarded unchanged to whichever next screen is opened. A bottom dialog
 * sets the chosen reason, and an edit field holds free text. Every change to either runs
 * checkDeleteEnable. That method enables the delete button, and marks the free text as required
 * only for the "Other" reason (id 32). Pressing delete logs the reason, then opens a story screen
 * for reason 1 or the confirm screen for any other.
 */
package com.ralrofen.setting.activity

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.setting.R

class DeleteAccountActivity : BaseActivity() {

    /**
     * Set first thing in initView and falls back to empty when the extra is absent, so later reads
     * never hit an uninitialised lateinit.
     */
    private lateinit var password: String
    /**
     * 0 means no reason chosen yet; otherwise it holds one of the ids mapped in trackLeavingEvent.
     */
    private var selectReasonId = 0L

    private val tvReason: TextView by bind(R.id.tvReason)
    private val etOtherReason: EditText by bind(R.id.etOtherReason)
    private val tvDeleteAccount: TextView by bind(R.id.tvDeleteMyAccount)
    private val tvDeleteAccountTip: TextView by bind(R.id.disable_my_count_tip)
    private val tvDeleteAccountContentTitle: TextView by bind(R.id.tvOtherTitle)
    private val tvRequire: TextView by bind(R.id.tvRequire)

    /**
     * Display text of the chosen reason, looked up from the config by selectReasonId; stays empty
     * until the dialog reports a selection.
     */
    private var selectReason = ""
    private var otherReason = ""

    override fun getLayoutId(): Int = R.layout.activity_delete_account

    override fun initView() {
        // Same extra key that is put on the confirm-screen intent below, so the value passes
        // through untouched.
        password = intent.getStringExtra("disable_account_password").orEmpty()

        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(
            com.ralrofen.common.R.string.setting_delete_account.string,
            com.ralrofen.common.R.color.text_theme,
            maxLines = 1
        )
        initListener()

        val source = com.ralrofen.common.R.string.summary_delete_account_4.string

        // The whole summary text becomes one clickable span in the theme colour; tapping it closes
        // this screen, just like the back arrow.
        tvDeleteAccountTip.buildSpannableString {
            addText(source, false) {
                config(color(com.ralrofen.libs.R.color.text_theme), true, false) {
                    finish()
                }
            }
        }

        AnalysisHelper.logEvent("Settings_Delete_Account_Page_View")
    }

    private fun initListener() {
        findViewById<View>(R.id.btnBackToProfile).click {
            go("/main/mainTab")
        }

        tvDeleteAccount.click {
            // Id 1 is logged as Found_Someone_Here; these users go to the story screen instead of
            // the confirm screen, still carrying the password.
            if (selectReasonId == 0x01L) {
                trackLeavingEvent()
                go("/tabAppCenter/show_your_story") {
                    withBoolean("is_from_delete_account", true)
                    withString("account_password", password)
                }
            } else {
                trackLeavingEvent()
                startActivity(
                    Intent(this, DeleteAccountConfirmActivity::class.java).apply {
                        putExtra("disable_account_password", password)
                        // Joins only the non-empty parts with a newline: reason "Other" with text
                        // "  too slow " gives "Other\ntoo slow", and with blank text it gives just
                        // "Other".
                        putExtra("delete_account_reason", listOf(selectReason, otherReason.trim()).filter { it.isNotEmpty() }.joinToString("\n"))
                    }
                )
            }
        }

        // The dialog gets the current id so the earlier choice is preselected; a selection updates
        // the id, the text, the label and the button state together.
        findViewById<View>(R.id.clReason).click {
            BottomSelectedDialog(
                this,
                TypeConfig.instance.typeDeleteAccountReason,
                selectReasonId,
                false,
                1,
                title = com.ralrofen.common.R.string.label_choose_reason.string,
                onCancelClick = {},
                onSelectClick = { id ->
                    selectReasonId = id
                    selectReason = TypeConfig.instance.typeDeleteAccountReason.getValueByKey(
                        selectReasonId
                    )
                    tvReason.text = selectReason
                    checkDeleteEnable()
                }
            ).show()
        }

        etOtherReason.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs on every edit, so the button state and the required marker follow the text
            // live.
            override fun afterTextChanged(s: Editable?) {
                otherReason = s.toString()
                checkDeleteEnable()
            }
        })

        // When the field has more lines than maxLines, the parent is told not to intercept touches
        // so the field itself scrolls; the block is released on ACTION_UP. Returning false keeps
        // normal EditText handling.
        etOtherReason.setOnTouchListener { v, event ->
            if (v != null && v.id == R.id.etOtherReason) {
                if (canVerticalScroll(etOtherReason)) {
                    v.parent.requestDisallowInterceptTouchEvent(true)
                    if (event != null && event.action == MotionEvent.ACTION_UP) {
                        v.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
            false
        }
    }

    private fun trackLeavingEvent() {
        val map = hashMapOf<String, String>()
        // Ids missing from this table, including 0, are logged with an empty Button_Name.
        val value = when (selectReasonId) {
            1L -> "Found_Someone_Here"
            2L -> "Take_A_Break"
            4L -> "Found_Someone_Offline"
            8L -> "Not_Using_The_Service"
            16L -> "Not_Working_For_Me"
            32L -> "Other"
            64L -> "Too_expensive"
            else -> ""
        }
        map.put("Button_Name", value)
        AnalysisHelper.logEvent("Settings_Leaving_Reason_Choose", map)
    }

    private fun canVerticalScroll(editText: EditText): Boolean {
        // lineCount counts wrapped display lines, so long text without newlines can still make the
        // field scrollable.
        return editText.lineCount > editText.maxLines
    }

    /**
     * reason为“Other”时，判断其他理由是否不为空。
     * 其余理由不为空。
     */
    private fun checkDeleteEnable() {

        // Example: id 32 with text "   " trims to empty, so the button is disabled and tvRequire
        // is shown; id 2 with its looked-up text is enabled whatever the free text holds.
        tvDeleteAccount.isEnabled = (selectReasonId == 32L && otherReason.trim().isNotEmpty())
                || (selectReasonId != 32L && selectReason.isNotEmpty())

        tvRequire.visible((selectReasonId == 32L) && otherReason.trim().isEmpty())

        // The asterisk marks the free-text field as required only when "Other" is chosen.
        tvDeleteAccountContentTitle.text = if (selectReasonId == 32L) {
            com.ralrofen.common.R.string.label_delete_account_other_title.string + '*'
        } else {
            com.ralrofen.common.R.string.label_delete_account_other_title.string
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Touches outside etOtherReason hide the keyboard before the event is dispatched normally.
        hideInputWhenTouchOtherView(
            ev, mutableListOf(etOtherReason)
        )
        return super.dispatchTouchEvent(ev)
    }

}
