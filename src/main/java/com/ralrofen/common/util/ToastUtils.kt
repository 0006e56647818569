/*
 * Shows custom toasts for the app: a top banner with a success or failure icon, a plain message
 * banner, and a toast built from any layout. Every public entry point ends in the shared mToast
 * slot, and each one cancels the previous toast before showing a new one, so only the latest toast
 * from this object stays on screen. The text entry points skip null or empty text and pass through
 * topToast or messageTopToast. Those two methods inflate a layout, size and align the text by its
 * length, and pick the display time from that length.
 */
package com.ralrofen.common.util

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.R
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.UIHelper

object ToastUtils {

    /**
     * These values match Toast.LENGTH_SHORT and Toast.LENGTH_LONG, so they are assigned straight
     * to Toast.duration.
     */
    private const val LENGTH_SHORT = 0
    private const val LENGTH_LONG = 1
    /**
     * Holds the last toast shown so that the next show can cancel it first.
     */
    private var mToast: Toast? = null

    /**
     * Only a level equal to TOAST_LEVEL_SUCCESS gets the success icon and strip in topToast. Every
     * other value, including TOAST_LEVEL_FAIL and any unknown number, is styled as a failure.
     */
    var TOAST_LEVEL_SUCCESS = 10
    var TOAST_LEVEL_FAIL = -10

    private fun cancelToast() {
        mToast?.cancel()
    }

    /**
     * Null or empty text shows nothing. Otherwise topToast runs with the default text size,
     * default gravity and default font.
     */
    fun textToast(text: String?,
                  context: Context = BaseApplication.gContext,
                  toastLevel: Int = TOAST_LEVEL_FAIL,
                  duration: Int = LENGTH_LONG,
                  marginTop: Int = 0) {
        if (!text.isNullOrEmpty()){
            topToast(context, text, duration, toastLevel, marginTop)
        }
    }

    /** The form most callers use: the level named level. */
    fun textToast(text: String?, level: Int, context: Context = BaseApplication.gContext) =
        textToast(text, context, toastLevel = level)

    /**
     * Resolves the resource through the string() extension and then takes the String overload, so
     * a resource that resolves to empty text is also skipped.
     */
    fun textToast(stringId: Int, level: Int, context: Context = BaseApplication.gContext) =
        textToast(stringId.string(), context, toastLevel = level)

    /**
     * Uses the same null and empty guard, but shows the message layout, which has no level icon.
     */
    fun messageToast(text: String?,
                     context: Context = BaseApplication.gContext,
                     toastLevel: Int = TOAST_LEVEL_FAIL,
                     duration: Int = LENGTH_LONG,
                     marginTop: Int = 0) {
        if (!text.isNullOrEmpty()){
            messageTopToast(context, text, duration, toastLevel, marginTop)
        }
    }

