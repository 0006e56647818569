/*
 * Lets the user edit their life wish text. initView loads the saved wish into the editor and sets
 * the save action's state. That state is re-checked whenever the wrapped editor's callback fires
 * and after loading. Saving sends the trimmed text, updates the cached user, posts UpdateWishEvent
 * and closes the screen. Toolbar back and system back both go through the same unsaved-changes
 * check.
 */
package com.ralrofen.module_center.wish

import android.graphics.Rect
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.LifeWishEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateWishEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R
import com.ralrofen.common.R as CommonR
import com.ralrofen.moment.R as MomentR

class EditMyWishActivity : BaseActivity() {

    private lateinit var rightText: TextView

    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)

    private val etContent: EditText by bind(MomentR.id.et_content)
    /**
     * Stays null until the load succeeds. Until then `lifeWishEntity?.content?.trim().toString()`
     * evaluates to the string "null", so the comparisons below test against that.
     */
    private var lifeWishEntity: LifeWishEntity? = null

    override fun initView() {
        toolbar.apply {
            center(string(CommonR.string.app_center_my_life_wish_title))
            left(CommonR.drawable.icon_back).click {
                showBackDialog()
            }
            rightText = right(string(CommonR.string.label_save_up))
        }
        // Sets the counter limits to 50 and 4000 and the padding in dp. The last lambda re-checks
        // the save state and returns true.
        etContent.wrapperContent(this, {
            minCount = 50
            maxCount = 4000
            padding = Rect(15.dp.toInt(), 8.dp.toInt(), 15.dp.toInt(), 0)
        }, {
            setRightState()
            true
        })
        rightText.click {
            postData()
        }
        // Runs once before any data arrives, so save starts disabled on an empty editor.
        setRightState()
        requestDate()
    }

    override fun getLayoutId(): Int = R.layout.activity_edit_my_life_wish

    private fun requestDate() {
        // The loading view is cleared in onComplete rather than onSuccess, so the content view
        // appears whether or not the load succeeds.
        dataLoading.showLoading()
        // On success this keeps the entity, fills the editor and copies it into the cached user.
        // It then assigns the user to itself so the setter runs again, and re-checks save against
        // the newly loaded content.
        ApiService.api.getMyWishInfo()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                lifeWishEntity = it
                etContent.setText(it.content)
                if (it.content.isNotEmpty()) {
                    // The cursor lands after the last character.
                    etContent.setSelection(etContent.text.length)
                }
                UserManager.getInstance().user?.let { user ->
                    user.wishGoal = it
                }
                UserManager.getInstance().user = UserManager.getInstance().user
                setRightState()
            }, onComplete = {
                dataLoading.showContentView()
            }))
    }

    private fun postData() {
        // The trimmed text is sent under withLoading(). The cached user's wish is rebuilt from
        // that same trimmed text, and UpdateWishEvent is posted before finishing. On error only
        // the message is shown and the screen stays open.
        ApiService.api.updateWishInfo(
            content = etContent.text.trim().toString()
        ).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(HttpResultSubscriber(onSuccess = {
            ToastUtils.textToast(
                string(CommonR.string.label_info_pending_tips),
                toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS
            )
            AnalysisHelper.logEvent("AppCenter_LifeGoal_Add_Item_Success")
            UserManager.getInstance().user?.let { user ->
                user.wishGoal = LifeWishEntity(etContent.text.trim().toString())
            }
            UserManager.getInstance().user = UserManager.getInstance().user
            EventBusHelper.post(UpdateWishEvent())
            finish()
        }, onError = {
            ToastUtils.textToast(it.message)
        }, onComplete = {}))
    }

    // Saving is allowed only for at least 50 characters that differ from the saved wish.
    private fun setRightState() {
        // For example, 49 characters after trimming disables save. So do 60 characters identical
        // to the saved trimmed content.
        if (etContent.text.trim().isEmpty() || etContent.text.trim().length < 50 ||
            etContent.text.trim().toString() == lifeWishEntity?.content?.trim().toString()
        ) {
            rightText.setTextColor(color(CommonR.color.text_sub_theme))
            rightText.isEnabled = false
        } else {
            rightText.setTextColor(color(CommonR.color.text_theme))
            rightText.isEnabled = true
        }
    }

    private fun showBackDialog() {
        // The discard dialog appears only for non-empty text that differs from the saved wish.
        // Clearing the editor exits without asking.
        return if (etContent.text.trim().isNotEmpty() && etContent.text.trim().toString()
                .trim() != lifeWishEntity?.content?.trim().toString()
        ) {
            CustomAlertDialog(
                this,
                content = "DISCARD YOUR POST?",
                leftText = "CANCEL",
                rightText = "DISCARD",
                leftAction = {},
                rightAction = {
                    this@EditMyWishActivity.finish()
                })
                .show()


        } else {
            finish()
        }
    }

    override fun onBackPressed() {
        // Replaces the default finish so system back asks about unsaved edits too.
        showBackDialog()
    }


    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Hides the keyboard when a touch lands outside etContent, then dispatches the event as
        // usual.
        hideInputWhenTouchOtherView(ev, mutableListOf(etContent))
        return super.dispatchTouchEvent(ev)
    }
}
