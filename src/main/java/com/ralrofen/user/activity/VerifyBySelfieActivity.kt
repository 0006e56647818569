/*
 * Walks the user through taking a selfie that copies a guide gesture image, then submits it for
 * verification by one of two upload flows. A non-empty "gesture_pic" intent extra supplies the
 * guide and routes submission through verifyWithoutLogin, which uploads with uploadFile and then
 * calls verifyIdentity with the "verify_key" extra. Without it, the guide comes from
 * getGestureCode and submission goes through verifyPhoto, which uploads with uploadPicture and
 * updates the cached user. The photo is taken on a routed screen started with request code
 * typeCamera. onActivityResult stores the returned asset, and that asset is required before a
 * submit can send anything and causes the back press to ask for confirmation.
 */
package com.ralrofen.user.activity

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.hjq.permissions.OnPermissionCallback
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.VerifyGestureEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.CustomAlertDialog2
import com.ralrofen.common.event.VerifyIdSuccessEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.ImageCompressorUtils
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.permission.PermissionFactor
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.user.R
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class VerifyBySelfieActivity : BaseActivity() {

    /**
     * Guide image URL read from the intent; whether it is empty picks both the guide source in
     * initView and the submit flow in initListener.
     */
    private var gesturePic: String? = null
    /**
     * Set only in onActivityResult; it is the file compressed and uploaded on submit, and while
     * non-null the back press asks before leaving.
     */
    private var uploadPhotoEntity: AssetEntity? = null
    /**
     * Set only when getGestureCode succeeds; its pic takes priority over gesturePic as the guide
     * URL handed to the photo screen.
     */
    private var verifyGestureEntity: VerifyGestureEntity? = null

    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)

    private val ivGuide: ImageView by bind(R.id.ivGuide)

    private val ivResult: ImageView by bind(R.id.ivResult)

    private val tvPrivacyTip: TextView by bind(R.id.tvPrivacyTip)

    private val tvTitle: TextView by bind(R.id.tvTitle)

    private val clVerifyGuide: View by bind(R.id.clVerifyGuide)

    private val tvTakePhoto: TextView by bind(R.id.tvTakePhoto)

    private val tvVerificationTip: TextView by bind(R.id.tvVerificationTip)

    private val clSubmit: View by bind(R.id.clSubmit)

    override fun getLayoutId(): Int {
        return R.layout.activity_verify_by_selfie
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back)
            .click {
                onBackPressed()
            }
        toolbar.center(getString(R.string.label_verify_by_selfie))
        gesturePic = intent.getStringExtra("gesture_pic")
        // An empty or null extra fetches the guide from the server; otherwise the extra is shown
        // directly and the loading view is switched to content straight away.
        if (gesturePic.isNullOrEmpty()) {
            getGestureCode()
        } else {
            dataLoading.showContentView()
            ivGuide.load(
                gesturePic,
                radius = 6.dp2Px(),
                option = "option_corner"
            )
        }
        // A null cached user falls back to gender 0 before the couple check chooses which tip text
        // to show.
        if (TypeConfig.getInstance().isCouple(UserManager.getInstance().user?.gender ?: 0)) {
            tvVerificationTip.text = string(R.string.label_verification_tips_content_couple)
        } else {
            tvVerificationTip.text = string(R.string.label_verification_tips_content)
        }
        initPrivacyTip()
        initListener()
    }

    /**
     * Builds one tappable sentence: the formatted intro text, a policy link opened in the phone
     * browser (base address plus a path from resources), the word "and", a second link routed
     * in-app to the privacy safeguard screen, and a closing period.
     */
    private fun initPrivacyTip() {
        tvPrivacyTip.buildSpannableString {
            addText(
                String.format(
                    string(R.string.new_tips_info_verfy_id_1),
                    string(com.ralrofen.common.R.string.setting_about_copyRight_since),
                ),
                true
            )
            addText(string(com.ralrofen.common.R.string.setting_title_policy), true) {
                config(color(this@VerifyBySelfieActivity, com.ralrofen.common.R.color.text_theme), true, false) {
                    jumpPhoneBrowser(
                        this@VerifyBySelfieActivity,
                        "https://www.app.example/" + string(com.ralrofen.common.R.string.privacyPolicy_url),
                        string(com.ralrofen.common.R.string.label_privacy_policy)
                    )
                }
            }
            addText("and", true)
            addText(string(com.ralrofen.common.R.string.privacyPolicy_title), true) {
                config(color(this@VerifyBySelfieActivity, com.ralrofen.common.R.color.text_theme), true, false) {
                    go("/setting/privacy_safe_guarder")
                }
            }
            addText(".", false)
        }
    }

    private fun initListener() {
        tvTakePhoto.click {
            goToTakePhoto()
        }
        findViewById<View>(R.id.tvRetake).click {
            goToTakePhoto()
        }
        findViewById<View>(R.id.tvSubmit).click {
            // Uses the same gesturePic test as initView, so the submit flow always matches the
            // guide source chosen at start.
            if (gesturePic.isNullOrEmpty()) {
                verifyPhoto()
            } else {
                verifyWithoutLogin()
            }
        }
    }

    /**
     * Login-bound submit: compresses the taken photo, uploads it with uploadPicture, and on
     * success marks the cached user as verified = 2 and canSendVerifyPhoto = 0, posts
     * VerifyIdSuccessEvent, logs two analytics events and closes the screen.
     */
    private fun verifyPhoto() {
        showLoading()

        // The loading dialog is shown before this check, so the path is read only after the dialog
        // is already up.
        val path = uploadPhotoEntity?.path ?: return

        // The photo is compressed before the upload. A compression error removes the loading dialog
        // and shows its message.
        ImageCompressorUtils.compressByCompressor(path, object : ImageCompressorUtils.Callback<File> {
            override fun onSuccess(file: File) {
                file?.let {
                    // The file part is named "IMG_" plus the current millisecond time, so each
                    // upload gets a distinct name.
                    val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                    requestBody.addFormDataPart(
                        "file", "IMG_" + System.currentTimeMillis(),
                        it.asRequestBody("multipart/form-data".toMediaTypeOrNull())
                    )
                    requestBody.addFormDataPart("protect", "1")
                    // photoType 10 is the same value that bindPhoto passes to verifyIdentity in
                    // the other flow.
                    requestBody.addFormDataPart("photoType", "10")
                    ApiService.getApi().uploadPicture(requestBody.build().parts.toMutableList())
                        .compose(RxUtil.ioMain())
                        .subscribe(HttpResultSubscriber(this@VerifyBySelfieActivity, {
                            UserManager.getInstance().user?.verified = 2
                            UserManager.getInstance().user?.canSendVerifyPhoto = 0
                            EventBusHelper.post(VerifyIdSuccessEvent())
                            AnalysisHelper.logEvent(
                                "Verifications_Upload ID Card_Upload_Successful"
                            )
                            FirebaseAnalytics.getInstance(this@VerifyBySelfieActivity).logEvent("Verifications_Upload_ID_Card", null)
                            finish()
                        }, {
                            showError(it)
                        }, {
                            dismissLoading()
                        }))
                }
            }

            override fun onStart() {

            }

            override fun onError(throwable: Throwable) {
                dismissLoading()
                ToastUtils.textToast(throwable.message)
            }
        })
    }

    /**
     * ERROR_VERIFY_PHOTO_FAIL is shown as a dialog with the server message; if that message is
     * null the method returns and nothing is shown. Every other code becomes a toast.
     */
    private fun showError(it: ApiException) {
        if (it.code == ErrorCode.ERROR_VERIFY_PHOTO_FAIL.code) {
            CustomAlertDialog(
                this@VerifyBySelfieActivity,
                content = it.message ?: return,
                rightText = string(com.ralrofen.common.R.string.label_ok),
                rightBtnColor = com.ralrofen.libs.R.color.text_theme
            ).show()
        } else {
            ToastUtils.textToast(it.message)
        }
    }

    companion object {
        /**
         * Request code for the routed camera screen; onActivityResult ignores results with any
         * other code.
         */
        const val typeCamera = 100003
        /**
         * Height in dp that changeGuideImageHeight applies to the guide image once a photo has
         * been taken.
         */
        const val imageHeight = 183   //dp
    }

    /**
     * Asks for storage plus camera permission before routing to the camera screen, so a photo can
     * only be taken after the grant.
     */
    private fun goToTakePhoto() {
        PermissionHelper.requestStorage(this, {
            add(Manifest.permission.CAMERA)
        }, object : OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, all: Boolean) {
                go(
                    "/user/verifyTakePhoto", this@VerifyBySelfieActivity,
                    typeCamera
                ) {
                    // The guide URL falls through in order: verifyGestureEntity.pic if non-empty,
                    // else gesturePic if non-empty, else an empty string.
                    withString(
                        "guideUrl",
                        if (verifyGestureEntity?.pic.isNullOrEmpty()) {
                            if (gesturePic.isNullOrEmpty()) {
                                ""
                            } else {
                                gesturePic
                            }
                        } else {
                            verifyGestureEntity?.pic
                        }
                    )
                }
            }

            // After calling the default handler, shows a camera permission dialog whose allow
            // button opens the app's system settings page.
            override fun onDenied(permissions: MutableList<String>, never: Boolean) {
                super.onDenied(permissions, never)
                CustomAlertDialog2(this@VerifyBySelfieActivity) {
                    setTitle(string(com.ralrofen.common.R.string.permission_camera_title))
                    setContent(string(com.ralrofen.common.R.string.permission_camera_content))
                    setPositiveButton(CustomAlertDialog2.ActionButton().apply {
                        text = string(com.ralrofen.common.R.string.label_allow)
                        click = {
                            PermissionFactor.goToSettingAccessPermission(this@VerifyBySelfieActivity)
                        }
                    })
                    setUppercase(true)
                }.show()
            }
        })
    }

    /**
     * Shows the loading view while the gesture guide is fetched; success stores the entity and
     * loads its picture with 6 dp corners, failure switches to the error view.
     */
    private fun getGestureCode() {
        dataLoading.showLoading()
        ApiService.getApi().getGestureCode()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                dataLoading.showContentView()
                verifyGestureEntity = it
                ivGuide.load(
                    it.pic,
                    radius = 6.dp2Px(),
                    option = "option_corner"
                )
            }, {
                dataLoading.showErrorView()
            }))
    }

    /**
     * Accepts only a result with request code typeCamera, RESULT_OK and a "camera_result" asset;
     * any other result leaves the screen unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == typeCamera && resultCode == RESULT_OK) {
            Flog.v("++onActivityResult  assetsassetsassets++")
            // Swaps the layout into review mode: shows the taken photo, hides the guide block and
            // take-photo button, shows the submit area, changes the title and shrinks the guide
            // image.
            data?.extras?.getParcelable<AssetEntity>("camera_result")?.let {
                uploadPhotoEntity = it
                ivResult.visible()
                ivResult.load(
                    it.path,
                    radius = 6.dp2Px(),
                    option = "option_corner",
                )
                clVerifyGuide.gone()
                tvTakePhoto.gone()
                clSubmit.visible()
                tvTitle.text = string(R.string.label_they_match)
                changeGuideImageHeight()
                Flog.v("++assetsassetsassets++")
            }
        }
    }

    /**
     * Once a photo is held, a back press opens an exit dialog and only its exit button calls the
     * default back handling; cancel keeps the user here.
     */
    override fun onBackPressed() {
        if (uploadPhotoEntity != null) {
            CustomAlertDialog(
                this@VerifyBySelfieActivity,
                title = getString(com.ralrofen.common.R.string.label_quite_verify_title),
                content = getString(com.ralrofen.common.R.string.label_quite_verify_content),
                leftText = getString(com.ralrofen.common.R.string.label_cancel),
                rightText = getString(com.ralrofen.common.R.string.label_exit),
                rightAction = {
                    super.onBackPressed()
                }
            ).show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Reads the current layout params, sets the height to imageHeight converted to pixels (183 dp)
     * and assigns them back so the view is laid out again.
     */
    private fun changeGuideImageHeight() {
        val layoutParams = ivGuide.layoutParams
        layoutParams.height = imageHeight.dp2Px()
        ivGuide.layoutParams = layoutParams
    }

    /**
     * Submit without login: compresses and uploads with uploadFile, then passes the first returned
     * attachId to bindPhoto, which dismisses the loading dialog when it finishes. An empty result
     * list only dismisses loading, and an upload error dismisses it before showError.
     */
    private fun verifyWithoutLogin() {
        showLoading()

        val path = uploadPhotoEntity?.path ?: return

        ImageCompressorUtils.compressByCompressor(path, object : ImageCompressorUtils.Callback<File> {
            override fun onSuccess(file: File) {
                file?.let {
                    val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                    requestBody.addFormDataPart(
                        "file", "IMG_" + System.currentTimeMillis(),
                        it.asRequestBody("multipart/form-data".toMediaTypeOrNull())
                    )
                    requestBody.addFormDataPart("protect", "1")
                    requestBody.addFormDataPart("photoType", "10")
                    ApiService.getApi().uploadFile(requestBody.build().parts.toMutableList())
                        .compose(RxUtil.ioMain())
                        .subscribe(HttpResultSubscriber(this@VerifyBySelfieActivity, {
                            if (it.isNotEmpty())
                                bindPhoto(it[0].attachId)
                            else
                                dismissLoading()
                        }, {
                            dismissLoading()
                            showError(it)
                        }))
                }
            }

            override fun onStart() {

            }

            override fun onError(throwable: Throwable) {
                dismissLoading()
                ToastUtils.textToast(throwable.message)
            }
        })
    }

    /**
     * Links the uploaded attachment to the verify key from the intent, defaulting to an empty
     * string when the extra is absent, with type 10; success shows the notice dialog and loading
     * is dismissed by the third callback.
     */
    private fun bindPhoto(attachId: String) {
        ApiService.getApi().verifyIdentity(
            intent.getStringExtra("verify_key") ?: "",
            10,
            attachId
        )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this@VerifyBySelfieActivity, {
                showNoticeTip()
            }, {
                showError(it)
            }, {
                dismissLoading()
            }))
    }

    /**
     * The standard notice is chosen only when isGold is exactly false; true, or a null cached
     * user, picks the premium text. The success event is posted and the screen closed only when OK
     * is pressed.
     */
    private fun showNoticeTip() {
        CustomAlertDialog(
            this,
            title = string(com.ralrofen.common.R.string.submitted_successfully),
            content = string(
                if (UserManager.getInstance().user?.isGold == false) {
                    com.ralrofen.common.R.string.suspend_verification_notice
                } else {
                    com.ralrofen.common.R.string.suspend_verification_notice_premium
                }
            ),
            rightText = string(com.ralrofen.common.R.string.label_ok),
            rightBtnColor = com.ralrofen.common.R.color.text_theme,
            rightAction = {
                EventBusHelper.post(VerifyIdSuccessEvent())
                finish()
            }).show()
    }
}
