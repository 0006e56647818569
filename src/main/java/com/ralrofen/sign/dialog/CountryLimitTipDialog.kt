/*
 * Shows a country-limit notice in a dialog that is 80% of the screen width. Tapping Continue runs
 * the optional signIn callback and then closes the dialog.
 */
package com.ralrofen.sign.dialog

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.TextView
import com.ralrofen.sign.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string

class CountryLimitTipDialog(context: Context, private val signIn: (() -> Unit)? = null) :
    Dialog(context, com.ralrofen.common.R.style.MasonAppTheme_Dialog) {
    private val tvTip: TextView by bind(R.id.tvTip)
    private val btnContinue: Button by bind(R.id.btnContinue)

    init {
        setContentView(R.layout.dialog_country_limit_tip)
        initView()
    }

    private fun initView() {
        window?.let { win ->
            win.context.resources.let { resources ->
                val metrics = resources.displayMetrics
                val params = win.attributes
                // On a screen 1080 px wide, the dialog becomes 864 px wide.
                params.width = (metrics.widthPixels * 0.8).toInt()
                win.attributes = params
            }
        }

        // The common country_limit_tip string is placed into the label_country_limit_tip format
        // string.
        val tips = String.format(
            string(R.string.label_country_limit_tip),
            string(com.ralrofen.common.R.string.country_limit_tip)
        )
        tvTip.text = tips

        btnContinue.click {
            // The callback runs before dismiss, and the dialog still closes when no callback was
            // given.
            signIn?.invoke()
            dismiss()
        }
    }
}
