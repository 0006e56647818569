/*
 * Shows the result of the millionaire or billionaire test, using state from the activity-scoped
 * MillionaireTestViewModel. The score picks a band of text and image, and the type picks
 * millionaire wording (for 1 or unset) or billionaire wording. initView wires the buttons, renders
 * once, and fixes the share URL from the type. Save-photo stitches the result views into an album
 * image, and each share icon sends that URL.
 */
package com.ralrofen.module_center.millionairetest

import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.screenshot
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.saveToAlbum
import com.ralrofen.module_center.R

class MillionaireTestResultFragment : BaseFragment() {
    /**
     * Scoped to the activity, so type and score written by other screens in the same activity are
     * read here, and currentPage written here is visible to them.
     */
    private val millionaireTestViewModel: MillionaireTestViewModel by activityViewModels()
    private val tvScore by bind<TextView>(R.id.tv_score)
    private val tvContent by bind<TextView>(R.id.tv_content)
    private val ivScore by bind<ImageView>(R.id.iv_score)
    private val finishBtn by bind<TextView>(R.id.finishBtn)
    private val tvTryAgain by bind<TextView>(R.id.tv_try_again)
    private val tvSavePhoto by bind<TextView>(R.id.tv_save_photo)
    private val shotLogo by bind<View>(R.id.shot_logo)
    private val ivShareFacebook by bind<ImageView>(R.id.ivShareFacebook)
    private val ivShareTwitter by bind<ImageView>(R.id.ivShareTwitter)
    private val ivSharePinterest by bind<ImageView>(R.id.ivSharePinterest)
    private val ivShareTumblr by bind<ImageView>(R.id.ivShareTumblr)
    /**
     * Empty until initView builds it from type; goToShare only runs from click handlers registered
     * after that point.
     */
    private var shareUrl =""
    override val layoutResId: Int = R.layout.fragment_millionaire_test_result

    override fun initView(root: View) {
        tvScore.keepOriginTextSize(24f)
        finishBtn.click {
            requireActivity().finish()
        }
        val color = color(com.ralrofen.common.R.color.text_theme)
        tvTryAgain.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.label_try_again), false) {
                config(color, true, false)
            }
        }
        tvSavePhoto.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.label_save_photo), false) {
                config(color, true, false)
            }
        }
        tvTryAgain.click {
            // Null type counts as 1, so the event is tagged as the millionaire variant unless type
            // holds some other value.
            AnalysisHelper.logEvent(if(millionaireTestViewModel.type.value?:1==1)"AppCenter_Mi_Retake_Click" else "AppCenter_Bi_Retake_Click")
            // Retake does not navigate from here; it only publishes the test page path to the
            // shared currentPage.
            millionaireTestViewModel.currentPage.value="/tabAppCenter/main_millionaire_test"
        }
        tvSavePhoto.click {
            // Capture the result views into one centered image
            val bitmap= listOf(Pair(tvScore,null),Pair(ivScore,null),Pair(tvContent,null),Pair(shotLogo,null)).screenshot(gravity = Gravity.CENTER)
            // The file name comes from the current millisecond time, so repeated saves get
            // distinct names.
            bitmap.saveToAlbum(requireContext(), "${System.currentTimeMillis()}.jpg",string(R.string.app_name))
            ToastUtils.textToast("Saved successfully", toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
        }
        // Re-renders whenever the shared score changes while this fragment's lifecycle is active.
        millionaireTestViewModel.score.observe(this){
            setData(it)
        }
        // Also renders straight away, falling back to 0.0 when no score is set yet, which lands in
        // the below-30 band.
        val score=millionaireTestViewModel.score.value?:0.0
        setData(score)
        // Only type 2 selects the billionaire page; 1, any other value or null all get the
        // millionaire one.
        shareUrl="https://www.app.example/"+if(millionaireTestViewModel.type.value==2)"BillionaireTest" else "millionaireTest"
        ivShareFacebook.click { goToShare() }
        ivShareTwitter.click { goToShare() }
        ivSharePinterest.click { goToShare() }
        ivShareTumblr.click { goToShare() }
    }

    /**
     * Sends the URL as plain ACTION_SEND text without a chooser; all four share icons use this
     * same intent.
     */
    private fun goToShare(){
        val share_intent = Intent()
        share_intent.action = Intent.ACTION_SEND
        share_intent.putExtra(Intent.EXTRA_TEXT, shareUrl)
        share_intent.type = "text/plain"
        startActivity(share_intent )
    }

    /**
     * Maps the score into five bands: below 30, 30–50, 50–70, 70–90, and 90 or more, each with an
     * inclusive lower bound. For example, 45 shows the fixed "40%" chance with the low-score
     * image, and 72 shows "80%" with the middle image. Type 1 or null uses millionaire text, and
     * any other type uses billionaire text.
     */
    private fun setData(score:Double) {
        val type= millionaireTestViewModel.type.value?:1
        if (score < 30) {
            if(type==1){
                tvScore.text = string(R.string.string_millionaire_result_less_30)
                tvContent.text = string(R.string.string_millionaire_test_less30)
            }else{
                // This is the only band that formats the real score, so 12.5 shows as "12.5%", and
                // only for a non-1 type.
                tvScore.text = string(R.string.you_have_chance, "${score}%")
                tvContent.text = string(R.string.string_billionaire_test_less30)
            }
            ivScore.setImageResource(R.drawable.millionaire_test_low_score)
        } else if (score >= 30 && score < 50) {
            tvScore.text = string(R.string.you_have_chance, "40%")
            ivScore.setImageResource(R.drawable.millionaire_test_low_score)
            if(type==1) {
                tvContent.text = string(R.string.string_millionaire_test_40)
            }else{
                tvContent.text = string(R.string.string_billionaire_test_40)
            }
        } else if (score >= 50 && score < 70) {
            tvScore.text = string(R.string.you_have_chance, "60%")
            ivScore.setImageResource(R.drawable.millionaire_test_low_score)
            if(type==1) {
                tvContent.text = string(R.string.string_millionaire_test_60)
            }else{
                tvContent.text = string(R.string.string_billionaire_test_60)
            }
        } else if (score >= 70 && score < 90) {
            tvScore.text = string(R.string.you_have_chance, "80%")
            ivScore.setImageResource(R.drawable.millionaire_test_milldle)
            if(type==1) {
                tvContent.text = string(R.string.string_millionaire_test_80)
            }else{
                tvContent.text = string(R.string.string_billionaire_test_80)
            }
        } else if (score >= 90) {
            // The top band is the only one whose image also depends on type.
            if(type==1) {
                tvScore.text = string(R.string.millionaire_test_title_100)
                tvContent.text = string(R.string.string_millionaire_test_100)
                ivScore.setImageResource(R.drawable.millionaire_test_full_marks)
            }else{
                tvScore.text = string(R.string.billionaire_test_title_100)
                tvContent.text = string(R.string.string_billionaire_test_100)
                ivScore.setImageResource(R.drawable.billionaire_test_full_marks)
            }
        }
    }
}
