/*
 * Shows the privacy safeguard text. The first paragraph gets the app name filled in, the second is
 * hidden, and the third is built as one spannable string whose highlighted pieces open web pages
 * in the phone browser. initView sets up the toolbar first, then the text, and tapping the toolbar
 * scrolls the page back to the top.
 */
package com.ralrofen.setting.activity

import android.widget.ScrollView
import android.widget.TextView
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.setting.R

class PrivacySafeGuarderActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_privacy_safe_guarder
    }


    private val tvContentOne: TextView by bind(R.id.tvContentOne)
    private val tvContentTwo: TextView by bind(R.id.tvContentTwo)
    private val tvContentThree: TextView by bind(R.id.tvContentThree)
    private val svRoot: ScrollView by bind(R.id.sv_root)

    override fun initView() {
        initToolbar()
        initText()
    }


    private fun initText() {
        tvContentOne.text = string(CommonR.string.label_safe_guader_content_one, string(CommonR.string.app_name))
        tvContentTwo.gone()

        initServiceAgreement()
    }

    /**
     * Pieces are appended in reading order: a sentence, the service agreement link, a sentence,
     * the privacy policy link, the site name on a new line as a link, and a closing period. Each
     * link uses the theme colour and builds its address by appending a string resource to the same
     * base URL.
     */
    private fun initServiceAgreement() {
        val highLightColor = color(CommonR.color.text_theme)
        tvContentThree.buildSpannableString {
            addText(string(CommonR.string.label_safe_guader_content_three), true)

            addText(string(CommonR.string.label_service_agreement), true) {
                config(highLightColor, true, false) {
                    jumpPhoneBrowser("https://www.app-site.example/" + string(CommonR.string.serviceAgreement_url), string(CommonR.string.label_service_agreement))
                }
            }
            addText(string(CommonR.string.label_safe_guader_content_four), true)
            //跳转到H5
            addText(string(CommonR.string.label_privacy_policy), true) {
                config(highLightColor, true, false) {
                    jumpPhoneBrowser("https://www.app-site.example/" + string(CommonR.string.privacyPolicy_url), string(CommonR.string.label_privacy_policy))
                }
            }
            // This link opens the bare base URL and, unlike the other two, passes no title.
            addText("\n(${string(CommonR.string.web_name)}.com)", true) {
                config(highLightColor, true, false) {
                    jumpPhoneBrowser("https://www.app-site.example/")
                }
            }
            addText(".", false)
        }

    }


    private fun initToolbar() {
        toolbar.left(CommonR.drawable.icon_back).click { finish() }
        toolbar.center("", CommonR.color.text_theme).apply {
            isAllCaps = true
            text = string(CommonR.string.setting_title_privacy_safeguarder)
        }
        // A toolbar tap scrolls back to the top, a quick return after reading far down.
        toolbar.click { svRoot.scrollTo(0, 0) }
    }

}
