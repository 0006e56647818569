/*
 * Shows a guide screen with a back button, a send button, two certificate blocks and a description
 * text. initView attaches the click handlers, keeps two labels at their original 14f size, and
 * then builds the description with up to three phrases in bold. Tapping the product or marketing
 * block opens a certificate preview dialog that is told which block was tapped. The send button
 * opens the innovation idea route.
 */
package com.ralrofen.module_center.idea

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralrofen.common.dialog.PreviewCertificateDialog
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.module_center.R

class ValuableIdeaGuideActivity: BaseActivity() {
    private val ivBack by bind<View>(R.id.iv_back)
    private val tvSend by bind<View>(R.id.tv_send)
    private val tvMarketing by bind<TextView>(R.id.tv_marketing)
    private val tvProduct by bind<TextView>(R.id.tv_product)
    private val ideaName by bind<TextView>(R.id.idea_name)
    private val csProduct by bind<ConstraintLayout>(R.id.iv_product)
    private val csMarketing by bind<ConstraintLayout>(R.id.iv_marketing)
    private val tvShareIdeas by bind<TextView>(R.id.tv_share_ideas)


    override fun getLayoutId() = R.layout.activity_valuable_idea_guide

    override fun initView() {
        initListener()

        tvMarketing.keepOriginTextSize(14f)
        tvProduct.keepOriginTextSize(14f)

        // Each phrase is bolded only when it appears in the text. indexOf finds only the first
        // match, so a repeated phrase is bolded once. The end index is the start plus the phrase
        // length and is exclusive, so a 5-character phrase at index 10 covers 10 to 15.
        val fullContent = SpannableString(string(R.string.str_valuable_idea_content))
        tvShareIdeas.apply {
            // The contains check keeps indexOf from returning -1, which setSpan would reject as an
            // out-of-range index.
            if (string(R.string.str_valuable_idea_content).contains(string(R.string.content_dollar))){
                fullContent.setSpan(StyleSpan(Typeface.BOLD),fullContent.indexOf(string(R.string.content_dollar)),fullContent.indexOf(string(R.string.content_dollar)) + string(R.string.content_dollar).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (string(R.string.str_valuable_idea_content).contains(string(R.string.content_product_innovator))){
                fullContent.setSpan(StyleSpan(Typeface.BOLD),fullContent.indexOf(string(R.string.content_product_innovator))+1,fullContent.indexOf(string(R.string.content_product_innovator)) + string(R.string.content_product_innovator).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            if (string(R.string.str_valuable_idea_content).contains(string(R.string.content_marketing_innovator_certificate))){
                fullContent.setSpan(StyleSpan(Typeface.BOLD),fullContent.indexOf(string(R.string.content_marketing_innovator_certificate)),fullContent.indexOf(string(R.string.content_marketing_innovator_certificate)) + string(R.string.content_marketing_innovator_certificate).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            text = fullContent
        }

    }

    private fun initListener() {
        ivBack.click {
            onBackPressed()
        }
        tvSend.click {
            // This route string must match the route registered for the innovation idea page, or
            // the navigation cannot resolve it.
            go("/tabAppCenter/innovation_idea")
        }
        csProduct.click {
            preValuableView(csProduct)
        }
        csMarketing.click {
            preValuableView(csMarketing)
        }


    }

    private fun preValuableView(view: View) {
        // The boolean is true only for the product block, so the marketing block passes false. The
        // trailing lambda does nothing.
        PreviewCertificateDialog(this, view == csProduct){}.show()
    }
}
