/*
 * Shows the outcome held in the activity-scoped MatchOrNotViewModel and lets the user save it or
 * start over. resultLiveData fills the photo and the suggestion text. The try-again button sets
 * toUploadLiveData, which the activity turns into a switch back to the upload page.
 * saveToAlbumLiveData, written by the activity's toolbar icon, triggers saveToPhoto, which
 * captures the image area and suggestion texts and stores the bitmap in the album.
 */
package com.ralrofen.module_center.match_not

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.activityViewModels
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.screenshot
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.saveToAlbum
import com.ralrofen.module_center.R
import android.view.View

class MatchOrNotResultFragment: BaseFragment() {
    override val layoutResId: Int = R.layout.fragment_match_or_not_result

    private val ivPhoto by bind<ImageView>(R.id.iv_photo)
    private val tvSugTitle by bind<TextView>(R.id.tv_match_not_image_sug)
    private val tvSugContent by bind<TextView>(R.id.et_match_not_image_sug)
    private val btnTryAgain by bind<Button>(R.id.btn_try_again)
    private val csImage by bind<ConstraintLayout>(R.id.cs_image)
    private val ivLogo by bind<ImageView>(R.id.iv_logo)
    private val viewModel by activityViewModels<MatchOrNotViewModel>()
    override fun initView(root: View) {
        initObs()
        btnTryAgain.click {
            AnalysisHelper.logEvent("matchOrNot_tryAgain_Click")
            viewModel.toUploadLiveData.value = true
        }
        AnalysisHelper.logEvent("AppCenter_MatchorNotImage_Page_View")
        AnalysisHelper.logEvent("matchOrNot_enter_success")
    }

    private fun initObs() {
        with(viewModel) {
            // it.first is handed to load for the photo and it.second supplies the suggestion.
            // LiveData replays its latest value to a new observer, so a recreated view shows the
            // last result again.
            resultLiveData.observe(viewLifecycleOwner) {
                tvSugContent.text = it.second.suggestion
                ivPhoto.load(it.first)
            }
            // A value held from before this view was created has already been handled.
            var skipHeldValue = saveToAlbumLiveData.value != null
            // Example: the user saves once, leaving true held. If this view is later recreated,
            // the replayed true only clears the flag, and the next icon tap saves as usual. With
            // nothing held, the flag starts false and the first tap saves.
            saveToAlbumLiveData.observe(viewLifecycleOwner) {
                if (skipHeldValue) {
                    skipHeldValue = false
                    return@observe
                }
                AnalysisHelper.logEvent("matchOrNot_save_click")
                saveToPhoto()
            }
        }
    }

    private fun saveToPhoto() {
        // The logo is made visible just for the screenshot call and hidden right after, so it can
        // appear in the capture without staying on screen.
        val views = listOf(csImage to null, tvSugTitle to null, tvSugContent to null)
        ivLogo.visible()
        val bitmap = views.screenshot()
        ivLogo.gone()
        // The file name is the current time in milliseconds plus .jpg, so saves made in different
        // milliseconds get distinct names.
        bitmap.saveToAlbum(requireContext(), "${System.currentTimeMillis()}.jpg", R.string.app_name.string())
        ToastUtils.textToast(
            com.ralrofen.common.R.string.label_picture_saved_album.string(),
            toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS
        )
        AnalysisHelper.logEvent("matchOrNot_save_success")
    }
}
