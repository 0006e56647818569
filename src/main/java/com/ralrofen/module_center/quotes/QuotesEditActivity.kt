/*
 * Edits the signed-in user's favorite quote and its author. initView fills both fields from the
 * cached user entity and keeps their starting values. Change callbacks on each field mirror the
 * text into moreInfoContent and moreInfoSmallerContent, then re-check the Done button. Saving
 * posts both values under the favoriteQuotes category. On success it writes them back into the
 * cached user, posts an UpdateMoreInfoStoryEvent and finishes. Both back paths go through
 * backCall, which asks before discarding edits.
 */
package com.ralrofen.module_center.quotes

import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateMoreInfoStoryEvent
import com.ralrofen.common.extend.fixScrollClash
import com.ralrofen.common.extend.observeKeyboardChange
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.cleanString
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R

class QuotesEditActivity : BaseActivity() {

    companion object {
        const val MAX_INPUT_LENGTH = 2000
        const val MIN_INPUT_LENGTH = 20
        const val MAX_AUTHOR_LENGTH = 50
    }

    /**
     * Sent as categoryName and carried in the update event, so it must match the category the
     * server expects.
     */
    private var moreInfoStoryType = "favoriteQuotes"
    private var moreInfoContent: String = ""
    /**
     * Starting values, read only by backCall to decide whether leaving needs confirmation.
     */
    private var oldMoreInfoContent: String = ""
    private var moreInfoSmallerContent = ""
    private var oldMoreInfoSmallerContent = ""
    private val etContent: EditText by bind(R.id.ce_text)
    /**
     * Read once when the activity is created, so a null user throws here.
     */
    private var userInfo: UserEntity = UserManager.getInstance().user!!
    private var btnDone: TextView? = null
    private val tvTitleFor: TextView by bind(R.id.tvTitleFor)
    private val etAuthor: EditText by bind(R.id.et_author)
    private val clQuotes: ConstraintLayout by bind(R.id.cl_quotes)
    private val svQuotes: ScrollView by bind(R.id.sv_quotes)

    override fun getLayoutId(): Int {
        return R.layout.activity_quotes_edit
    }


    override fun onBackPressed() {
        backCall()
    }

    private fun backCall() {
        val nContent = etContent.text.trim().toString()
        val author = etAuthor.text.trim().toString()
        // Prompts only when a trimmed, non-empty field differs from its starting value. Emptying a
        // field on its own therefore leaves without asking. For example, if the quote starts as
        // "abc" and is cleared, nContent is "" and the activity simply finishes.
        if (
            (oldMoreInfoContent != nContent && nContent.isNotEmpty())
            || (author.isNotEmpty() && oldMoreInfoSmallerContent != author)
        ) {
            CustomAlertDialog.getDiscardDialog(
                this,
                btnDone?.isEnabled ?: false,
                rightAction = {
                    btnDone?.let {
                        // performClick runs saveInfo, so choosing save while the button is enabled
                        // closes the screen only after the server call succeeds.
                        if (it.isEnabled) {
                            it.performClick()
                        }
                    }
                },
                leftAction = {
                    finish()
                }
            ).show()
        } else {
            finish()
        }
    }

