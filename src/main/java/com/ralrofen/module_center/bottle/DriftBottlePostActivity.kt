/*
 * Screen for writing and throwing a drift bottle: text, an optional single photo and an anonymous
 * switch. Text edits, photo choice and the anonymous toggle each refresh the views they affect,
 * and the toolbar THROW button is enabled only once the trimmed text has at least ten characters.
 * Sending is two steps. uploadPhoto first uploads any chosen photo, then postBottle sends the
 * text, the anonymous flag and the returned attach id. A loading indicator spans both calls, and a
 * successful post returns RESULT_OK. Leaving with unsent text or a photo asks for confirmation
 * first.
 */
package com.ralrofen.module_center.bottle

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.net.subscriber.ResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.getDp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.module_center.R
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class DriftBottlePostActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_drift_bottle_post
    }

    private val anonymously by bind<ImageView>(R.id.anonymously)
    private val bottomContainer by bind<LinearLayout>(R.id.bottom_container)
    private val content by bind<EditText>(R.id.content)
    private val deletePhoto by bind<ImageView>(R.id.ivDelete)
    private val photoView by bind<ThemeImageView>(R.id.iv_photo)
    /**
     * Set from the toolbar in initView before any call to updateRightView, which reads it.
     */
    private lateinit var rightText: TextView
    /**
     * Null means no photo is chosen. It is set only by the gallery result and cleared only by the
     * delete dialog.
     */
    private var photoEntity: AssetEntity? = null
    override fun initView() {
        getToolbar().apply {
            left(id = com.ralrofen.common.R.drawable.icon_back).click { onBackPressed() }
            center("THROW BOTTLE")
            rightText = right("THROW")
        }
        // The enabled state already blocks short text, but the length is checked again before the
        // upload starts.
        rightText.click {
            if (checkEnable()) {
                uploadPhoto()
            }
        }
        // The view's selected state is the anonymous flag that postBottle sends as 1 or 0. Syncing
        // the background here keeps the first draw consistent with it.
        anonymously.isSelected = false
        bindAnonymouslyBg()
        anonymously.click {
            anonymously.isSelected = !anonymously.isSelected
            bindAnonymouslyBg()
        }
        // The minimum count of 10 matches the threshold in checkEnable. Every text change
        // re-evaluates the THROW button.
        content.wrapperContent(this, {
            minCount = 10
            maxCount = 1000
            alwaysShow = true
            padding = Rect(15.getDp().toInt(), 8.getDp().toInt(), 15.getDp().toInt(), 0)
        }, {
            updateRightView()
            true
        })
        // A chosen photo cannot be replaced by tapping it. It must be deleted first.
        photoView.click {
            if (photoEntity != null) {
                return@click
            }
            PermissionHelper.requestByPhoto(this) {
                // Request code 10001 is the one onActivityResult accepts. The gallery is limited
                // to one selection.
                go("/common/gallery", this, 10001) {
                    withBoolean("text_show", false)
                    withBoolean("show_bottom_tip", false)
                    withInt("max_selected_size", 1)
                    withIntegerArrayList("select_type", arrayListOf(1))
                }
            }
            hiddenInputMethod()
        }
        deletePhoto.click {
            // The left button, labelled label_yes, clears the photo. The right button, labelled
            // label_cancel, only closes the dialog.
            val message = R.string.label_delete_photo_tip.string()
            val ok = com.ralrofen.common.R.string.label_cancel.string()
            val cancel = com.ralrofen.common.R.string.label_yes.string()
            CustomAlertDialog(this@DriftBottlePostActivity, content = message, rightText = ok, leftText = cancel, leftAction = {
                photoEntity = null
                changePhotoView()
            }).show()

        }
        updateRightView()
    }

    /**
     * With a photo, padding and the colour filter are removed so the image fills the view in its
     * own colours. Without one, a 40dp-padded add_photo placeholder is tinted black.
     */
    private fun changePhotoView() {
        photoEntity?.let {
            photoView.setPadding(0, 0, 0, 0)
            deletePhoto.visible()
            photoView.load(it.path)
            photoView.clearColorFilter()
        } ?: run {
            deletePhoto.gone()
            val padding = 40.dp2Px()
            photoView.setPadding(padding, padding, padding, padding)
            photoView.setFixedColor(Color.BLACK)
            photoView.setImageResource(com.ralrofen.common.R.drawable.add_photo)
        }
        updateRightView()
    }

    /**
     * The toggle's selected state picks both the icon and the bottom bar colour.
     */
    private fun bindAnonymouslyBg() {
        if (anonymously.isSelected) {
            anonymously.setImageResource(R.drawable.bottle_anonymously_open)
            bottomContainer.setBackgroundColor(
                color(com.ralrofen.common.R.color.color_f0eefe)
            )
        } else {
            anonymously.setImageResource(R.drawable.bottle_anonymously_close)
            bottomContainer.setBackgroundColor(
                color(com.ralrofen.common.R.color.color_f6f6f6)
            )
        }
    }

    /**
     * Leading and trailing whitespace does not count. For example, "  hello world  " trims to 11
     * characters and passes, while "   hi   " trims to 2 and fails.
     */
    private fun checkEnable(): Boolean {
        return content.text.trim().length >= 10
    }

    private fun updateRightView() {
        if (checkEnable()) {
            rightText.setTextColor(color(com.ralrofen.common.R.color.text_theme))
            rightText.isEnabled = true
        } else {
            rightText.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
            rightText.isEnabled = false
        }
    }

    /**
     * The photo is sent as a single multipart part named "file" with the name "IMG_" plus the
     * current milliseconds. The returned entries' attachIds are joined with ", " into one string.
     * If the upload fails, the loading is dismissed and nothing is posted.
     */
    private fun uploadPhoto() {
        hiddenInputMethod()
        photoEntity?.apply {
            val file = File(this.path)
            val mForm = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            val reqBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM).addFormDataPart(
                    "file",
                    "IMG_" + System.currentTimeMillis(),
                    mForm
                )
            showLoading()
            ApiService.api.uploadFile(reqBody.build().parts.toMutableList()).compose(RxUtil.ioMain())
                .subscribe(
                    HttpResultSubscriber(
                        onSuccess = {
                            postBottle(it.joinToString { it.attachId })
                        }, onError = {
                            ToastUtils.textToast(it.message)
                            dismissLoading()
                        }
                    ))
        } ?: run {
            // With no photo, the bottle is posted directly with a null attach id.
            showLoading()
            postBottle(null)
        }

    }

    /**
     * The same trimmed text that checkEnable measured is sent. Both the success and failure paths
     * dismiss the loading that uploadPhoto showed.
     */
    private fun postBottle(attachId: String?) {
        ApiService.api.postBottle(
            content.text.trim().toString(),
            if (anonymously.isSelected) 1 else 0,
            attachId
        ).compose(RxUtil.ioMain())
            .subscribe(ResultSubscriber(this, onSuccess = {
                AnalysisHelper.logEvent("AppCenter_DriftBottles_Throw")
                dismissLoading()
                setResult(Activity.RESULT_OK)
                finish()
            }, onFailed = {
                dismissLoading()
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * Cancelled results and empty selections leave the current photo unchanged. Only the first
     * selected asset is used.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10001) {
            if (resultCode == Activity.RESULT_OK) {
                val selects =
                    data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
                if (!selects.isNullOrEmpty()) {
                    photoEntity = selects[0]
                    changePhotoView()
                }
            }
        }
    }

    /**
     * The toolbar back icon also routes here, so both exits go through the unsaved-content check.
     */
    override fun onBackPressed() {
        showBackConfirmDialog()
    }

    private fun showBackConfirmDialog() {
        // Whitespace-only text with no photo counts as empty and exits without a prompt.
        if (content.text.trim().isNotEmpty() || photoEntity != null) {
            val message = R.string.label_bottle_leave_tip.string()
            val cancel = com.ralrofen.common.R.string.label_discard.string().uppercase()
            val ok = com.ralrofen.common.R.string.label_cancel.string()
            // The left button, labelled with the uppercased discard text, finishes the screen. The
            // right button, labelled label_cancel, does nothing and keeps the draft.
            CustomAlertDialog(
                this@DriftBottlePostActivity,
                content = message,
                rightText = ok,
                leftText = cancel,
                rightAction = {},
                leftAction = {
                    finish()
                }
            ).show()
        } else {
            finish()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Touches outside the text field and the anonymous toggle hide the keyboard. The event is
        // still dispatched normally afterwards.
        hideInputWhenTouchOtherView(ev, mutableListOf(content, anonymously))
        return super.dispatchTouchEvent(ev)
    }
}
