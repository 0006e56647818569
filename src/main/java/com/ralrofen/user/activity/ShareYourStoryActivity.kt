/*
 * An edit screen for the signed-in user's learnedFromExperience text. An input listener keeps the
 * trimmed text in etContentStr and enables Done once it reaches the minimum length. Done sends
 * that field to the updateProfile API. On success the cached user is replaced, update events are
 * posted, a pending toast is shown and the screen closes. Both the toolbar back icon and the
 * system back button go through backTips, which either closes the screen or offers a discard/save
 * dialog.
 */
package com.ralrofen.user.activity

import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.SnackbarUtils
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.event.UpdateExperienceEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.int_
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.common.R as CommonR

// 你学到了什么
class ShareYourStoryActivity : BaseActivity() {

    private val ceEdit: EditText by bind(R.id.ce_text)
    private val tvTitle: TextView by bind(R.id.tvTitle)
    private val ivBack: ImageView by bind(R.id.ivBack)
    private val btnDone: TextView by bind(R.id.btnDone)
    private val root: ConstraintLayout by bind(R.id.root)
    private var oldContent = ""
    private var etContentStr = ""
    /**
     * Read once when the activity is constructed. The !! throws a NullPointerException if
     * UserManager holds no user at that point.
     */
    private val userInfo: UserEntity = UserManager.getInstance().getUser()!!

    override fun getLayoutId(): Int {
        return R.layout.activity_shore_your_story
    }

    override fun initView() {
        etContentStr = userInfo.learnedFromExperience

        //点击外围关闭输入法
        root.click {
            hiddenInputMethod(this)
        }

        tvTitle.text = string(R.string.edit_profile_experience_condition)
        tvTitle.gravity = Gravity.CENTER

        etContentStr = userInfo.learnedFromExperience

        // The second lambda runs on each edit. For example, with a minimum of 10, a trimmed input
        // of 9 characters keeps Done disabled and 10 enables it.
        ceEdit.wrapperContent(this, {
            minCount = int_(CommonR.integer.experience_condition_min_limit)
            maxCount = int_(CommonR.integer.experience_condition_max_limit)
        }, { editable ->
            editable?.trim()?.toString()?.let {
                etContentStr = it
                btnEnableState(it.length >= int_(CommonR.integer.experience_condition_min_limit))
            }
            true
        }, {
        })
        ceEdit.setText(userInfo.learnedFromExperience)
        val str = string(R.string.edit_profile_experience_condition_hint)
        ceEdit.hint = str

        ivBack.click {
            backTips()
        }

        btnDone.click {
            saveContent(etContentStr.trim())
        }

        // This runs after setText, so Done always starts disabled, whatever state setText's
        // listener left it in. Only a later edit that meets the minimum enables it.
        btnEnableState(false)
    }

    /**
     * oldContent takes the saved text only when that text is non-empty; otherwise it stays the
     * empty string.
     */
    private fun initOldContent() {
        if (userInfo.learnedFromExperience.isNotEmpty()) {
            oldContent = userInfo.learnedFromExperience
        }
    }

    /**
     * 保存内容
     */
    private fun saveContent(content: String) {

        // The cached entity is changed only on success, when the manager's user is
        // replaced by the server response.
        updateProfile(
            "user[learnedFromExperience]",
            content,
            toastStr = string(CommonR.string.label_info_pending_tips)
        )
    }

    /**
     * Sends a single-entry map naming one profile field. The loading UI wraps the request. On
     * error only the message is toasted and the screen stays open. UpdateBasicInfoSuccessEvent is
     * posted only when updateBasic is true, which saveContent never passes.
     */
    private fun updateProfile(
        paramsName: String,
        paramsInfo: String,
        updateBasic: Boolean = false,
        toastStr: String = ""
    ) {
        ApiService.api
            .updateProfile(mapOf(paramsName to paramsInfo))
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<UserEntity>(
                this,
                onSuccess = {
                    AnalysisHelper.logEvent("AppCenter_MyExperience_Add_Item_Success")
                    userInfo.learnedFromExperience = paramsInfo
                    UserManager.getInstance().user = it
                    // Posted once the request has succeeded.
                    EventBusHelper.post(UpdateExperienceEvent(paramsInfo))
                    if (toastStr.isNotEmpty()) {
                        ToastUtils.textToast(toastStr, toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
                    }
                    if (updateBasic) {
                        EventBusHelper.post(UpdateBasicInfoSuccessEvent())
                    }
                    finish()
                },
                onError = {
                    ToastUtils.textToast(it.message)
                },
                onComplete = {
                }))
    }

    /**
     * Maps the flag to a pair of enabled state and colour resource: the theme colour when enabled,
     * grey when disabled.
     */
    private fun btnEnableState(doneEnable: Boolean) {
        val (enable, textColor) = if (doneEnable) {
            true to CommonR.color.text_theme
        } else {
            false to CommonR.color.color_888888
        }
        btnDone.isEnabled = enable
        btnDone.setTextColor(color(textColor))
    }

    private fun backTips() {
        when {
            // Trace: oldContent is "", the saved text is "abc" and the input is "abcd". The input
            // differs from oldContent, differs from the saved text and is not blank, so the dialog
            // opens. An input equal to the saved text, or one that is blank, closes the screen
            // without asking.
            oldContent != etContentStr -> {
//                旧的内容不相等
                if (etContentStr == userInfo.learnedFromExperience || etContentStr.trim().isEmpty()) {
                    finish()
                } else {
                    // btnDone.isEnabled is handed to the dialog. Its right action saves the
                    // trimmed text; its left action dismisses any snackbar and closes the screen.
                    CustomAlertDialog.getDiscardDialog(this, btnDone.isEnabled, rightAction = {
                        saveContent(etContentStr.trim())
                    }, leftAction = {
                        SnackbarUtils.dismiss()
                        finish()
                    }).show()
                }
            }
            else -> {
                finish()
            }
        }
    }

    /**
     * System back is routed through backTips instead of super, so the screen closes only through
     * the branches there.
     */
    override fun onBackPressed() {
        backTips()
    }

}
