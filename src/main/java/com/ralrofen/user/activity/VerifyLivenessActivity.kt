/*
 * Screen that lets the user choose between video liveness verification and ID-photo verification.
 * Both paths first pass through checkMainPhoto, which sends a logged-in user without profile
 * photos to an upload prompt instead. The video path requests camera, audio and storage
 * permissions and then launches the compose liveness screen. Its result comes back as a
 * LivenessStateEvent on the main thread. The activity registers with the event bus in initView,
 * unregisters in onDestroy, and blocks leaving while forced verification steps remain.
 */
package com.ralrofen.user.activity

import android.Manifest
import android.content.Intent
import android.text.TextUtils
import android.widget.Button
import android.widget.TextView
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.XXPermissions
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.LivenessStateEvent
import com.ralrofen.common.manager.ForceVerifyManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VerifyLivenessActivity : BaseActivity() {
    private val tvTips by bind<TextView>(R.id.tv_tips)
    private val tvWhy by bind<CustomUnderlineTextView>(R.id.tv_why)
    private val tvVerifyPhoto by bind<TextView>(R.id.tv_verify_photo)
    private val btnVerifyAws by bind<Button>(R.id.btn_verify_aws)
    private val tvFeedback by bind<CustomUnderlineTextView>(R.id.tv_feedback)

    /**
     * Empty when the launching intent carried no verify_key; goVerifyPhoto uses emptiness to
     * choose which extras to send, while the liveness screen receives it as is.
     */
    private var verifyKey: String = ""
    /**
     * Read once in initView; when true the ID-photo option is hidden and the toolbar title names
     * only selfie video.
     */
    private var hiddenVerifyId = false

    /**
     * Requested together on the video path; onDenied also checks this list to decide whether a
     * permanent denial concerns video capture.
     */
    private val videoPermissions =
        arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

    /**
     * Built on the first tap of tvWhy and then reused; the dialog closes itself with hide, so the
     * same instance can be shown again.
     */
    private val verifyTipsDialog: VerifyTipsDialog by lazy { VerifyTipsDialog(this) }


    override fun getLayoutId(): Int = R.layout.activity_verify_liveness

    override fun initView() {
        // Paired with unregister in onDestroy, so LivenessStateEvent reaches this screen for its
        // whole life.
        EventBusHelper.register(this)
        verifyKey = intent.getStringExtra("verify_key") ?: ""
        hiddenVerifyId = intent.getBooleanExtra("NEED_HIDDEN_VERIFY_ID", false)
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).apply {
            // Hidden exactly when onBackPressed would block: for example, flag 1 with a step count
            // of 2 hides the button, while flag 1 with a count of 0 shows it.
            visible(UserManager.getInstance().user?.mandatoryVerificationFlag != 1 || ForceVerifyManager.getInstance().needForceVerifyStepCount <= 0)
            click { finish() }
        }

        if (hiddenVerifyId) {
            toolbar.center(string(R.string.label_verify_by_selfie_video))
        } else {
            toolbar.center(string(R.string.label_verify_by_video_or_id))
        }
        tvVerifyPhoto.visible(!hiddenVerifyId)
        tvTips.text = string(R.string.label_verify_by_aws, string(com.ralrofen.common.R.string.setting_about_copyRight_since))
        btnVerifyAws.click {
            // Permissions are requested only after the main-photo check passes.
            checkMainPhoto {
                requestCameraPermission()
            }
        }
        tvVerifyPhoto.click { goVerifyPhoto() }
        tvWhy.click { verifyTipsDialog.show() }
        tvFeedback.click {
            go("/setting/feedback") {
                withLong("key_default_topic", 16)
            }
        }
    }

    private fun goVerifyPhoto() {
        checkMainPhoto {
            //上报用户选择Verify方式
            val param = HashMap<String, String>()
            param.put("Verified Type", "ID Card")
            AnalysisHelper.logEvent("Verifications_Choose_verify_type", param)
            // With no key the ID screen gets only the suspension flag; with a key it also gets the
            // key and support_photo set to false.
            if (TextUtils.isEmpty(verifyKey)) {
                go("/user/verifyId") {
                    // is_account_suspended is forwarded from this activity's own intent,
                    // defaulting to false.
                    withBoolean(
                        "is_account_suspended",
                        intent.getBooleanExtra("is_account_suspended", false)
                    )
                }
            } else {
                go("/user/verifyId") {
                    withString("verify_key", verifyKey)
                    withBoolean("support_photo", false)
                    withBoolean(
                        "is_account_suspended",
                        intent.getBooleanExtra("is_account_suspended", false)
                    )
                }
            }
        }
    }

    /**
     * Runs success unless a logged-in user has no profile photos; when not logged in, a null user
     * or an empty photo list still reaches success.
     */
    private fun checkMainPhoto(success: () -> Unit) {
        val isLogin = UserManager.getInstance().isLogin
        val user = UserManager.getInstance().user
        // A null user and a null or empty photo list are treated alike.
        if (user == null || user.photos.isNullOrEmpty()) {
            if (isLogin) {
                showUploadMainPhotoDialog()
                return
            }
        }
        success()
    }

    private fun showUploadMainPhotoDialog() {
        // Only the right button acts; it starts the photo permission flow that leads to the
        // add-photo screen.
        CustomAlertDialog(
            this,
            content = string(com.ralrofen.common.R.string.verify_profile_need_photo_tips),
            rightText = string(R.string.label_UPLOAD),
            leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
            leftBtnColor = com.ralrofen.common.R.color.color_666666,
            contentColor = com.ralrofen.common.R.color.text_theme,
            rightAction = {
                requestPhotoPermission()
            }
        ).show()
    }

    private fun requestCameraPermission() {
        // The builder lambda adds the video permissions to what requestStorage asks for, so a
        // single request covers them all.
        PermissionHelper.requestStorage(
            this,
            {
                addAll(videoPermissions)
            },
            object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                    // Partial grants do nothing here; the compose screen starts only when every
                    // requested permission was granted.
                    if (allGranted) {
                        //授权成功
                        val intent = Intent().setClassName(this@VerifyLivenessActivity, "com.ralrofen.user.activity.VerifyLivenessComposeActivity")
                        intent.putExtra("verify_key", verifyKey)
                        startActivity(intent)
                    }
                }

                override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                    super.onDenied(permissions, doNotAskAgain)
                    // A settings prompt appears only for permanent denials that include a video
                    // permission; other denials get only the default handling from super.
                    if (doNotAskAgain && permissions.any { it in videoPermissions }) {
                        CustomAlertDialog(
                            this@VerifyLivenessActivity,
                            string(R.string.title_record_permission_dialog),
                            string(R.string.content_record_permission_dialog),
                            rightText = string(R.string.go_to_settings),
                            rightAction = {
                                XXPermissions.startPermissionActivity(
                                    this@VerifyLivenessActivity,
                                    permissions
                                )
                            }
                        ).show()
                    }
                }
            }
        )
    }

    private fun requestPhotoPermission() {
        PermissionHelper.requestByPhoto(
            this
        ) {
            // Reached only through requestByPhoto's callback; asks for a single photo with
            // multi-select turned off.
            go("/common/addPhoto") {
                withBoolean("text_show", true)
                withBoolean("support_mutable", false)
                withInt("photo_type", 700)
                withInt("max_selected_size", 1)
            }
        }
    }

    override fun onBackPressed() {
        // Same condition that hides the toolbar back button; while steps remain, back shows the
        // force-verify tip instead of leaving.
        if (UserManager.getInstance().user?.mandatoryVerificationFlag == 1 &&
            ForceVerifyManager.getInstance().needForceVerifyStepCount > 0
        )
        {
            ForceVerifyManager.getInstance().showForceVerifyTipDialog(this)
        }else{
            super.onBackPressed()
        }
    }

    /**
     * Delivered on the main thread so dialogs can be shown directly; success closes this chooser,
     * and failure offers ID verification, which again passes through checkMainPhoto.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVerifyLivenessEvent(event: LivenessStateEvent){
        // 根据视频验证结果提示
        if (event.isSuccess){
            finish()
        }else{
            // 校验失败弹窗
            CustomAlertDialog(
                this,
                content = string(R.string.label_liveness_error_tip),
                rightText = string(R.string.label_verify_by_id),
                leftText = string(com.ralrofen.common.R.string.label_maybe_later),
                rightAction = {
                    goVerifyPhoto()
                },
                leftAction = {},
            ).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy, so the activity stays subscribed until this line.
        EventBusHelper.unregister(this)
    }

}
