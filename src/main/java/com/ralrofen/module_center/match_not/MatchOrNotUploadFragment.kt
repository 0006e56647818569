/*
 * Lets the user pick one photo, edit it and preview it, then compresses and uploads it and asks
 * the server for a suggestion on the uploaded image. Control runs from a click into choosePhoto,
 * which chains a photo chooser into an editor and stores the edited path in currentPhoto. The
 * upload button then drives uploadFile, which sends the file and passes the first returned photo
 * to suggestionImage. One loading dialog spans both requests and is dismissed when the suggestion
 * arrives or either request fails. The final path and suggestion are published through the
 * activity-scoped view model.
 */
package com.ralrofen.module_center.match_not

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.activityViewModels

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.picker.MediaPicker
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.module_center.R

class MatchOrNotUploadFragment : BaseFragment() {

    private val flAdd by bind<LinearLayout>(R.id.fl_add)
    private val ivPhoto by bind<ImageView>(R.id.iv_photo)
    private val tvUpdatePhoto by bind<TextView>(R.id.tv_update_photo)
    private val btnUpload by bind<Button>(R.id.btn_upload)
    /**
     * Scoped to the host activity, so anything else in that activity observing resultLiveData
     * receives the result posted here.
     */
    private val viewModel by activityViewModels<MatchOrNotViewModel>()

    /**
     * Path of the edited image; it stays empty until the editor returns, and only that branch
     * enables the upload button.
     */
    private var currentPhoto = ""
    /**
     * Created on the first upload and reused for later uploads.
     */
    private var loadingDialog: MatchNotUploadingDialog? = null
    /**
     * Counts every call to choosePhoto, whether from the add area or the change-photo text.
     */
    private var uploadCount = 0

    override val layoutResId: Int = R.layout.fragment_match_or_not_upload

    override fun initView(root: View) {
        flAdd.click {
            AnalysisHelper.logEvent("matchOrNot_upload_click")
            choosePhoto()
        }
        tvUpdatePhoto.click {
            choosePhoto()
        }
        btnUpload.click {
            uploadFile(currentPhoto)
        }
    }

    private fun choosePhoto() {
        // The check is for equality, so the extra event is logged only on the third call, not on
        // later ones.
        uploadCount++
        if (uploadCount == 3) {
            AnalysisHelper.logEvent("matchOrNot_upload_more_click")
        }
        // Two picker steps run in sequence: choose at most one photo, then open the editor on that
        // photo's path.
        MediaPicker.with(requireContext(), this)
            .byChoosePhoto()
            .setMaxSelect(1)
            .onResult {
                // An empty selection, such as a cancelled chooser, stops here without opening the
                // editor.
                if (it.isEmpty()) return@onResult
                MediaPicker.with(requireContext(), this)
                    .byEdit()
                    .setImagePath(it[0].path)
                    .onResult {
                        if (it.isNotEmpty()) {
                            // Only the edited image path is kept; the empty add area is swapped
                            // for the preview and the change link, and upload is enabled.
                            currentPhoto = it[0].imagePath
                            ivPhoto.load(currentPhoto, radius = 8.dp2Px())
                            flAdd.gone()
                            ivPhoto.visible()
                            tvUpdatePhoto.visible()
                            btnUpload.isEnabled = true
                        }
                    }
                    .launch()
            }
            .launch()
    }

    private fun uploadFile(path: String) {
        if (loadingDialog == null) {
            loadingDialog = MatchNotUploadingDialog(requireContext())
        }
        loadingDialog?.show()
        // Compresses the single path, then turns the builder it provides into the multipart list
        // the upload call takes.
        CompressorPhoto().startByBody(this, listOf(path)) {
            ApiService.api.uploadFile(it.build().parts.toMutableList())
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this, {
                    // Only the first returned photo is used for the suggestion request; the dialog
                    // stays open through that second call.
                    if (it.isNotEmpty()) {
                        AnalysisHelper.logEvent("AppCenter_MatchorNotImage_Submit_Image")
                        suggestionImage(it[0])
                    }
                }, {
                    // An upload failure ends the chain here, so no suggestion is requested.
                    loadingDialog?.dismiss()
                    ToastUtils.textToast(it.message)
                }))
        }
    }

    private fun suggestionImage(photo: PhotoEntity) {
        // The suggestion is requested by the attachment id the upload returned.
        ApiService.api.aiSuggestionMatchOrNot(photo.attachId)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                loadingDialog?.dismiss()
                AnalysisHelper.logEvent("matchOrNot_upload_success")
                // Pairs the local edited path with the suggestion so observers get the image
                // together with its result.
                viewModel.resultLiveData.value = Pair(currentPhoto, it)
            }, {
                loadingDialog?.dismiss()
                ToastUtils.textToast(it.message)
            }))
    }
}
