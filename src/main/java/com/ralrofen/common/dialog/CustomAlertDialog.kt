/*
 * Builds a one- or two-button alert dialog from constructor options, and offers factory helpers
 * for the app's recurring prompts. The init block installs the layout and fills the title, content
 * and buttons in that order, then applies styling overrides, so later steps win over earlier ones.
 * Each button dismisses the dialog before running its callback, while a back press or an outside
 * tap runs cancelAction. Some helpers chain a button to a network call that updates the shared
 * user record and posts an event. showWithLifecycle can delay showing until the lifecycle resumes,
 * and show and dismiss detach that observer.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.event.ProfileHideChangeEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.CustomUnderlineSpan
import com.ralrofen.common.util.MasonClickableSpan
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.otherwise
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.extend.yes
import com.ralrofen.libs.permission.PermissionFactor
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.ScreenUtil
import java.util.Locale

/**
 * Any text argument left empty hides its view. Color arguments are color resource ids checked
 * against -1, and size arguments are sp values used only when above 0. Font arguments are font
 * resource ids loaded through the application context. Example: empty rightText with leftText set
 * shows only the left button, hides the divider and gives that button the single-button
 * background.
 */
class CustomAlertDialog(
    context: Context, title: String = "", content: String = "", rightText: String = "",
    leftText: String = "", pan: SpannableString = SpannableString(""), contentNeedPan: Boolean = false,
    canceledOutSide: Boolean = true, isWhiteBgTitle: Boolean = false, isLeftAlign: Boolean = false,
    leftBtnColor: Int = -1, rightBtnColor: Int = -1, contentFont: Int? = null, titleFont: Int? = null, contentGravity: Int = Gravity.CENTER,
    isContentAllCaps: Boolean = true, uppercaseContent: Boolean = true, titleGravity: Int = Gravity.CENTER, rightFont: Int? = null, leftFont: Int? = null,
    contentColor: Int = -1, leftTextSize: Int = 0, rightTextSize: Int = 0, titleTextSize: Int = 0, private val rightAction: (() -> Unit)? = null,
    private val leftAction: (() -> Unit)? = null, private val cancelAction: (() -> Unit)? = null, isTitleAllCaps: Boolean = true
) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    /**
     * Views inside dialog_custom_alert; init only touches them after setContentView has installed
     * that layout.
     */
    private val titleTV by bind<TextView>(R.id.tv_title)
    private val contentTV by bind<TextView>(R.id.content)
    private val rightButton by bind<Button>(R.id.btn_right)
    private val leftButton by bind<TextView>(R.id.btn_left)
    /**
     * Divider between the two buttons; it is hidden as soon as either button is hidden.
     */
    private val split by bind<View>(R.id.split)


    /**
     * Helpers that return Unit call show() themselves, while helpers that return Dialog hand it
     * back unshown for the caller to show.
     */
    companion object {

        // A single Allow button in the theme color opens the app's permission settings after the
        // dialog closes. Because a title is set, the content's all-caps setting is left to the
        // layout.
        fun showPhotoAccessDialog(context: Context) {
            CustomAlertDialog(context,
                title = string(R.string.permission_photo_title),
                content = context.getString(R.string.permission_photo_content, string(R.string.app_name)),
                leftText = string(R.string.label_allow),
                leftBtnColor = R.color.text_theme,
                leftAction = { PermissionFactor.goToSettingAccessPermission(context) }
            ).show()
        }

        // Right-only dialog whose button just closes it; the label is uppercased with the default
        // locale.
        fun showWhyMatchesExpiredDialog(context: Context){
            CustomAlertDialog(context,
                title = string(R.string.why_it_expires_title),
                content = string(R.string.why_it_expires_content),
                rightText = string(R.string.got_it).uppercase()
            ).show()
        }

        // Same layout as the photo prompt; the app name fills the format argument of the camera
        // text.
        fun showCameraAccessDialog(context: Context) {
            CustomAlertDialog(context,
                title = string(R.string.permission_camera_title),
                content = string(R.string.permission_camera_content, string(R.string.app_name)),
                leftText = string(R.string.label_allow),
                leftBtnColor = R.color.text_theme,
                leftAction = { PermissionFactor.goToSettingAccessPermission(context) }
            ).show()
        }

        // Same Allow-to-settings flow, with text from the combined camera and microphone string.
        fun showCameraAndMicrophoneDialog(context: Context) {
            CustomAlertDialog(context,
                title = string(R.string.permission_camera_title),
                content = context.getString(R.string.permission_camera_and_microphone_content, string(R.string.app_name)),
                leftText = string(R.string.label_allow),
                leftBtnColor = R.color.text_theme,
                leftAction = { PermissionFactor.goToSettingAccessPermission(context) }
            ).show()
        }

        fun showMicrophoneDialog(context: Context) {
            CustomAlertDialog(
                context,
                title = string(R.string.permission_microphone_title),
                content = context.getString(
                    R.string.permission_microphone_content,
                    string(R.string.app_name)
                ),
                leftText = string(R.string.label_allow),
                leftBtnColor = R.color.text_theme,
                leftAction = { PermissionFactor.goToSettingAccessPermission(context) }
            ).show()
        }

        // Two-button prompt with no title. Because uppercaseContent keeps its default,
        // isContentAllCaps = false turns all caps off on the content. Unhide calls unHideProfile,
        // which passes owner to the request subscriber.
        fun getHiddenProfileDialog(
            context: Context,
            owner: LifecycleOwner? = null,
            rightFun: (() -> Unit)? = null
        ): Dialog {
            return CustomAlertDialog(
                context,
                content = context.getString(R.string.hide_profile_tips), rightText = string(R.string.unhide),
                leftText = string(R.string.label_cancel), leftBtnColor = R.color.color_666666, isContentAllCaps = false,
                rightAction = { unHideProfile(owner, rightFun) }
            )

        }

        // Same texts as getHiddenProfileDialog, but Unhide only runs the caller's rightFun, and no
        // request is made here.
        fun getDealBySelfHiddenProfileDialog(
            context: Context,
            rightFun: (() -> Unit)? = null
        ): Dialog {
            return CustomAlertDialog(
                context,
                content = context.getString(R.string.hide_profile_tips), rightText = string(R.string.unhide),
                leftText = string(R.string.label_cancel), leftBtnColor = R.color.color_666666, isContentAllCaps = false,
                rightAction = rightFun
            )

        }
        // A title plus a single themed button that only closes the dialog.
        fun getUserHiddenProfileDialog(context: Context):Dialog{
            return CustomAlertDialog(
                context,
                title = context.getString(R.string.user_profile_hidden),
                content = context.getString(R.string.user_profile_hidden_tip), leftText = string(R.string.got_it),
                leftBtnColor = R.color.text_theme
            )
        }

        // canceledOutSide = false makes the dialog ignore back presses and outside taps, so the
        // confirm button is the only way to close it; that button runs rightFun.
        fun getDisableAccountDialog(
            context: Context,
            rightFun: (() -> Unit)? = null
        ): Dialog {

            return CustomAlertDialog(
                context, title = context.getString(R.string.disable_account_dialog_title),
                content = context.getString(R.string.disable_account_dialog_tip,
                    string(R.string.app_name)),
                leftText = context.getString(R.string.label_confirm), canceledOutSide = false,
                leftAction = rightFun
            )
        }

        // Continue first runs rightAction synchronously, then starts the unblock request; rightFun
        // and blockFinishAction run later from its callbacks.
        fun getUnblockDialog(
            context: Context,
            userId: String,
            owner: LifecycleOwner? = null,
            rightFun: (() -> Unit)? = null,
            rightAction: (() -> Unit)? = null,
            blockFinishAction: (() -> Unit)? = null
        ): Dialog {
            return CustomAlertDialog(
                context,
                content = context.getString(R.string.you_must_unblock_to_use_feature),
                rightText = string(R.string.label_continue),
                leftText = string(R.string.label_cancel),
                leftBtnColor = R.color.color_666666, rightBtnColor = R.color.text_theme,
                uppercaseContent = false,
                rightAction = {
                    rightAction?.invoke()
                    unblockUser(userId, owner, rightFun, blockFinishAction)
                }
            )
        }

        // The single OK button runs the rightAction callback. Passing uppercaseContent = false
        // leaves the content's all-caps setting to the layout.
        fun getPendingStateDialog(
            context: Context,
            owner: LifecycleOwner? = null,
            uppercaseContent: Boolean = true,
            rightFun: (() -> Unit)? = null,
            rightAction: (() -> Unit)? = null
        ): Dialog {
            return CustomAlertDialog(
                context,
                title = "",
                content = "Your photo is being verified, please wait patiently.",
                leftText = string(R.string.label_ok),
                contentNeedPan = false,
                leftBtnColor = R.color.text_theme,
                uppercaseContent = uppercaseContent,
                leftAction = {
                    rightAction?.invoke()
                }
            )
        }

        // Chooses the privacy field from the current user's hiddenGender: above 0 sends
        // hidden_gender, otherwise hidden_all, each with value 0L. On success, a true result
        // stores 0 in the matching field and a false result stores 1. The event and rightFun
        // follow either way, so rightFun runs whether or not the result was true. Errors only show
        // a toast.
        private fun unHideProfile(owner: LifecycleOwner?, rightFun: (() -> Unit)?) {

            val hiddenGender = UserManager.instance.user!!.hiddenGender
            val hiddenType = if (hiddenGender > 0) "hidden_gender" else "hidden_all"
            ApiService.api.setProfilePrivacy(hiddenType, 0L)
                .compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(owner, {
                    if (hiddenGender > 0) {
                        UserManager.instance.user?.hiddenGender = if (it.result) 0 else 1
                    } else {
                        UserManager.instance.user?.hidden = if (it.result) 0 else 1
                    }
                    // Posted after the local user record is updated, so any subscriber that reads
                    // the record sees the new flag.
                    EventBusHelper.post(ProfileHideChangeEvent())
                    rightFun?.invoke()

                }, {
                    ToastUtils.textToast(it.message)
                }))
        }

        // rightFun runs only when the response reports result true. blockFinishAction is handed to
        // onComplete, and failures are shown as a toast.
        private fun unblockUser(
            userId: String,
            owner: LifecycleOwner?,
            rightFun: (() -> Unit)?,
            blockFinishAction: (() -> Unit)? = null
        ) {
            ApiService.api.unblockUser(userId).compose(RxUtil.ioMain())
                .subscribe(
                    HttpResultSubscriber(owner = owner, onSuccess = {
                        if (it.result) rightFun?.invoke()

                    }, onError = {
                        ToastUtils.textToast(it.message)
                    }, onComplete = {
                        blockFinishAction?.invoke()
                    })
                )
        }

        // A null or empty contentStr falls back to the default discard text. canSave switches the
        // right label between save and cancel, and the left discard label is uppercased in code.
        // Both callbacks run after the dialog has been dismissed.
        fun getDiscardDialog(
            context: Context, canSave: Boolean = false, contentStr: String? = null,
            rightAction: (() -> Unit)? = null,
            leftAction: (() -> Unit)? = null
        ): Dialog {
            return CustomAlertDialog(
                context,
                content = if (contentStr == null || contentStr.isEmpty()) string(R.string.label_discard_your_changes) else contentStr,
                rightText = if (canSave) string(R.string.label_save_up) else string(R.string.label_cancel),
                leftText = string(R.string.label_discard).uppercase(),
                uppercaseContent = false,
                rightAction = {
                    rightAction?.invoke()
                },
                leftAction = {
                    leftAction?.invoke()
                }
            )
        }

        // Leave confirmation with fixed English texts; KEEP EDITING runs rightAction and LEAVE
        // runs leftAction.
        fun getCommentTipsDialog(
            context: Context,
            rightAction: (() -> Unit)? = null,
            leftAction: (() -> Unit)? = null
        ): Dialog {
            return CustomAlertDialog(
                context,
                content = "Are you sure you want to leave this page without completing your comment?",
                rightText = "KEEP EDITING",
                leftText = "LEAVE",
                uppercaseContent = false,
                rightAction = {
                    rightAction?.invoke()
                },
                leftAction = {
                    leftAction?.invoke()
                }
            )
        }

        // Builds content with a tappable, underlined feedback phrase and returns the dialog
        // unshown.
        fun showLiveSupportDialog(
            context: Context,
            goFeedBackAction: (() -> Unit)?=null
        ): Dialog {
            val content = string(R.string.label_living_support_upgrade_tip)
            val spannableStr = SpannableString(content)
            val feedbackTips = string(R.string.label_living_support_send_feedback)
            // Position of the feedback phrase inside the full tip, or -1 when the phrase does not
            // occur.
            val feedbackIndex = content.indexOf(feedbackTips)
            // Declared before the span so its click lambda can dismiss the dialog. It is assigned
            // below, before the dialog can be shown, so the lambda finds it set.
            var dialog:CustomAlertDialog? = null
            // Spans are added only when the phrase starts at index 2 or later; at 0, at 1 or when
            // missing (-1), the text stays plain. Example: a 13-character phrase at index 20 gets
            // both spans over the range [20, 33).
            if (feedbackIndex > 1) {
                spannableStr.setSpan(
                    MasonClickableSpan(
                        context.color(R.color.text_theme), true, false,
                        click = {
                            dialog?.dismiss()
                            if (goFeedBackAction==null){
                                // With no caller action, the tap routes to the settings feedback
                                // page.
                                go("/setting/feedback")
                            }else{
                                goFeedBackAction?.invoke()
                            }
                        }), feedbackIndex,
                    feedbackTips.length + feedbackIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableStr.setSpan(
                    CustomUnderlineSpan(
                        4, underlineThickness = 15,
                        color = context.color(R.color.text_theme)
                    ), feedbackIndex,
                    feedbackTips.length + feedbackIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // contentNeedPan selects the spannable path, which installs LinkMovementMethod so the
            // span's click fires. No title and isContentAllCaps = false keep the content in its
            // own letter case.
            dialog=CustomAlertDialog(
                context, rightText = "UPGRADE", leftText = "LATER",
                contentNeedPan = true, pan = spannableStr, contentGravity = Gravity.START, isContentAllCaps = false,
                rightAction = {
                    AnalysisHelper.logEvent("live_support_profile_guest_click")
                    goUpgrade(from = "live_support_profile_pay_success")
                }
            )

            return dialog
        }

        // Single Continue button whose tap runs rightAction after the dialog closes.
        fun showVideoUploadedDialog(
            context: Context,
                rightAction: (() -> Unit)? = null
        ): Dialog {
            return CustomAlertDialog(
                context,
                title = "",
                content = string(R.string.tips_video_uploaded),
                leftText = string(R.string.label_continue),
                leftBtnColor = R.color.text_theme,
                leftAction = {
                    rightAction?.invoke()
                }
            )
        }

        // A single verify button runs rightAction after the dialog closes; the content is the same
        // fixed text as in the pending-state dialog.
        fun showVerifyDialog(
            context: Context,
            owner: LifecycleOwner? = null,
            rightFun: (() -> Unit)? = null,
            rightAction: (() -> Unit)? = null
        ): Dialog {
            return CustomAlertDialog(
                context,
                title = "",
                content = "Your photo is being verified, please wait patiently.",
                leftText = string(R.string.verify_now),
                leftBtnColor = R.color.text_theme,
                leftAction = {
                    rightAction?.invoke()
                }
            )
        }

        // Right-only acknowledgement; the empty action means the button just closes the dialog.
        fun getInitiateContactDialog(context: Context):Dialog{
            return CustomAlertDialog(
                context,
                content = "This user prefers to initiate contact. You can interact only after they reach out to you first.",
                rightText = string(R.string.got_it),
                uppercaseContent = false,
                rightAction = {

                }
            )
        }

    }

    /**
     * Observer registered by showWithLifecycle while it waits for ON_RESUME; null otherwise.
     */
    private var lifecycleObs: LifecycleObserver? = null
    /**
     * Lifecycle last passed to showWithLifecycle, kept so show and dismiss can detach lifecycleObs
     * from it.
     */
    private var lifecycle: Lifecycle? = null

    init {
        setContentView(R.layout.dialog_custom_alert)
        // With no title, the content gets explicit padding of 16dp horizontally and 24dp
        // vertically.
        title.isEmpty().yes {
            titleTV.gone()
            contentTV.setPadding(16.dp2Px(), 24.dp2Px(), 16.dp2Px(), 24.dp2Px())
        }.otherwise {
            titleTV.visible()
            titleTV.text = title
        }

        titleTV.gravity = titleGravity

        // contentNeedPan picks the spannable pan over the plain content string; whichever is
        // chosen, an empty value hides the content view.
        if (contentNeedPan) {
            pan.isEmpty().yes {
                contentTV.gone()
            }.otherwise {
                contentTV.visible()
                contentTV.text = pan
                // LinkMovementMethod lets clickable spans in pan receive taps, and the transparent
                // highlight hides the tap background.
                contentTV.movementMethod = LinkMovementMethod.getInstance()
                contentTV.highlightColor = Color.TRANSPARENT
            }

        } else {
            content.isEmpty().yes {
                contentTV.gone()
            }.otherwise {
                contentTV.visible()
                contentTV.text = content
            }

        }
        // isContentAllCaps is applied only when there is no title and uppercaseContent is true; in
        // every other case the layout's own all-caps setting stays.
        if (title.isEmpty() && uppercaseContent) {
            contentTV.isAllCaps = isContentAllCaps
        }
        titleTV.isAllCaps = isTitleAllCaps
        contentTV.gravity = contentGravity
        contentFont?.let {
            contentTV.typeface =
                ResourcesCompat.getFont(BaseApplication.gContext, it)
        }
        titleFont?.let {
            titleTV.typeface =
                ResourcesCompat.getFont(BaseApplication.gContext, it)
        }
        // A hidden button also hides the divider, so the divider shows only when both buttons have
        // text.
        rightText.isEmpty().yes {
            rightButton.gone()
            split.gone()
        }.otherwise {
            rightButton.visible()
            rightButton.text = rightText
            // dismiss runs before rightAction, so the dialog is already closing when the callback
            // starts. Button taps never go through cancel, so cancelAction does not run for them.
            rightButton.click {
                dismiss()
                rightAction?.invoke()
            }
        }
        leftText.isEmpty().yes {
            leftButton.gone()
            split.gone()
        }.otherwise {
            leftButton.visible()
            leftButton.text = leftText
            leftButton.click {
                dismiss()
                leftAction?.invoke()
            }
        }

        // When exactly one button is visible, it takes the single-button background. With both
        // visible, the layout's backgrounds stay, and with neither visible, neither branch runs.
        if (leftButton.isVisible && rightButton.isGone) {
            leftButton.background =
                context.drawable(
                    com.ralrofen.libs.R.drawable.alertdialog_single_selector
                )
        }

        if (leftButton.isGone && rightButton.isVisible) {
            rightButton.background =
                context.drawable(
                    com.ralrofen.libs.R.drawable.alertdialog_single_selector
                )
        }

        // Runs after contentGravity is set, so isLeftAlign overrides it.
        if (isLeftAlign) {
            contentTV.gravity = Gravity.START
        }
        // -1 keeps the layout color; any other value is a color resource id, resolved through
        // context.color.
        if (leftBtnColor != -1) {
            leftButton.setTextColor(context.color(leftBtnColor))
        }
        // Sizes are applied in sp; 0 or less keeps the layout's size.
        if (leftTextSize > 0) {
            leftButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, leftTextSize.toFloat())
        }
        if (rightTextSize > 0) {
            rightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, rightTextSize.toFloat())
        }
        if (titleTextSize > 0) {
            titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize.toFloat())
        }
        if (rightBtnColor != -1) {
            rightButton.setTextColor(context.color(rightBtnColor))
        }

        if (contentColor != -1) {
            contentTV.setTextColor(context.color(contentColor))
        }
        rightFont?.let {
            rightButton.typeface =
                ResourcesCompat.getFont(BaseApplication.gContext, it)
        }
        leftFont?.let {
            leftButton.typeface =
                ResourcesCompat.getFont(BaseApplication.gContext, it)
        }
        // canceledOutSide controls both outside taps and the back press, so false leaves only the
        // buttons to close the dialog.
        setCanceledOnTouchOutside(canceledOutSide)
        setCancelable(canceledOutSide)
        // Runs on cancellation, such as a back press or an outside tap; button taps call dismiss,
        // so they skip cancelAction.
        setOnCancelListener {
            cancelAction?.invoke()
        }
        // Only on API 33 exactly, the window width is set to 85% of the screen width; for example,
        // a 1080px screen gives 918px.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            val layoutParams = window?.attributes
            layoutParams?.width = (ScreenUtil.screenWidth * 0.85).toInt()
            window?.attributes = layoutParams
        }
    }

    /**
     * super.show runs first, and the observer is then removed so a later ON_RESUME does not show
     * the dialog again.
     */
    override fun show() {
        super.show()
        if (lifecycleObs != null && lifecycle != null) {
            //重置对话框状态时，移除上次的 LifecycleObserver
            lifecycle?.removeObserver(lifecycleObs!!)
        }
        Flog.e("lifeCycle dialog", "show==${javaClass.name}")
    }

    /**
     * Detaching here keeps a dismissed dialog from reappearing on the next ON_RESUME.
     */
    override fun dismiss() {
        if (lifecycleObs != null && lifecycle != null) {
            //在 dialog dismiss 时，移除 LifecycleObserver
            lifecycle?.removeObserver(lifecycleObs!!)
        }
        super.dismiss()
    }

    /**
     * 为dialog绑定生命周期
     * 当前为 RESUMED 时直接显示，否则等到 onResume 时再显示
     */
    fun showWithLifecycle(lifecycle: Lifecycle) {
        // The lifecycle is stored before either branch so that show and dismiss can remove the
        // observer later.
        this.lifecycle = lifecycle
        if (lifecycle.currentState == Lifecycle.State.RESUMED) {
            this.show()
        } else {
            // The catch-up events sent on addObserver stop at the current state, so ON_RESUME
            // arrives only when the owner reaches RESUMED. show then removes this observer, so the
            // dialog is displayed only once.
            lifecycleObs = LifecycleEventObserver { source: LifecycleOwner, event: Lifecycle.Event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> show()
                    else -> Unit
                }
            }
            lifecycle.addObserver(lifecycleObs!!)
        }
    }

}
