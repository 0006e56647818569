/*
 * Shows an ID photo picked for identity verification, lets the user replace it, and uploads it.
 * Tapping the upload button calls verifyPhoto when the user is logged in and verifyWithoutLogin
 * otherwise, and both compress the image before sending a multipart form. A logged-in upload
 * either sends only the file and finishes, or sends it as a verification picture and updates the
 * cached user. A logged-out upload sends the file and then binds the returned attach id through
 * bindPhoto. Replacement photos arrive as EventBus events, so the register in initView and the
 * unregister in onDestroy must stay paired.
 */
package com.ralrofen.user.activity

import android.net.Uri
import android.os.Build
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.event.VerifyIdSuccessEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ImageCompressorUtils
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Screen that previews the ID photo and runs the upload. Every verification success ends in
 * showNoticeTip, whose dialog closes the screen.
 */
class VerifyIdPreviewActivity : BaseActivity() {

    private val ivPreview by bind<ImageView>(R.id.ivPreview)
    private val btnUploadVerify by bind<Button>(R.id.btnUploadVerify)
    private val btnRetry by bind<Button>(R.id.btnRetry)
    private val tvUpdatePhoto by bind<TextView>(R.id.tvUpdatePhoto)

    /**
     * Set from the intent in initView, then overwritten by onEvent whenever the user picks a
     * replacement photo.
     */
    private lateinit var verifyPhotoPath: String
    /**
     * When true, a logged-in upload only stores the file and finishes, without changing user state
     * or posting an event.
     */
    private var onlyUploadPhoto = false

    /**
     * Passed on to the add-photo screen as "support_photo" by jumpAddPhoto.
     */
    private var supportPhoto = true

    /**
     * True on API 29 and above. It is computed once, on first use in initView.
     */
    private val isAndroidQ by lazy {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_verify_id_preview
    }

    override fun initView() {

        // Defaults to true when the caller did not set the extra.
        supportPhoto = intent.getBooleanExtra("support_photo", true)

        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            onBackPressed()
        }
        toolbar.center(getString(R.string.verify_photo))

        verifyPhotoPath = intent?.extras?.getString(VERIFY_ID_PHOTO_PATH).toString()
        onlyUploadPhoto =
            intent.extras != null && intent.extras!!.getBoolean(ONLY_UPLOAD_PHOTO, false)
        // On Android Q and above the path is run through Uri.parse and turned back into a string
        // before it is loaded.
        if (isAndroidQ) {
            verifyPhotoPath = Uri.parse(verifyPhotoPath).toString()
        }

        // The preview uses a 16dp corner radius, and onEvent repeats it for replacement photos.
        ivPreview.load(verifyPhotoPath, radius = 16.dp2Px())

        btnUploadVerify.isEnabled = true

