/*
 * Dialog explaining the verification choices, opened from VerifyLivenessActivity's why link. The
 * constructor styles the window, inflates the tip layout and fills two text views with spannable
 * text. One view shows a tip formatted with the setting_about_copyRight_since string. The other
 * shows a sentence with two tappable links: one opens the privacy policy in a browser and the
 * other routes to an in-app privacy screen.
 */
package com.ralrofen.user.activity

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralrofen.common.router.go
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R

/**
 * 照片验证 + 视频验证 Tips弹窗
 */

class VerifyTipsDialog(activity: VerifyLivenessActivity) : Dialog(activity) {

    init {
        with(window) {
            // The window may be null; when present it gets a transparent background, 16 dp side
            // padding, centring and full width, so the card sits centred with side margins.
            if (this != null) {
                setBackgroundDrawable(ColorDrawable(0))
                decorView.setPadding(16.dp2Px(), 0, 16.dp2Px(), 0)
                setGravity(Gravity.CENTER)
                attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
                attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
        val view = View.inflate(context, R.layout.dialog_verify_photo_tip_new, null)
        setContentView(view)
        val ibClose = view.findViewById<View>(R.id.ibClose)
        ibClose.click {
            // hide keeps the dialog and its built text, so the activity's single instance can be
            // shown again.
            hide()
        }
        val tvTip = view.findViewById<TextView>(R.id.tvTip)
        val tvTip2 = view.findViewById<TextView>(R.id.tvTip2)

        // Shared by both links so they appear in the same theme colour.
        val privacyColor = activity.color(com.ralrofen.common.R.color.text_theme)
        //记得不同的copyright 在这里 get对应的
        tvTip2.buildSpannableString {
            addText(string(R.string.new_tips_info_verify_id_2, string(com.ralrofen.common.R.string.setting_about_copyRight_since)), addTextNeedSpace = true)
        }

        // addTextNeedSpace decides whether a separating space goes with each piece, so the closing
        // period is joined without one.
        tvTip.buildSpannableString {
            addText(string(R.string.new_tips_info_verify_id_4), addTextNeedSpace = false)
            addText(
                string(com.ralrofen.common.R.string.setting_title_policy),
                addTextNeedSpace = true
            ) {
                config(
                    privacyColor,
                    true,
                    false,
                    fontRes = com.ralrofen.libs.R.font.mm_hind_medium
                ) {
                    // The link URL is a fixed base followed by the privacyPolicy_url string, and
                    // the label string is passed alongside it.
                    jumpPhoneBrowser(
                        activity,
                        "https://www.app.example/${string(com.ralrofen.common.R.string.privacyPolicy_url)}",
                        string(com.ralrofen.common.R.string.label_privacy_policy)
                    )
                }
            }

            addText("and", addTextNeedSpace = true)
            addText(
                string(com.ralrofen.common.R.string.privacyPolicy_title),
                addTextNeedSpace = true
            ) {
                config(
                    privacyColor,
                    true,
                    false,
                    fontRes = com.ralrofen.libs.R.font.mm_hind_medium
                ) {
                    // The second link stays in the app and routes to the privacy screen instead of
                    // a browser.
                    go("/setting/privacy_safe_guarder")
                }
            }
            addText(".", addTextNeedSpace = false)
        }
    }

}
