/*
 * Wires the rows of the settings list; the page has no Done action of its own. Rows in the first
 * map swap the page inside the settings host by setting settingViewModel.currentPage, and rows in
 * the second open separate screens by route. Disabling or deleting the account and signing out
 * each go through a dialog and a server call first.
 */
package com.ralrofen.setting.fragment

import android.view.View
import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.CompSetting
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.setting.R
import com.ralrofen.setting.dialog.ConfirmPasswordDialog
import com.ralrofen.setting.dialog.DeleteAccountBottomDialog
import com.ralrofen.common.R as CommonR

/**
 * The settings list (route /setting/setting_fragment). Account rows open the other settings pages
 * inside the host through settingViewModel.currentPage; the rest open their own screens.
 */
class SettingFragment : BaseSettingFragment() {

    override val layoutResId get() = R.layout.frg_setting

    override fun getTitle() = string(CommonR.string.setting_title_settings)

    override fun getDone() = ""

    override fun clickBarDone() {
    }

    override fun initView(root: View) {
        // These paths become the host's current page, so going back in the host returns to this
        // list.
        mapOf(
            R.id.change_email to CompSetting.Setting.PATH_FRG_EMAIL,
            R.id.change_password to CompSetting.Setting.PATH_FRG_PASSWORD,
            R.id.change_phone_number to CompSetting.Setting.PATH_FRG_PHONE_NUMBER,
            R.id.privacy to CompSetting.Setting.PATH_FRG_PRIVACY,
            CommonR.id.setting_notification to CompSetting.Setting.PATH_FRG_NEW_NOTIFICATION,
            R.id.change_wink to CompSetting.Setting.PATH_FRG_WINK,
            R.id.faq to CompSetting.Setting.PATH_FRG_FAQ,
            CommonR.id.setting_about to CompSetting.Setting.PATH_FRG_ABOUT,
        ).forEach { (id, path) ->
            root.findViewById<View>(id).click { settingViewModel.currentPage.value = path }
        }
        // These open their own screens through the router and leave the host's page history alone.
        mapOf(
            R.id.blockUser to CompSetting.BlockList.PATH,
            R.id.privateNote to CompSetting.PrivateNoteList.PATH,
            R.id.customWink to CompSetting.CustomizedWinks.PATH,
            R.id.payments to CompSetting.PaymentHistoryList.PATH,
            R.id.fontSize to CompSetting.FontSizeSet.PATH,
            R.id.resetPasses to CompSetting.ResetPasses.PATH,
            R.id.privacySafeguarder to CompSetting.PrivacySafeGuarder.PATH,
            R.id.dating_tip to CompSetting.Advice.PATH,
            R.id.feedback to CompSetting.Feedback.PATH,
        ).forEach { (id, path) ->
            root.findViewById<View>(id).click { go(path) }
        }
        // Both choices need the password first; see confirmPassword().
        root.findViewById<View>(R.id.disable_or_delete_account).click { confirmPassword() }
        root.findViewById<View>(R.id.sign_out).click {
            CustomAlertDialog(requireContext(),
                content = string(CommonR.string.setting_sign_out_tip),
                rightText = string(CommonR.string.setting_title_sign_out),
                leftText = string(CommonR.string.label_cancel),
                rightAction = { signOut() }).show()
        }
    }

    /**
     * Disabling or deleting the account starts with the account password, checked by the server;
     * the chosen screen gets it to send with its request.
     */
    private fun confirmPassword() {
        // Nothing happens without an attached activity, since both dialogs need it.
        val activity = activity ?: return
        // The dialog hands over the typed password. Only after the server accepts it does the
        // choice dialog open, and the same password is attached under DISABLE_ACCOUNT_PASSWORD to
        // whichever screen is picked. A rejected password shows only a toast.
        ConfirmPasswordDialog(activity, confirm = { password ->
            ApiService.api.confirmPassword(password)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber<BooleanEntity>(this, onSuccess = {
                    val withPassword: Postcard.() -> Unit = { withString(CompSetting.DisableAccount.DISABLE_ACCOUNT_PASSWORD, password) }
                    DeleteAccountBottomDialog(activity,
                        disableAction = { go(CompSetting.DisableAccount.PATH, params = withPassword) },
                        deleteAction = { go(CompSetting.DeleteAccount.PATH, params = withPassword) }).show()
                }, onError = {
                    ToastUtils.textToast(it.message)
                }))
        }).show()
    }

    /** Local session data is cleared only after the server has signed the user out. */
    private fun signOut() {
        // On failure the user stays signed in locally and sees the error.
        ApiService.api.signOut()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<BooleanEntity>(this, onSuccess = {
                UserManager.instance.signOut()
            }, onError = {
                ToastUtils.textToast(it.message)
            }))
    }
}
