/*
 * Shows a centred modal with VIP concierge contact details: an intro, an email address that opens
 * a mail composer when tapped, an "or" line and a highlighted phone number. The init block sets
 * the layout first, because the bound views are only read after that, then wires the buttons,
 * builds the styled text and finally sizes the window.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.ralrofen.common.R
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.ScreenUtil

class VipConciergeDialog(context: Context) : Dialog(context, R.style.MasonAppTheme_Dialog) {
    private val tvContent: TextView by bind(com.ralrofen.user.R.id.tvContent)
    private val btnNo: View by bind(com.ralrofen.user.R.id.btn_no)
    private val btnYes: View by bind(com.ralrofen.user.R.id.btn_yes)

    init {
        setContentView(com.ralrofen.user.R.layout.dialog_vip_concierge)
        // Both buttons only close the dialog, so neither tells the caller which one was pressed.
        btnNo.click { dismiss() }
        btnYes.click { dismiss() }
        val color = ContextCompat.getColor(context, R.color.text_theme)
        tvContent.buildSpannableString {
            addText(string(R.string.label_vip_concierge_content),true)
            addText(string(R.string.label_vip_concierge_content_email),true){
                config(color,isBold = true){
                    // startActivity throws when no app handles mailto, so the failure is caught
                    // and printed and the dialog stays open.
                    try {
                        val email = string(R.string.label_vip_concierge_content_email)
                        // The recipient comes from the same string resource as the displayed text,
                        // so the two always match.
                        var intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
                        intent.putExtra(Intent.EXTRA_EMAIL, email)
                        context.startActivity(intent)
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                }
            }
            addText("\n",false)
            addText(string(R.string.label_vip_concierge_content_or),false)
            addText("\n",false)
            addText(string(R.string.label_vip_concierge_content_phone),true){
                config(color,isBold = false){
                    // the phone number is highlighted only, tapping it does nothing
                }
            }
        }
        initWindow()
    }

    private fun initWindow() {
        window?.let {
            // A transparent background with zero decor padding leaves only the layout's own
            // drawing visible.
            val drawable = ColorDrawable()
            drawable.alpha = 0
            it.setBackgroundDrawable(drawable)
            it.decorView.setPadding(0, 0, 0, 0)
            it.setGravity(Gravity.CENTER)
            // Width is 85% of the screen (a 1080 px screen gives 918 px), and the height follows
            // the content.
            it.attributes.width = (ScreenUtil.getScreenWidth() * 0.85).toInt()
            it.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        Flog.d("onCreate==${javaClass.name}")
    }
}
