/*
 * Previews and saves a user font scale. A slider callback turns each position into a scale and
 * resizes three sample chat bubbles. The Done button is enabled only when the position differs
 * from the one restored from SPUtils under FONT_USER_SET_CONFIG. Leaving with a change asks for
 * confirmation: agreeing stores the scale, clears the activity stack and reopens the splash route
 * so the app starts again with it, while cancelling leaves without saving. getResources pins
 * fontScale to 1.0 so the system font setting does not skew the preview.
 */
package com.ralrofen.setting.activity

import android.content.res.Resources
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SPUtils
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.MasonClickableSpan
import com.ralrofen.common.widget.font.DensityUtils
import com.ralrofen.common.widget.font.FontSizeView
import com.ralrofen.common.widget.font.IntentUtils
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog
import com.ralrofen.setting.R

/**
 * 用户字体大小设置
 */
class FontSizeSetActivity : BaseActivity() {

    private val imgSelfAvatar by bind<ImageView>(R.id.imgSelfAvatar)
    private val tvSenderConversation by bind<TextView>(R.id.tvSenderConversation)
    private val tvReceiveConversation by bind<TextView>(R.id.tvReceiveConversation)
    private val tvReceiveConversationEnable by bind<TextView>(R.id.tvReceiveConversationEnable)
    private val fsvFontSize by bind<FontSizeView>(R.id.fsv_font_size)
    private var rightText: TextView? = null
    private var fontSizeScale = 1.0F
    /**
     * Slider position that matches the saved scale; the slider callback compares against it to
     * decide whether anything changed.
     */
    private var defaultPos = 1

    /**
     * 是否修改了字体大小
     */
    private var isChange = false

    override fun getLayoutId() = R.layout.activity_usert_set_font_size

    override fun initView() {

        toolbar.run {
            this.left(com.ralrofen.common.R.drawable.icon_back).click { selfBackPress() }
            this.center(string(com.ralrofen.common.R.string.font_size_preview))
            rightText = this.right("Done").apply {
                typeface = ResourcesCompat.getFont(context, com.ralrofen.libs.R.font.mm_hind_medium)
            }
            // Runs after rightText is assigned, since btnEnableState does nothing while it is
            // null; Done starts disabled until the slider moves.
            btnEnableState(false)
            rightText?.click {
                AnalysisHelper.logEvent("Text_size_done_Click")
                selfBackPress()
            }
        }

        imgSelfAvatar.load(UserManager.getInstance().getUser()?.avatar, "option_circle")

        initContactUsView()
        fsvFontSize.setChangeCallbackListener { pos ->

            val baseSize: Float = resources.getDimensionPixelSize(com.ralrofen.common.R.dimen.sp_stander).toFloat()
            // each slider step adds 0.125 to the scale, starting at 0.875
            fontSizeScale = (pos * 0.125 + 0.875).toFloat()

            // sp_stander is read in pixels, converted back to sp and then scaled, so position 3
            // gives 1.25 times that sp value. Because getResources forces fontScale to 1.0, the
            // system setting does not enlarge it further.
            changeTextSize(fontSizeScale * DensityUtils.px2sp(this, baseSize))

            // Moving back to the saved position clears the flag, so Done is disabled again and
            // back leaves without a dialog.
            isChange = pos != defaultPos
            btnEnableState(isChange)
            if (isChange) {
                AnalysisHelper.logEvent(event = "Text_size_slide_count")
            }

        }

        var savedFontSizeScale =
            SPUtils.getInstance().getFloat("FONT_USER_SET_CONFIG", 1.0F)
        // Caps the restored scale at 1.375, the value that position 4 produces.
        if (savedFontSizeScale > 1.375F) {
            savedFontSizeScale = 1.375F
        }
        // Inverts the slider formula: 1.0 maps to (1.0 - 0.875) / 0.125 = 1 and 1.375 maps to 4.
        // toInt truncates, so 1.1 gives 1.8 and lands on 1. Stored values of 0.5 or less fall back
        // to position 1.
        defaultPos = if (savedFontSizeScale > 0.5F) {
            ((savedFontSizeScale - 0.875) / 0.125).toInt()
        } else 1
        // defaultPos is set before this call, so any callback it triggers sees the change flag as
        // false.
        fsvFontSize.setDefaultPosition(defaultPos)

    }

