/*
 * Asks the user to rate the product. Ignoring, by the cancel button or Back, and accepting, by the
 * ok button, both dismiss the dialog and log an analytics event chosen by getEvent. Ignoring
 * increments the stored ignore count, records the ignore time, sets KEY_CLICK_SUBMIT to false and
 * resets KEY_OPEN_APP_COUNT. Accepting opens /common/optimizeProduct with the open source and also
 * resets the open-app count. Touches outside the dialog do not close it.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.ScreenUtil

/**
 * This is Leave A Good Comment Dialog，即“留一个好评论”弹框，在此处统计Write a Good Review点击/忽略数。
 */
class RateTheProductDialog(context: Context, openFrom: String = "") :
    Dialog(context, R.style.MoreDialog) {
    private lateinit var btnOk: Button
    private lateinit var btnCancel: Button
    /**
     * Read once when the dialog is constructed. An ignore writes this value plus one, so a stored
     * 2 becomes 3.
     */
    private var clickIgnoreCount =   SharedPreferenceUtil.get("KEY_CLICK_IGNORE_COUNT", 0)
    /**
     * The open source both selects the analytics event name and is passed on as the open_from
     * extra.
     */
    private var event: String = openFrom


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mInflater = LayoutInflater.from(getContext())
        val mView: View = mInflater.inflate(R.layout.dialog_rate_the_product, null, false)
        btnOk = mView.findViewById<Button>(R.id.bu_ok)
        btnCancel = mView.findViewById<Button>(R.id.bu_cancel)
        btnCancel.click {
            // 忽略按钮
            dismiss()
            getEvent(true)
            //统计点击忽略数
            SharedPreferenceUtil.put("KEY_CLICK_IGNORE_COUNT", clickIgnoreCount + 1)
            //保存点击忽略时的系统时间戳
            SharedPreferenceUtil.put("KEY_SHOW_COMMENT_FEEDBACK_TIME", System.currentTimeMillis())
            // These are the same four writes as the Back handler performs, so a change to one path
            // should be copied to the other.
            SharedPreferenceUtil.put("KEY_CLICK_SUBMIT", false)
            SharedPreferenceUtil.put("KEY_OPEN_APP_COUNT", 0)
        }
        btnOk.click {
            //确定按钮
            dismiss()
            getEvent(false)
            // Opens the route with the source under "open_from", so the next screen knows where
            // the prompt came from.
            go("/common/optimizeProduct") {
                withString("open_from", event)
            }
            SharedPreferenceUtil.put("KEY_OPEN_APP_COUNT", 0)
        }
        setContentView(mView)
        // With outside taps disabled, the dialog closes only through the two buttons or Back, each
        // of which is counted.
        setCanceledOnTouchOutside(false)

        // The lambda parameter event is the KeyEvent and shadows the event field inside this
        // lambda.
        setOnKeyListener { dialog: DialogInterface, keyCode: Int, event: KeyEvent ->
            listenerBack(dialog, keyCode, event)
        }

        val window = window
        if (window != null) {
            window.setGravity(Gravity.CENTER)
            val lp = window.attributes
            // Width is 32 less than the value from ScreenUtil.getScreenWidth(), in that method's
            // unit, and the height wraps the content.
            lp.width = ScreenUtil.getScreenWidth() - 32
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }


    /** 监听Back键 */
    private fun listenerBack(
        dialog: DialogInterface?,
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 忽略按钮点击，统计
            this@RateTheProductDialog.dismiss()
            getEvent(true)
            //统计点击忽略数
            SharedPreferenceUtil.put("KEY_CLICK_IGNORE_COUNT", clickIgnoreCount + 1)
            //保存点击忽略时的系统时间戳
            SharedPreferenceUtil.put("KEY_SHOW_COMMENT_FEEDBACK_TIME", System.currentTimeMillis())
            SharedPreferenceUtil.put("KEY_CLICK_SUBMIT", false)
            SharedPreferenceUtil.put("KEY_OPEN_APP_COUNT", 0)
        }
        // Returning false leaves the key unconsumed, so the dialog's default Back handling still
        // runs.
        return false
    }

    /**
     * 上报统计事件
     */
    private fun getEvent(isIgnore: Boolean = true) {
        // For example, "open_from_moment" with ignore and a gold user gives
        // "Moment_Advice_Ignore_Gold", while a non-gold or missing user gives the "_Gust" form.
        // The contact source ignores gold status, and any other source produces "", which is still
        // sent to logEvent.
        val newEvent = when (event) {
            "open_from_moment" -> {
                if (isIgnore) if (UserManager.instance.getUser()?.isGold == true) "Moment_Advice_Ignore_Gold" else "Moment_Advice_Ignore_Gust" else if (UserManager.instance.getUser()?.isGold == true) "Moment_Advice_Gold" else "Moment_Advice_Gust"
            }
            "open_from_contact" -> {
                if (isIgnore) "Contacts_Advice_Ignore_Gold" else "Contacts_Advice_Gold"
            }
            "open_from_open_app" -> {
                if (isIgnore) if (UserManager.instance.getUser()?.isGold == true) "OpenApp_Advice_Ignore_Gold" else "OpenApp_Advice_Ignore_Gust" else if (UserManager.instance.getUser()?.isGold == true) "OpenApp_Advice_Gold" else "OpenApp_Advice_Gust"
            }
            else -> ""
        }
        AnalysisHelper.logEvent(newEvent)
    }

    override fun show() {
        super.show()
    }

    override fun dismiss() {
        super.dismiss()
    }
}