    override fun initView() {
        toolbar.apply {
            left(com.ralrofen.common.R.drawable.icon_back).click { backCall() }
            btnDone = right(
                getString(com.ralrofen.common.R.string.label_save_down),
                isParentMatch = false,
                allCaps = false,
                fontRes = com.ralrofen.libs.R.font.mm_hind_medium
            )
            btnDone?.click { saveInfo() }
        }

        moreInfoSmallerContent = userInfo.myFavoriteDailyQuotes.smallerContent
        etAuthor.setText(moreInfoSmallerContent)
        etAuthor.wrapperContent(this, {
            minCount = 0
            maxCount = MAX_AUTHOR_LENGTH
            alwaysShow = true
        }, onChange = { content ->
            moreInfoSmallerContent = content.toString()
            checkSaveBtn()
            true
        })
        // Returning false leaves the touch to the EditText's normal handling. Focusability is
        // always restored before returning.
        etAuthor.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_MOVE -> {
                    etAuthor.isFocusable = false
                    etAuthor.isFocusableInTouchMode = false
                }
            }
            etAuthor.isFocusable = true
            etAuthor.isFocusableInTouchMode = true
            false
        }
        // While the keyboard is up, every layout pass scrolls the author field's bottom into view.
        // The same listener instance must be kept so it can be removed again when the keyboard
        // hides.
        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            svQuotes.smoothScrollTo(0, etAuthor.bottom)
        }
        observeKeyboardChange {
            if (it) {
                clQuotes.setPadding(0, 0, 0, 10.dp.toInt())
                etAuthor.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            } else {
                clQuotes.setPadding(0, 0, 0, 5.dp.toInt())
                etAuthor.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            }
        }
        oldMoreInfoSmallerContent = moreInfoSmallerContent
        etAuthor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Strips newlines, including pasted ones, so the author stays on one line. The
                // nested setText fires this callback again, but that text has no newline, so it
                // stops there. Moving the selection keeps the cursor at the end.
                if (charSequence.toString().contains("\n")) {
                    val string = charSequence.toString().replace("\n", "")
                    etAuthor.setText(string)
                    etAuthor.setSelection(string.length)
                }
            }

            override fun afterTextChanged(editable: Editable?) {}
        })

        moreInfoContent = userInfo.myFavoriteDailyQuotes.content
        oldMoreInfoContent = moreInfoContent
        etContent.setText(moreInfoContent)
        etContent.setBackgroundResource(com.ralrofen.common.R.drawable.shape_input_bg_round_0)
        etContent.setHintTextColor(etContent.color(com.ralrofen.common.R.color.text_hint_color))
        etContent.wrapperContent(this, {
            minCount = MIN_INPUT_LENGTH
            maxCount = MAX_INPUT_LENGTH
        }, onChange = { content ->
            moreInfoContent = content.toString()
            checkSaveBtn()
            true
        })
        etContent.fixScrollClash()

        // Runs once after both fields are filled, so an unchanged screen opens with Done disabled.
        checkSaveBtn()
    }

    private fun checkSaveBtn() {
        val noChange =
            (moreInfoContent == userInfo.myFavoriteDailyQuotes.content &&
                    moreInfoSmallerContent == userInfo.myFavoriteDailyQuotes.smallerContent)
        // The quote must reach MIN_INPUT_LENGTH after trimming. For example, 19 letters padded
        // with spaces still fails.
        val isValidate = etContent.text.trim().length >= MIN_INPUT_LENGTH
        var authorNotEmpty = false
        if (etAuthor.text.isNotEmpty()) {
            // True only for a non-empty author made entirely of whitespace. "   " blocks saving,
            // while an empty author is allowed.
            authorNotEmpty = etAuthor.text.isBlank()
        }
        // noChange compares the untrimmed field values with the cached user. Those cached values
        // change only after a successful save.
        val result = if (isValidate && !noChange && !authorNotEmpty) {
            Pair(true, com.ralrofen.common.R.color.text_theme)
        } else {
            Pair(false, com.ralrofen.common.R.color.color_888888)
        }
        btnDone?.apply {
            isEnabled = result.first
            setTextColor(context.color(result.second))
        }
    }

    private fun saveInfo() {
        // Every single whitespace character in the author becomes one space, so "a\tb" is sent as
        // "a b". The unconverted text is what gets cached and posted in the event.
        val params = mapOf(
            "categoryName" to moreInfoStoryType,
            "moreInfoData[content]" to moreInfoContent.cleanString(),
            "moreInfoData[smallerContent]" to moreInfoSmallerContent.replace("\\s|\t|\r|\n".toRegex(), " ")
        )
        updateMoreInfo(params) {
            userInfo.myFavoriteDailyQuotes.content = moreInfoContent
            userInfo.myFavoriteDailyQuotes.smallerContent = moreInfoSmallerContent
            UserManager.getInstance().user = userInfo
            EventBusHelper.post(
                UpdateMoreInfoStoryEvent(
                    moreInfoStoryType, moreInfoContent, moreInfoSmallerContent
                )
            )
            finish()
        }
    }

    /**
     * Shows a loading state and runs the request through RxUtil.ioMain. On success it logs an
     * analytics event and hands the response's attachments to onSuccess, which saveInfo ignores.
     * On error it shows the message as a toast, and onComplete hides the loading state.
     */
    private fun updateMoreInfo(
        params: Map<String, String>,
        onSuccess: (List<AttachmentEntity>) -> Unit
    ) {
        showLoading()
        ApiService.getApi().updateMoreInfo(
            params
        ).compose(RxUtil.ioMain()).subscribe(
            HttpResultSubscriber(onSuccess = {
                AnalysisHelper.logEvent("AppCenter_MembersQuote_Add_Item_Success")
                onSuccess.invoke(it.attachments)
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
                dismissLoading()
            })
        )
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only etContent is passed in. The event is still dispatched normally afterwards.
        this.hideInputWhenTouchOtherView(ev, mutableListOf(etContent))
        return super.dispatchTouchEvent(ev)
    }
}
