/*
 * Edits the user's help-center entry, which is a text plus one of two types. initView seeds the
 * text from an intent extra and the type from HelpCenterManager's current data. Text-counter
 * changes and toggle taps call changeSaveEnable, which gates the toolbar save button.
 * updateHelpCenter sends the trimmed text and type, stores the result in HelpCenterManager, posts
 * UpdateHelpCenterEvent and finishes the screen in onComplete. Back presses go through
 * showBackDialog, which asks for confirmation before discarding changes.
 */
package com.ralrofen.user.activity

import android.graphics.Rect
import android.view.Gravity
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.HelpCenterEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateHelpCenterEvent
import com.ralrofen.common.manager.HelpCenterManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R

class EditMyHelpCenterActivity : BaseActivity() {
    companion object {
        /**
         * Minimum trimmed length, used both by the text counter and by changeSaveEnable.
         */
        const val MIN_TEXT_COUNT = 50

        /**
         * The type codes are compared with HelpCenterEntity.type and sent to the server as "1" or
         * "2".
         */
        const val TYPE_ASK_FOR_HELP = 1
        const val TYPE_OFFER_HELP = 2
    }

    private val helpCenterContent: EditText by bind(R.id.et_help_center)

    private val tvAskForHelp: TextView by bind(R.id.tvAskForHelp)
    private val tvOfferHelp: TextView by bind(R.id.tvOfferHelp)

    private lateinit var rightSave: TextView
    /**
     * This is 0 when there is no stored entry, so neither toggle starts selected and any later
     * choice counts as a change.
     */
    private var oldType: Int = 0
    /**
     * This baseline is compared with the trimmed text in changeSaveEnable and with the untrimmed
     * text in showBackDialog.
     */
    private var oldContent: String = ""

    override fun getLayoutId(): Int = R.layout.activity_edit_my_help_center

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            onBackPressed()
        }

        rightSave = toolbar.right(getString(R.string.label_save_up), padRect = Rect(0, 0, 13, 0)).apply {
            letterSpacing = 0.07f
            textSize = 16f
            typeface = ResourcesCompat.getFont(BaseApplication.gContext, com.ralrofen.libs.R.font.mm_hind_medium)
            // The button starts disabled, and only changeSaveEnable turns it on.
            isEnabled = false
            setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
        }
        rightSave.click { updateHelpCenter() }

        // A missing extra becomes "", so the field stays empty.
        oldContent = intent.getStringExtra("HELP_CENTER_CONTENT").orEmpty()
        initContent()
        // When the counter state changes, the save button's state is recomputed.
        helpCenterContent.wrapperContent(this, {
            minCount = MIN_TEXT_COUNT
            maxCount = 2000
            padding = Rect(0, 8.dp.toInt(), 0, 0)
        }, onCountStateChange = {
            changeSaveEnable()
        })
        oldType = HelpCenterManager.instance.userHelpData.value?.type ?: 0
        tvAskForHelp.isSelected = (HelpCenterManager.instance.userHelpData.value?.type ?: 0) == TYPE_ASK_FOR_HELP
        tvAskForHelp.click {
            // Tapping a toggle that is already selected keeps it selected, so the pair acts like
            // radio buttons that can't both be cleared once one is chosen.
            if(!tvAskForHelp.isSelected) {
                tvAskForHelp.isSelected = true
            }
            tvOfferHelp.isSelected = false
            changeSaveEnable()
        }
        tvOfferHelp.isSelected = (HelpCenterManager.instance.userHelpData.value?.type ?: 0) == TYPE_OFFER_HELP
        tvOfferHelp.click {
            if(!tvOfferHelp.isSelected) {
                tvOfferHelp.isSelected = true
            }
            tvAskForHelp.isSelected = false
            changeSaveEnable()
        }
    }

    private fun initContent() {
        if (oldContent.isNotEmpty()) {
            helpCenterContent.setText(oldContent)
        }
    }

    private fun changeSaveEnable() {
        // With neither toggle selected, type falls back to OFFER, but the last clause of canSave
        // still blocks saving. For example, with 60 unchanged characters and oldType 1, tapping
        // offer makes type 2, which differs from 1, so canSave is true.
        val type = if (tvAskForHelp.isSelected) TYPE_ASK_FOR_HELP else TYPE_OFFER_HELP
        val content = helpCenterContent.text.toString().trim()
        val canSave = content.length >= MIN_TEXT_COUNT && (content != oldContent || type != oldType) &&
                (tvAskForHelp.isSelected || tvOfferHelp.isSelected)
        if (canSave) {
            rightSave.setTextColor(color(com.ralrofen.common.R.color.text_theme))
        } else {
            rightSave.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
        }
        rightSave.isEnabled = canSave
    }

    private fun updateHelpCenter() {
        // These strings match TYPE_ASK_FOR_HELP and TYPE_OFFER_HELP, and they are parsed back to
        // Int for the stored entity.
        val type = if (tvAskForHelp.isSelected) "1" else "2"
        val paramsMap = mapOf(
            "help" to helpCenterContent.text.trim().toString(),
            "type" to type
        )
        showLoading()
        ApiService.api.updateUserHelpCenter(paramsMap).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<Void?>(onSuccess = {
                AnalysisHelper.logEvent("AppCenter_MutualAid_Add_Item_Success")
                ToastUtils.textToast(
                    com.ralrofen.common.R.string.reviewed_change_tips,
                    toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS,
                    textSize = 15f,
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                )
                HelpCenterManager.instance.userHelpData.value = HelpCenterEntity(
                    help = helpCenterContent.text.trim().toString(),
                    type = Integer.parseInt(type)
                )
                EventBusHelper.post(UpdateHelpCenterEvent())
                dismissLoading()
            }, onError = {
                dismissLoading()
                ToastUtils.textToast(it.message)
            }, onComplete = {
                finish()
            }))
    }

    private fun showBackDialog() {
        val content = helpCenterContent.text.toString()
        // Only non-blank text edits or a type change trigger the prompt. For example, if oldType
        // is 0 and no toggle is selected, the computed type is 2, which differs from 0, so the
        // dialog appears even without edits.
        if ((oldContent != content && !content.isBlank()) || (oldType != (if (tvAskForHelp.isSelected) TYPE_ASK_FOR_HELP else TYPE_OFFER_HELP))) {
            CustomAlertDialog(
                this,
                content = string(com.ralrofen.common.R.string.companion_request_cancel_content),
                leftText = string(com.ralrofen.common.R.string.label_cancel),
                leftAction = {},
                rightText = string(com.ralrofen.common.R.string.label_discard),
                rightAction = {
                    finish()
                }
            ).show()
        } else {
            finish()
        }
    }

    /**
     * Both the system back and the toolbar back arrow reach this method.
     */
    override fun onBackPressed() {
        showBackDialog()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Touches outside the edit text hide the keyboard before normal dispatch continues.
        hideInputWhenTouchOtherView(ev, mutableListOf(helpCenterContent))
        return super.dispatchTouchEvent(ev)
    }
}