    /**
     * 自定义布局样式
     */
    fun layoutToast(context: Context, layoutId: Int, gravity:Int, margin: Int = 0) {
        // The current toast is cancelled before inflation. If inflation or showing throws, the
        // exception is printed and nothing replaces the cancelled toast.
        cancelToast()
        try {
            val mLayout = UIHelper.inflate(context, layoutId)

            mToast = Toast(context)
            mToast?.apply {
                setGravity(gravity, 0, margin)
                // A custom layout toast is always short, whatever the caller needs.
                this.duration = LENGTH_SHORT
                view = mLayout
                show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This is the full overload for resource ids. A stringId of 0 is not a valid Android resource,
     * so it shows nothing instead of failing to resolve.
     */
    fun textToast(stringId: Int,
                  context: Context = BaseApplication.gContext,
                  toastLevel: Int = TOAST_LEVEL_FAIL,
                  duration: Int = LENGTH_LONG,
                  marginTop: Int = 0,
                  textSize: Float = 0f,
                  gravity: Int = -1,
                  fontId: Int = R.font.mm_hind_medium) {
        if (stringId == 0) {
            return
        }
        topToast(context, stringId.string(), duration, toastLevel, marginTop, textSize, gravity, fontId)
    }

    private fun topToast(context: Context,
                         text: CharSequence,
                         duration: Int = LENGTH_LONG,
                         toastLevel: Int,
                         marginTop: Int = 0,
                         textSize: Float = 0f,
                         gravity: Int = -1,
                         fontId: Int = R.font.mm_hind_medium) {
        if (text.isEmpty()){
            return
        }

        // 如果提示是：账号已经过期，请重新登录；
        if (text.toString().contains("Session expired")){
            return
        }

        // The layout is inflated without a parent, so its root takes no layout params from a
        // container. The toast window sizes it instead.
        val mLayout = LayoutInflater.from(context).inflate(com.ralrofen.common.R.layout.popup_snack_top, null)
        val img: ImageView = mLayout.findViewById(com.ralrofen.common.R.id.img_toast)
        val viewStart: View = mLayout.findViewById(com.ralrofen.common.R.id.start_bg)

        // text
        val tvPrompt: TextView = mLayout.findViewById(com.ralrofen.common.R.id.tvPrompt)
        tvPrompt.text = text
        tvPrompt.typeface = ResourcesCompat.getFont(context, fontId)
        // For example, 30 characters gives 14sp centred text and 60 characters gives 13sp text
        // aligned to the start and centred vertically. A textSize above 0 or a gravity other than
        // -1 overrides either default.
        if (text.length < 50){
            if (textSize > 0f) {
                tvPrompt.textSize = textSize
            } else {
                tvPrompt.textSize = 14f
            }
            if (gravity != -1) {
                tvPrompt.gravity = gravity
            } else {
                tvPrompt.gravity = Gravity.CENTER
            }
        } else {
            if (textSize > 0f) {
                tvPrompt.textSize = textSize
            } else {
                tvPrompt.textSize = 13f
            }
            if (gravity != -1) {
                tvPrompt.gravity = gravity
            } else {
                tvPrompt.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }
        }

        if (toastLevel == TOAST_LEVEL_SUCCESS){
            img.setImageResource(com.ralrofen.common.R.drawable.icon_toast_success)
            viewStart.background = context.drawable(com.ralrofen.common.R.drawable.toast_tip_start_success)
        } else {
            img.setImageResource(com.ralrofen.common.R.drawable.icon_toast_failed)
            viewStart.background = context.drawable(com.ralrofen.common.R.drawable.toast_tip_start_failed)
        }
        // The old toast is cancelled only after the new layout is built, so it stays visible while
        // the new banner inflates.
        cancelToast()
        try {
            mToast = Toast(context)
            mToast?.apply {
                // The toast is pinned to the top and stretched to full width. marginTop becomes
                // the vertical offset from the top.
                setGravity(Gravity.TOP or Gravity.FILL_HORIZONTAL, 0, marginTop)
                // The display time comes from the text length: 41 or more characters shows long,
                // so a 45-character text gets LENGTH_LONG and a 40-character text gets
                // LENGTH_SHORT.
                this.duration = if (text.length > 40) LENGTH_LONG else LENGTH_SHORT
                view = mLayout
                show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Works like topToast but with a fixed layout, no icon, and no font or size overrides.
     */
    private fun messageTopToast(context: Context,
                                text: CharSequence,
                                duration: Int = LENGTH_LONG,
                                toastLevel: Int,
                                marginTop: Int = 0) {
        if (text.isEmpty()){
            return
        }

        // 如果提示是：账号已经过期，请重新登录；
        if (text.toString().contains("Session expired")){
            return
        }

        val mLayout = LayoutInflater.from(context).inflate(com.ralrofen.common.R.layout.layout_message_sent_success, null)

        // text
        val tvPrompt: TextView = mLayout.findViewById(com.ralrofen.common.R.id.tvPrompt)
        tvPrompt.text = text
        if (text.length < 50){
            tvPrompt.textSize = 14f
            tvPrompt.gravity = Gravity.CENTER
        } else {
            tvPrompt.textSize = 13f
            tvPrompt.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }
        cancelToast()
        try {
            mToast = Toast(context)
            mToast?.apply {
                setGravity(Gravity.TOP or Gravity.FILL_HORIZONTAL, 0, marginTop)
                // The threshold here is lower than in topToast: a 30-character message already
                // shows long.
                this.duration = if (text.length > 25) LENGTH_LONG else LENGTH_SHORT
                view = mLayout
                show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