        initListener()
        // Registering lets onEvent receive the photo chosen on the add-photo screen.
        EventBusHelper.register(this)
    }

    private fun initListener() {
        tvUpdatePhoto.click {
            jumpAddPhoto()
        }
        btnRetry.click {
            jumpAddPhoto()
        }
        // The login state is checked at tap time, so the flow follows whoever is logged in when
        // the button is pressed.
        btnUploadVerify.click {
            if (UserManager.instance.isLogin) {
                verifyPhoto()
            } else {
                verifyWithoutLogin()
            }
        }
    }

    private fun verifyPhoto() {
        // The loading indicator shown here is hidden by the compression error callback or by the
        // upload subscriber.
        showLoading()
        ImageCompressorUtils.compressByCompressor(verifyPhotoPath, object : ImageCompressorUtils.Callback<File> {
            override fun onSuccess(result: File) {
                result?.let {
                    val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                    val body = it.asRequestBody("multipart/form-data".toMediaTypeOrNull())
                    // The part name is "IMG_" plus the current time in milliseconds, so each
                    // upload gets a different file name.
                    builder.addFormDataPart("file", "IMG_" + System.currentTimeMillis(), body)
                    builder.addFormDataPart("protect", "1")
                    // This branch leaves out photoType and, on success, only finishes the screen.
                    if (onlyUploadPhoto) {
                        ApiService.api.uploadFile(builder.build().parts.toMutableList())
                            .compose(RxUtil.ioMain())
                            .subscribe(
                                HttpResultSubscriber(
                                    this@VerifyIdPreviewActivity,
                                    { finish() },
                                    { exception -> showError(exception) },
                                    { dismissLoading() })
                            )
                    } else {
                        // photoType 3 is also the type that bindPhoto passes to verifyIdentity in
                        // the logged-out flow.
                        builder.addFormDataPart("photoType", "3")
                        ApiService.api.uploadPicture(builder.build().parts.toMutableList())
                            .compose(RxUtil.ioMain())
                            .subscribe(
                                HttpResultSubscriber(this@VerifyIdPreviewActivity, {
                                    // Updates the cached user in place so other screens see the
                                    // pending verification without a reload.
                                    UserManager.instance.getUser()?.let { user ->
                                        user.verified = 2
                                    }
                                    //不能再上传或更改照片
                                    UserManager.instance.getUser()?.let { user -> user.canSendVerifyPhoto = 0 }
                                    // Other screens learn about the successful submission through
                                    // this event.
                                    EventBusHelper.post(VerifyIdSuccessEvent())

                                    AnalysisHelper.logEvent(
                                        "Verifications_Upload ID Card_Upload_Successful"
                                    )
                                    FirebaseAnalytics.getInstance(this@VerifyIdPreviewActivity)
                                        .logEvent("Verifications_Upload_ID_Card", null)

                                    showNoticeTip()
                                }, {
                                    showError(it)
                                }, {
                                    // The third callback hides the loading indicator for this
                                    // subscriber.
                                    dismissLoading()
                                })
                            )
                    }
                }

            }

            // Left empty because showLoading was already called before compression started.
            override fun onStart() {}
            // A compression failure hides the loading indicator and shows its message; the user
            // stays on this screen.
            override fun onError(throwable: Throwable) {
                dismissLoading()
                ToastUtils.textToast(throwable.message)
            }
        })
    }

    /**
     * For the verify-photo-fail code, a dialog that cannot be dismissed by tapping outside shows
     * the server message, and OK closes the screen. If that message is null, nothing is shown. Any
     * other code appears only as a toast.
     */
    private fun showError(exception: ApiException) {
        if (exception.code == ErrorCode.ERROR_VERIFY_PHOTO_FAIL.code) {
            exception.message?.let { message ->
                CustomAlertDialog(
                    this,
                    content = message,
                    rightText = string(com.ralrofen.common.R.string.label_ok),
                    rightBtnColor = com.ralrofen.libs.R.color.text_theme,
                    canceledOutSide = false,
                    rightAction = {
                        finish()
                    }
                ).show()
            }
        } else {
            ToastUtils.textToast(exception.message)
        }
    }

    /**
     * Asks for photo permission first and opens the add-photo screen only when the callback runs.
     * Single selection and photo_type 200 are requested, and onEvent filters on the same 200.
     */
    private fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(this) {
            go("/common/addPhoto") {
                withBoolean("support_photo", supportPhoto)
                withBoolean("support_mutable", false)
                withInt("photo_type", 200)
                withBoolean("show_bottom_tip", false)
                withBoolean("support_edit", false)
                withString("title", string(R.string.label_upload_your_id))
            }
        }
    }

    /**
     * Runs on the main thread because it updates the ImageView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectedMutablePhotoEvent) {
        if (event.photoType == 200) {
            // Only the first selected photo is used, which matches the single selection requested
            // in jumpAddPhoto.
            verifyPhotoPath = event.photos[0].path!!
            ivPreview.load(verifyPhotoPath, radius = 16.dp2Px())
        }
    }

    /**
     * Unregisters from the EventBus, pairing with the register in initView.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    /**
     * The toolbar back icon also routes here, so every back action asks for confirmation. Exit
     * finishes the screen and the other button leaves the user on it.
     */
    override fun onBackPressed() {
        CustomAlertDialog(
            this,
            string(R.string.label_verify_quite_title),
            string(R.string.label_verify_quite_content),
            string(R.string.label_exit),
            string(com.ralrofen.libs.R.string.label_CANCEL),
            canceledOutSide = false,
            rightAction = {
                finish()
            }
        ).show()
    }

    companion object {
        /**
         * Intent extra keys that callers use to pass the photo path and the upload-only flag.
         */
        const val VERIFY_ID_PHOTO_PATH = "VERIFY_ID_PHOTO_PATH"
        const val ONLY_UPLOAD_PHOTO = "ONLY_UPLOAD_PHOTO"
    }

    /**
     * Logged-out flow: it uploads through uploadFile with photoType 3, then links the returned
     * attachment to the verification request through bindPhoto.
     */
    private fun verifyWithoutLogin() {
        showLoading()
        ImageCompressorUtils.compressByCompressor(
            verifyPhotoPath,
            object : ImageCompressorUtils.Callback<File> {
                override fun onSuccess(result: File) {
                    if (result != null) {
                        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                        val body = result.asRequestBody("multipart/form-data".toMediaTypeOrNull())
                        builder.addFormDataPart("file", "IMG_" + System.currentTimeMillis(), body)
                        builder.addFormDataPart("protect", "1")
                        builder.addFormDataPart("photoType", "3")

                        ApiService.api.uploadFile(builder.build().parts.toMutableList())
                            .compose(RxUtil.ioMain())
                            .subscribe(
                                HttpResultSubscriber(this@VerifyIdPreviewActivity, {
                                    // loading stays until bindPhoto completes
                                    if (it.isNotEmpty()) {
                                        // Only the first returned attachment is bound. An empty
                                        // result hides the loading indicator and shows no message.
                                        bindPhoto(it[0].attachId)
                                    } else {
                                        dismissLoading()
                                    }
                                }, { exception ->
                                    dismissLoading()
                                    // This subscriber has no completion callback, so the error
                                    // path must hide the loading indicator itself.
                                    showError(exception)
                                })
                            )
                    }
                }

                override fun onStart() {}

                // As in verifyPhoto, a compression failure keeps the user on this screen.
                override fun onError(throwable: Throwable) {
                    dismissLoading()
                    ToastUtils.textToast(throwable.message)
                }
            })
    }

    private fun bindPhoto(attachId: String) {
        // The key comes from the launching intent, and an empty string is sent when the extra is
        // missing.
        val verifyKey = intent.getStringExtra("verify_key") ?: ""
        // The arguments are the key, type 3 and the attachment id returned by uploadFile.
        ApiService.api.verifyIdentity(verifyKey, 3, attachId)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(this, {
                    // No cached user is updated here because nobody is logged in.
                    EventBusHelper.post(VerifyIdSuccessEvent())
                    showNoticeTip()
                }, { exception ->
                    showError(exception)
                }, {
                    dismissLoading()
                })
            )
    }

    /**
     * Picks the notice text. A logged-in user who is gold, or whose user object is null, gets the
     * premium notice. Everyone else, including logged-out users, gets the standard one. For
     * example, a logged-in user with isGold false sees suspend_verification_notice.
     */
    private fun showNoticeTip() {
        val message = if (UserManager.instance.isLogin) {
            val user = UserManager.instance.getUser()
            if (user == null || user.isGold) {
                com.ralrofen.common.R.string.suspend_verification_notice_premium
            } else {
                com.ralrofen.common.R.string.suspend_verification_notice
            }
        } else {
            com.ralrofen.common.R.string.suspend_verification_notice
        }
        // The dialog cannot be dismissed by tapping outside, so the screen closes only through OK.
        CustomAlertDialog(
            this,
            title = string(com.ralrofen.common.R.string.submitted_successfully),
            content = string(message),
            rightText = string(com.ralrofen.common.R.string.label_ok),
            canceledOutSide = false,
            rightBtnColor = com.ralrofen.common.R.color.text_theme,
            rightAction = {
                finish()
            }
        ).show()
    }
}
