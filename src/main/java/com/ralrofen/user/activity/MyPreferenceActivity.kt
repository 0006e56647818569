/*
 * Shows two preference rows built from the cached user and TypeConfig's type lists, and lets each
 * row open a BottomSelectedDialog over its list. A changed choice is sent to updateProfile as a
 * single form field, user[matchGender] or user[relation]. The user returned by the server replaces
 * the cached one, the rows are redrawn from it, and UpdateMyPreferenceEvent is posted. Without a
 * logged-in user the rows stay empty and get no click handlers.
 */
package com.ralrofen.user.activity

import android.widget.TextView
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.config.getMultiData
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.event.UpdateMyPreferenceEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R

/**
 * The member's preferences, what the profile shows under "looking for": the genders and the
 * relationship they look for. A row opens the choice; a new choice is saved at once.
 */
class MyPreferenceActivity : BaseActivity() {
    private val tvGender by bind<TextView>(R.id.epLookingForGender)
    private val tvRelation by bind<TextView>(R.id.epLookingForRelation)

    override fun getLayoutId() = R.layout.activity_my_preference

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(string(R.string.label_preferences))
        val user = UserManager.getInstance().user ?: return
        show()
        // The current key is read at click time, so after a save the dialog preselects the new
        // value; the user captured in initView is only a fallback for when the cache has been
        // cleared.
        tvGender.click { choose(TypeConfig.getInstance().typeGender, (UserManager.getInstance().user ?: user).matchGender, "user[matchGender]") }
        tvRelation.click { choose(TypeConfig.getInstance().typeRelation, (UserManager.getInstance().user ?: user).relation, "user[relation]") }
    }

    private fun show() {
        val user = UserManager.getInstance().user ?: return
        // The stored key is turned into display text through its type list; show() runs again
        // after every successful save.
        tvGender.text = TypeConfig.getInstance().typeGender.getValueListByKey(user.matchGender).getMultiData()
        tvRelation.text = TypeConfig.getInstance().typeRelation.getValueListByKey(user.relation).getMultiData()
    }

    /**
     * key is the current value and field is the form name sent to the server; picking the same key
     * returns early without a request.
     */
    private fun choose(list: TypeEntityList, key: Long, field: String) {
        BottomSelectedDialog(this, list, key, false, list.data.size, onSelectClick = { chosen ->
            if (chosen == key) return@BottomSelectedDialog
            ApiService.api.updateProfile(mapOf(field to chosen.toString())).compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, {
                    UserManager.getInstance().user = it
                    show()
                    EventBusHelper.post(UpdateMyPreferenceEvent())
                }, { ToastUtils.textToast(it.message) }))
        }).show()
    }
}
