/*
 * Lets the member set a new username. The current name is shown, and a Save button in the toolbar
 * stays off until the typed name is usable. Save sends the trimmed name. If the server accepts it,
 * the cached user's name is updated, an UpdateBasicInfoSuccessEvent is posted and the screen
 * closes. A rejection only disables Save.
 */
package com.ralrofen.user.activity

import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R

/**
 * 修改用户名. The current name comes in as "EDIT_CURRENT_USERNAME".
 */
class ChangeUsernameActivity : BaseActivity() {

    private val tvCurrentName: TextView by bind(R.id.tvCurrentName)
    private val etName: EditText by bind(R.id.etName)
    /**
     * The toolbar creates this button in initView, so it is lateinit and exists only once initView
     * has run.
     */
    private lateinit var tvSave: TextView

    override fun getLayoutId(): Int = R.layout.activity_change_username

    override fun initView() {
        // Without the extra the current name is empty, so any non-blank name enables Save.
        val currentName = intent.getStringExtra("EDIT_CURRENT_USERNAME") ?: ""
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(getString(R.string.label_change_username))
        tvSave = toolbar.right(
            getString(com.ralrofen.common.R.string.label_save_down),
            fontRes = com.ralrofen.libs.R.font.mm_hind_medium,
        ).apply {
            isEnabled = false
            // The name is trimmed at click time, the same way the text listener trims it.
            click { changeUsername(etName.text.toString().trim()) }
        }
        tvCurrentName.text = currentName
        // Save is offered only for a non-blank name that differs from the current one.
        etName.doAfterTextChanged {
            val name = it.toString().trim()
            tvSave.isEnabled = name.isNotEmpty() && name != currentName
        }
    }

    private fun changeUsername(name: String) {
        ApiService.api.changeUsername(name)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                if (it.result) {
                    // The cached user is updated before the event is posted, so listeners that
                    // read UserManager see the new name.
                    UserManager.getInstance().user?.username = name
                    EventBusHelper.post(UpdateBasicInfoSuccessEvent())
                    finish()
                } else {
                    // After a rejection Save stays off until the text changes again.
                    tvSave.isEnabled = false
                }
            }, {
                ToastUtils.textToast(it.message)
            }))
    }
}
