/*
 * Collects a photo of an ID card plus a first and last name, uploads the compressed photo and asks
 * the server to check it, then hands the attachment id and normalized names to the activity-scoped
 * UserCertifiedViewModel. Picking a photo in the gallery route comes back through
 * onActivityResult, which previews it and runs an upload-and-check pass that publishes nothing.
 * Pressing Continue runs the same pass with publishing enabled. The typed names are mirrored into
 * SharedPreferences on every edit, so they survive leaving the screen, and are cleared once a
 * check succeeds. selectedImagePath is the shared state that gates the Continue button, and it is
 * reset on every upload or check failure.
 */
package com.ralrofen.user.fragment

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.activityViewModels

import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.setTextEx
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.fragmentNavigation
import com.ralrofen.common.router.with
import com.ralrofen.common.util.ImageCompressorUtils
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.user.R
import com.ralrofen.user.viewmodel.UserCertifiedViewModel

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

class VerifyIdInfoFragment : BaseFragment() {
    override val layoutResId: Int get() {
        return R.layout.fragment_verify_id_info
    }

    private val ivPhoto by bind<ImageView>(R.id.iv_id_card)
    private val ivAddPhoto by bind<ImageView>(R.id.iv_add_photo)
    private val etFirstName by bind<EditText>(R.id.et_first_name)
    private val etLastName by bind<EditText>(R.id.et_last_name)
    private val ivDelete by bind<ImageView>(R.id.iv_delete)
    private val btnContinue by bind<Button>(R.id.btn_continue)
    private val tvTip by bind<TextView>(R.id.tv_tip)

    /**
     * Scoped to the host activity, so the Triple posted to idInfoSuccess is visible to every
     * fragment of that activity that shares this view model.
     */
    private val viewModel by activityViewModels<UserCertifiedViewModel>()

    /**
     * An empty string means no photo; verifyInputInfo treats it as not ready, and deletePhoto
     * resets the field to it.
     */
    private var selectedImagePath = ""

    /**
     * Falls back to 3 when the activity or the extra is missing; only 0 switches the tip to the
     * annual income wording.
     */
    private var verifyType = 3

