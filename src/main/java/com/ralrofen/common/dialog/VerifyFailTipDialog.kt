/*
 * Shows a notice with the given content text and two controls that both dismiss it.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click

class VerifyFailTipDialog(context: Context, private val content: String = ""):
    Dialog(context, R.style.MasonAppTheme_Dialog){
    private val ivClose by bind<ImageView>(R.id.ivClose)
    private val btnContinue by bind<Button>(R.id.btnContinue)
    private val tvTip by bind<TextView>(R.id.tvTip)

    init {
        setContentView(R.layout.dialog_verify_fail_notice)
        initView()
    }

    private fun initView() {
        ivClose.click {
            dismiss()
        }
        btnContinue.click {
            dismiss()
        }
        tvTip.text = content
        // This runs during construction from init, so the flag is stored as soon as the dialog is
        // created, whether or not show is ever called.
        SharedPreferenceUtil.put("KEY_VERIFY_FAIL_TIP_(user_id)", true)
    }
}