    /**
     * 处理聊天中的联系方式文本
     */
    private fun initContactUsView() {

        val contactTxt = string(R.string.text_size_contact_us)
        // Starts from the layout's own text and marks the first occurrence of the contact phrase
        // in black; tapping that phrase opens the feedback route.
        val text = SpannableStringBuilder(tvReceiveConversationEnable.text)
        val index = tvReceiveConversationEnable.text.indexOf(contactTxt)
        val themeColor = color(com.ralrofen.common.R.color.black)
        text.setSpan(
            MasonClickableSpan(themeColor, true, false, click = {
                go("/setting/feedback")
            }),
            index,
            index + contactTxt.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tvReceiveConversationEnable.text = text
        // LinkMovementMethod is what delivers taps to the clickable span, and the transparent
        // highlight hides the pressed-state background.
        tvReceiveConversationEnable.movementMethod = LinkMovementMethod.getInstance()
        tvReceiveConversationEnable.highlightColor = Color.TRANSPARENT

    }

    private fun changeTextSize(textSize: Float) {
        tvSenderConversation.textSize = textSize
        tvReceiveConversation.textSize = textSize
        tvReceiveConversationEnable.textSize = textSize
    }

    /**
     * When true, enables Done and gives it the theme color; otherwise disables it and gives it the
     * secondary text color.
     */
    private fun btnEnableState(doneEnable: Boolean) {
        val (enable, textColor) = when (doneEnable) {
            true -> {
                true to com.ralrofen.common.R.color.text_theme
            }
            else -> {
                false to com.ralrofen.common.R.color.text_sub_theme
            }
        }
        rightText?.isEnabled = enable
        rightText?.setTextColor(color(textColor))
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Sends the system back key through the same check as the toolbar arrow and the Done
        // button.
        selfBackPress()
    }

    private fun selfBackPress() {
        if (isChange) {
            // The left button confirms: it saves fontSizeScale, logs it, clears every activity in
            // the stack and opens the splash destination resolved by LogisticsCenter. The right
            // button finishes without saving.
            CustomAlertDialog(
                this@FontSizeSetActivity,
                content = "Restart the APP to use the new text size.",
                leftText = string(com.ralrofen.libs.R.string.label_yes),
                rightText = string(com.ralrofen.common.R.string.label_cancel),
                leftBtnColor = com.ralrofen.common.R.color.color_666666,
                rightBtnColor = com.ralrofen.common.R.color.text_theme,
                leftAction = {
                    SPUtils.getInstance().put(
                        "FONT_USER_SET_CONFIG",
                        fontSizeScale,
                    )
                    AnalysisHelper.logEvent(
                        "Text_size_select_text_size",
                        map = mapOf("text_size_select_text_size_param_key" to fontSizeScale.toString())
                    )
                    Flog.e("KEY_FONT_USER_SET_CONFIG:$fontSizeScale")
                    ActivityStackManager.getInstance().clearTask()
                    val postcard = ARouter.getInstance().build("/sign/splash")
                    LogisticsCenter.completion(postcard)
                    IntentUtils.toActivity(this, postcard.destination, false)
                }, rightAction = {
                    finish()
                })
                .show()
        } else {
            finish()
        }
    }

    /**
     * Resets fontScale to 1.0 on each call so text sizes here ignore the system font setting, and
     * the preview reflects only fontSizeScale.
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        val config = res.configuration
        config.fontScale = 1.0f
        res.updateConfiguration(config, res.displayMetrics)
        return res
    }
}