    override fun initView(root: View) {
        verifyType = activity?.intent?.getIntExtra(
            "Income_Verify_Type", 3
        ) ?: 3
        if (verifyType == 0) {
            tvTip.text = R.string.label_verify_annual_income_name.string()
        } else {
            tvTip.text = R.string.label_verify_name.string()
        }
        ivPhoto.click {
            toPhoto()
        }
        ivDelete.click {
            deletePhoto()
        }
        btnContinue.click {
            uploadIdPhoto(true)
        }

        // Restores names saved on an earlier visit; the watchers are attached only after this, so
        // the restore does not pass through them.
        etFirstName.setTextEx(SharedPreferenceUtil.get("key_verify_first_name", ""))
        etLastName.setTextEx(SharedPreferenceUtil.get("key_verify_last_name", ""))

        // Caps each name at 22 characters; the filter cuts longer pasted text to 22.
        etFirstName.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(22)))
        etFirstName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Saves after every edit, so even a half-typed name is kept, then re-evaluates the
            // Continue button.
            override fun afterTextChanged(s: Editable?) {
                SharedPreferenceUtil.put("key_verify_first_name", s.toString())
                verifyInputInfo()
            }
        })
        etLastName.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(22)))
        etLastName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                SharedPreferenceUtil.put("key_verify_last_name", s.toString())
                verifyInputInfo()
            }
        })
    }

    /**
     * Builds a new list of the two name fields on each access.
     */
    val hideKeyBordInput: List<View>
        get() = mutableListOf(etFirstName, etLastName)

    /**
     * Continue is enabled only when both names contain a non-blank character and a photo path is
     * set; a first name of three spaces, for example, trims to empty and keeps the button
     * disabled.
     */
    private fun verifyInputInfo() {
        val enable =
            etFirstName.text.trim().isNotEmpty() && etLastName.text.trim()
                .isNotEmpty() && selectedImagePath.isNotEmpty()
        btnContinue.isEnabled = enable
        btnContinue.setTextColor(if (enable) color(com.ralrofen.common.R.color.text_theme) else color(com.ralrofen.common.R.color.button_disable_bg))
    }

    /**
     * The gallery is set up for a single image of selection type 1 with the ID camera enabled, and
     * it is opened with request code 10001, which onActivityResult matches.
     */
    private fun toPhoto() {
        PermissionHelper.requestByPhoto(requireContext()) {
            val postcard = ARouter.getInstance().build("/common/gallery").with {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withBoolean("review_show", false)
                withBoolean("use_id_camera", true)
                withInt("max_selected_size", 1)
                withIntegerArrayList("select_type", arrayListOf(1))
            }
            fragmentNavigation(postcard, 10001)
        }
    }

    /**
     * Restores the placeholder image and the empty path, then re-runs the button check; every
     * upload or check failure comes through here, so the user has to pick the photo again.
     */
    private fun deletePhoto() {
        ivPhoto.setImageResource(com.ralrofen.common.R.drawable.image_profile_license_gray)
        ivAddPhoto.visible(true)
        ivDelete.gone()
        selectedImagePath = ""
        verifyInputInfo()
    }

    // Only when idInfoSuccess is true is the checked ID info published to the view model
    private fun uploadIdPhoto(idInfoSuccess: Boolean) {
        // The loading indicator stays up through compression, upload and the check call, and is
        // dismissed by whichever step ends the chain.
        showLoading()
        ImageCompressorUtils.compressByCompressor(selectedImagePath, object :
            ImageCompressorUtils.Callback<File> {
            override fun onStart() {

            }

            override fun onSuccess(result: File) {
                result?.let {
                    val postBody: MultipartBody.Builder = MultipartBody.Builder().setType(
                        MultipartBody.FORM
                    )
                    val body: RequestBody = it.asRequestBody("multipart/form-data".toMediaTypeOrNull())
                    // The file part name is IMG_ followed by the current time in milliseconds, so
                    // each upload gets a different name.
                    postBody.addFormDataPart("file", "IMG_" + System.currentTimeMillis(), body)
                    postBody.addFormDataPart("protect", "1")
                    postBody.addFormDataPart("photoType", "3")
                    // Only the first entry of the upload response is used; its attachId is passed
                    // to checkAttachId, which continues the chain.
                    ApiService.api.uploadFileTest(postBody.build()).compose(RxUtil.ioMain())
                        .subscribe(HttpResultSubscriber(onSuccess = { data ->
                            val attachId = data[0].attachId
                            checkAttachId(attachId, idInfoSuccess)
                        }, onError = {
                            dismissLoading()
                            deletePhoto()
                            showErrorDialog(it)
                        }))
                }
            }

            // A compression failure clears the photo and toasts the exception message; it does not
            // go through showErrorDialog.
            override fun onError(throwable: Throwable) {
                dismissLoading()
                deletePhoto()
                ToastUtils.textToast(throwable.message)
            }
        })
    }

    private fun checkAttachId(attachId: String, idInfoSuccess: Boolean) {
        // On success the saved names are cleared from preferences on both passes, but the view
        // model is updated only on the Continue pass. Names are trimmed and inner runs of
        // whitespace are collapsed, so "  Ana   Maria " becomes "Ana Maria".
        ApiService.api.checkVaLidId(attachId).compose(RxUtil.ioMain()).subscribe(
            HttpResultSubscriber(this, onSuccess = {
                SharedPreferenceUtil.put("key_verify_first_name", "")
                SharedPreferenceUtil.put("key_verify_last_name", "")
                val firstName =
                    etFirstName.text.toString().trim().replace("\\s+".toRegex(), " ")
                val lastName = etLastName.text.toString().trim().replace("\\s+".toRegex(), " ")
                if (idInfoSuccess) {
                    viewModel.idInfoSuccess.value = Triple(attachId, firstName, lastName)
                }
            }, onError = {
                dismissLoading()
                deletePhoto()
                showErrorDialog(it)
            }, onComplete = {
                dismissLoading()
            }))
    }

    /**
     * A photo-verification failure code shows the server message in a dialog with an OK button,
     * and nothing is shown if the message is null; any other code is toasted.
     */
    private fun showErrorDialog(it: ApiException) {
        if (it.code == ErrorCode.ERROR_VERIFY_PHOTO_FAIL.code) {
            it.message?.let { msg ->
                CustomAlertDialog(
                    context = requireContext(),
                    content = msg,
                    rightText = com.ralrofen.common.R.string.label_ok.string(),
                    rightBtnColor = com.ralrofen.libs.R.color.text_theme
                ).show()
            }
        } else {
            ToastUtils.textToast(it.message)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores results from other requests and cancelled picks.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            val list = data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
            if (list?.isNotEmpty() == true) {
                // Only the first selected asset is used; an empty path leaves the screen
                // unchanged.
                selectedImagePath = list.first().path
                if (selectedImagePath.isNotEmpty()) {
                    ivPhoto.load(selectedImagePath)
                    ivAddPhoto.gone()
                    ivDelete.visible(true)
                    verifyInputInfo()
                    // Checks the photo right away without publishing, so a rejected photo is
                    // cleared before the user presses Continue.
                    uploadIdPhoto(false)
                }
            }
        }
    }
}
