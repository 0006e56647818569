/*
 * Lets the user attach an ID photo and a handheld-ID selfie, upload each, and submit both for
 * verification. Tapping a preview records the slot in currentPhoto and opens the shared add-photo
 * screen. The chosen photo comes back as a SelectedMutablePhotoEvent, which onEvent filters and
 * passes to uploadPhoto. An uploaded ID photo is kept only after checkAttachId accepts it, while a
 * selfie is kept at once. Submit is enabled only when both attach ids are set. EventBus
 * registration in initView is paired with unregistration in onDestroy.
 */
package com.ralrofen.user.activity

import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.data.entity.PhotoEntity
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
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VerifyHandheldIdActivity : BaseActivity() {

    private val tvTitleTip by bind<TextView>(R.id.tv_v_photo_tips)
    private val btnSubmit by bind<Button>(R.id.btn_submit)
    private val ivLicense by bind<ImageView>(R.id.iv_license)
    private val ivHandheld by bind<ImageView>(R.id.iv_handheld)

    private val ivIdAdd by bind<ImageView>(R.id.iv_id_add)
    private val ivIdClear by bind<ImageView>(R.id.iv_id_clear)

    private val ivHandheldAdd by bind<ImageView>(R.id.iv_handheld_add)
    private val ivHandheldClear by bind<ImageView>(R.id.iv_handheld_clear)

    /**
     * Slot awaiting a photo: 0 is the ID photo, 1 is the selfie, -1 is none. Both onEvent and the
     * upload callback read it, so if the user taps a clear button during an upload, the result is
     * dropped and only the loader is dismissed.
     */
    private var currentPhoto = -1
    /**
     * Only ever false in this class, so the add-photo screen always gets support_photo=false.
     */
    private var supportPhoto = false

    /**
     * Local file paths, used only to show previews after an upload succeeds.
     */
    private var identityIdPhotoPath = ""
    private var selfieIdPhotoPath = ""

    /**
     * Server attach ids; these, not the paths, are sent on submit and gate the button.
     */
    private var identityId = ""
    private var selfieId = ""

    companion object {
        /**
         * onEvent compares incoming events against these two values, so photos picked for other
         * screens are ignored.
         */
        private const val HOLD_ID_TYPE = -1
        private const val HOLD_ID_OPEN_FORM = "holdId"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_verify_handheld_id
    }

    override fun initView() {
        // Must happen before any add-photo screen is opened, or the selection event would be
        // missed.
        EventBusHelper.register(this)
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(string(R.string.label_verify_by_id_or_video))

        tvTitleTip.text = string(
            R.string.label_verify_by_video_or_id_tip_year,
            string(com.ralrofen.common.R.string.setting_about_copyRight_since)
        )

        btnSubmit.click {
            verifyPhoto()
        }

        ivLicense.click {
            // The slot is set before navigating because the returning event carries no slot of its
            // own.
            currentPhoto = 0
            jumpAddPhoto(true)
        }

        ivHandheld.click {
            currentPhoto = 1
            jumpAddPhoto(false)
        }

        // Resets this slot's state and preview, then re-runs checkBtn so submit turns off again.
        ivIdClear.click {
            currentPhoto = -1
            identityId = ""
            identityIdPhotoPath = ""
            ivIdAdd.visible()
            ivIdClear.gone()
            ivLicense.load(com.ralrofen.common.R.drawable.ic_id_sample_add)
            checkBtn()
        }
        ivHandheldClear.click {
            currentPhoto = -1
            selfieId = ""
            selfieIdPhotoPath = ""
            ivHandheldAdd.visible()
            ivHandheldClear.gone()
            ivHandheld.load(com.ralrofen.common.R.drawable.ic_handheld_sample_add)
            checkBtn()
        }
    }

    /**
     * Opens the add-photo route only after photo permission is granted. It asks for a single,
     * uneditable photo, tagged with HOLD_ID_TYPE and HOLD_ID_OPEN_FORM for onEvent to match.
     */
    private fun jumpAddPhoto(showRect: Boolean) {
        PermissionHelper.requestByPhoto(this) {
            go("/common/addPhoto") {
                withBoolean(
                    "support_photo",
                    supportPhoto
                )
                withBoolean(
                    "support_mutable",
                    false
                )
                withInt("photo_type", HOLD_ID_TYPE)
                withString(
                    "add_photo_open_from_key",
                    HOLD_ID_OPEN_FORM
                )
                withBoolean(
                    "show_bottom_tip",
                    false
                )
                withBoolean(
                    "support_edit",
                    false
                )

                withString(
                    "title",
                    string(R.string.label_upload_your_id)
                )
            }
        }
    }

    private fun verifyPhoto() {
        // On success, the cached user is marked verified=2 and canSendVerifyPhoto=0,
        // VerifyIdSuccessEvent is posted for other screens, and the result dialog is shown.
        ApiService.getApi().verifyPhotoByHand(identityId, selfieId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                UserManager.getInstance().user?.verified = 2
                UserManager.getInstance().user?.canSendVerifyPhoto = 0
                EventBusHelper.post(VerifyIdSuccessEvent())
                showNoticeTip()
            }, onError = {
                showError(it)
            }))
    }

    /**
     * Picks the dialog text. A logged-out user, or a user whose isGold() is false, gets the
     * standard notice. Otherwise the premium notice is used: for example, logged in with user null
     * gives null == false, which is false, so the premium text shows. Closing the dialog finishes
     * the screen.
     */
    private fun showNoticeTip() {
        //判断是否是会员
        Log.d("showNoticeTip isLogin", (!UserManager.getInstance().isLogin).toString())
        Log.d("showNoticeTip isGold", UserManager.getInstance().user?.isGold().toString())
        CustomAlertDialog(this,
            title = string(com.ralrofen.common.R.string.submitted_successfully),
            leftText = string(com.ralrofen.common.R.string.label_ok),
            leftBtnColor = com.ralrofen.common.R.color.text_theme,
            leftAction = {
                finish()
            },
            content = if (!UserManager.getInstance().isLogin ||
                UserManager.getInstance().user?.isGold() == false){
                string(com.ralrofen.common.R.string.suspend_verification_notice)
            }else{
                string(com.ralrofen.common.R.string.suspend_verification_notice_premium)
            }
        ).show()
    }

    /**
     * Shows the loader, compresses the image, and uploads it as a multipart form. The form holds a
     * file part named IMG_ plus the current millis, and a protect=1 field. Only the first returned
     * PhotoEntity is used.
     */
    private fun uploadPhoto(photoPath: String) {
        showLoading()
        ImageCompressorUtils.compressByCompressor(photoPath, object :
            ImageCompressorUtils.Callback<File> {
            override fun onStart() {

            }

            override fun onSuccess(file: File) {
                if (file == null) {
                    return
                }
                val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
                val fileRQ: RequestBody =
                    file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
                builder.addFormDataPart("file", "IMG_" + System.currentTimeMillis(), fileRQ)
                builder.addFormDataPart("protect", "1")
                ApiService.getApi().uploadFile(builder.build().parts.toMutableList())
                    .compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber<MutableList<PhotoEntity>>(this@VerifyHandheldIdActivity,
                        onSuccess = { list ->
                            if (list.isNotEmpty()) {
                                val photoEntity = list[0]
                                // An ID photo stays under the loader until checkAttachId validates
                                // it.
                                if (currentPhoto == 0) {
                                    checkAttachId(photoEntity.attachId)
                                } else if (currentPhoto == 1) {
                                    // The selfie is accepted without a server check and previewed
                                    // from the local path saved in onEvent.
                                    ivHandheldAdd.gone()
                                    ivHandheldClear.visible()
                                    ivHandheld.load(selfieIdPhotoPath)
                                    selfieId = photoEntity.attachId
                                    checkBtn()

                                    dismissLoading()
                                } else {
                                    dismissLoading()
                                }
                            } else {
                                dismissLoading()
                            }
                        }, onError = {
                            showError(it)
                            dismissLoading()
                        })
                    )
            }

            // Compression failure ends the flow with a toast, and no id changes.
            override fun onError(throwable: Throwable) {
                dismissLoading()
                ToastUtils.textToast(throwable.message)
            }
        })

    }

    /**
     * identityId and the preview are set only on success. On error the id stays empty, so submit
     * stays disabled.
     */
    private fun checkAttachId(attachId: String) {
        ApiService.getApi().checkVaLidId(attachId).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = {
                ivIdAdd.gone()
                ivIdClear.visible()
                ivLicense.load(identityIdPhotoPath)
                identityId = attachId
                checkBtn()
                dismissLoading()
            }, onError = {
                dismissLoading()
                showError(it)
            }, onComplete = {
                dismissLoading()
            }))
    }

    private fun checkBtn() {
        // Both ids are needed: for example, an id of "abc" with an empty selfie id leaves the
        // button disabled.
        btnSubmit.isEnabled = identityId.isNotEmpty() && selfieId.isNotEmpty()
    }

    private fun showError(it: ApiException) {
        // A verification-photo failure shows the server message in a dialog, and nothing at all if
        // the message is null. Every other error is a toast.
        if (it.code == ErrorCode.ERROR_VERIFY_PHOTO_FAIL.code) {
            it.message?.let { msg ->
                CustomAlertDialog(
                    this,
                    content = msg,
                    leftText = string(com.ralrofen.common.R.string.label_ok),
                    leftBtnColor = com.ralrofen.libs.R.color.text_theme,
                    leftAction = {

                    }).show()
            }
        } else {
            ToastUtils.textToast(it.message)
        }
    }

    /**
     * Runs on the main thread, so views can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectedMutablePhotoEvent) {
        if (event.photos.isNotEmpty()) {
            //校验来源
            if (event.openFrom == HOLD_ID_OPEN_FORM) {
                if (event.photoType == HOLD_ID_TYPE) {
                    // Only the first selected photo is used, and a null path is ignored.
                    val filePaths = (event.photos[0]).path
                    if (filePaths != null) {
                        // The path is stored per slot, but the upload runs even when currentPhoto
                        // is -1. In that case the upload result only dismisses the loader.
                        if (currentPhoto == 0) {
                            identityIdPhotoPath = filePaths
                        } else if (currentPhoto == 1) {
                            selfieIdPhotoPath = filePaths
                        }
                        uploadPhoto(filePaths)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops event delivery to a destroyed activity.
        EventBusHelper.unregister(this)
    }
}
