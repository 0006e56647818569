/*
 * Confirmation dialog in the MoreDialog style, shown after a special offer purchase. onCreate
 * sizes the window to 90% of the screen width with wrapped height, and both the close icon and the
 * continue button simply dismiss it.
 */
package com.ralrofen.payment.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ralrofen.common.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.ScreenUtil

class BuySpecialOfferSuccessDialog constructor(context: Context) : Dialog(context, R.style.MoreDialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = LayoutInflater.from(context)
            .inflate(com.ralrofen.payment.R.layout.dialog_buy_special_offer_success, null, false)
        setContentView(view)
        window?.let {
            // For example, a 1080 px wide screen gives a 972 px wide dialog; the !! throws if the
            // window has no attributes.
            it.attributes!!.width = (ScreenUtil.screenWidth * 0.9f).toInt()
            it.attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        view.findViewById<View>(com.ralrofen.payment.R.id.ivClose).click { dismiss() }
        view.findViewById<View>(com.ralrofen.payment.R.id.btnContinue).click { dismiss() }
    }
}
