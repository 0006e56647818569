/*
 * Lets the user pick predefined hobbies and manage custom hobby tags stored on the server, then
 * returns the choice through a ChooseHobbiesSuccessEvent. Predefined hobbies come from
 * TypeConfig's typeInterestShort map and are drawn as checkboxes. Their keys are packed into the
 * single Long selectedKey: includeKey tests membership with bitwise and, and a click adds or
 * subtracts the key. Custom tags load into customTags, and each add or delete calls the API first,
 * then updates the list, adapter, counter and divider. checkCount (checked predefined plus custom
 * tags) is capped by maxTagNum, and btnEnableState recomputes the save button after every change.
 */
package com.ralrofen.user.activity

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.CustomizedHobbyEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.UpgradeDialog
import com.ralrofen.common.event.ChooseHobbiesSuccessEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.fixInsetsByPadding
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.CustomizedTagsAdapter
import com.ralrofen.user.dialog.AddHobbiesCustomTagsDialog

class EditHobbiesActivity : BaseActivity() {

    /**
     * Shown during the first custom-tag fetch; on error it offers a retry that repeats the fetch.
     */
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)

    private val hobbiesFlowLayout: FlowLayout by bind(R.id.hobbiesFlowLayout)
    private val customRecycler: RecyclerView by bind(R.id.recycler_customized_tags)
    private val lnlAdd: View by bind(R.id.lnlAdd)
    private val tvSelectedTags: TextView by bind(R.id.tvSelectedTags)
    /**
     * Made visible once customTags holds at least one entry and hidden again when a delete empties
     * it.
     */
    private val divider: View by bind(R.id.divider)

    //已选中的长度
    private var checkCount = 0

    //已保存的历史tags
    private val customTags = mutableListOf<CustomizedHobbyEntity>()

    //是否一致
    private var isCustomTagsSame = true

    //已选的
    private var selectedKey = 0L
    /**
     * Limits checkCount, which includes custom tags, so custom tags use up the same quota as
     * checked predefined hobbies.
     */
    private val maxTagNum = 10

    /**
     * Set in initView before the first resetAllTag call, which runs btnEnableState and reads this
     * view.
     */
    private lateinit var tvSave: TextView
    /**
     * Created in initCustomRecycler. setCustomizedData uses it, so the recycler must be set up
     * before any fetch callback can arrive.
     */
    private lateinit var customizedTagsAdapter: CustomizedTagsAdapter
    private var onCustomItemClickListener: View.OnClickListener? = null

    override fun getLayoutId(): Int = R.layout.activity_edit_hobbies

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            onBackCall()
        }
        toolbar.center(
            R.string.my_hobbies_interests.string(),
            com.ralrofen.common.R.color.text_theme,
            maxLines = 2,
        )
        // The save action posts the current selectedKey and customTags with true, then closes the
        // screen without further checks.
        tvSave = toolbar.right(
            getString(com.ralrofen.common.R.string.label_save_down),
            fontRes = com.ralrofen.libs.R.font.mm_hind_medium,
        ).apply {
            click {
                EventBusHelper.post(ChooseHobbiesSuccessEvent(selectedKey, customTags, true))
                finish()
            }
        }
        //hobbies
        initHobbies { v ->
            val interestId = v.getTag(com.ralrofen.common.R.id.tagKey) as Long
            // Toggles the clicked key. With selectedKey 5 (keys 1 and 4 set), clicking 4 gives 1.
            // Clicking 2 while checkCount is already 10 shows the limit dialog and leaves the
            // value unchanged.
            if (includeKey(interestId)) {
                selectedKey -= interestId
            } else {
                if (checkCount < maxTagNum) {
                    selectedKey += interestId
                } else {
                    showMaxTagsDialog()
                }
            }
            // Key 0 clears every selection. includeKey(0) is false unless nothing is selected, so
            // the else branch runs first and the value is then reset here.
            if (interestId == 0L) selectedKey = 0L
            resetAllTag()
        }
        // Starts from the hobby value saved on the user, or 0 when there is no user. resetAllTag
        // then checks the matching boxes.
        selectedKey = UserManager.getInstance().user?.hobby ?: 0L
        resetAllTag()
        //customs tags
        onCustomItemClickListener = View.OnClickListener { }
        initCustomRecycler()
        initClick()
        //数据
        requestCustomizedTags()
        //初始化保存按钮
        btnEnableState()
    }

    private fun initCustomRecycler() {
        customizedTagsAdapter = CustomizedTagsAdapter(customTags).apply {
            addChildClickViewIds(R.id.icon_delete)
            setOnItemChildClickListener { _, _, position ->
                showDeleteDialog(getItem(position))
            }
        }
        customRecycler.let {
            // A cache size of 0 and a pool of 0 for view type 0 mean item views are never reused,
            // so every row shown is created and bound fresh.
            it.setItemViewCacheSize(0)
            it.recycledViewPool.setMaxRecycledViews(0, 0)
            it.adapter = customizedTagsAdapter
            it.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        }
    }

    override fun onBackPressed() {
        onBackCall()
    }

    private fun onBackCall() {
        // Only the predefined selection is compared with the stored value. Custom tag changes are
        // already sent to the server, so they never trigger the discard prompt.
        if (UserManager.getInstance().user?.hobby ?: 0L != selectedKey) {
            CustomAlertDialog.getDiscardDialog(
                this,
                false
            ) {
                finish()
            }.show()
        } else {
            EventBusHelper.post(
                ChooseHobbiesSuccessEvent(
                    UserManager.getInstance().user?.hobby ?: 0L,
                    customTags,
                    true
                )
            )
            finish()
        }
    }

    private fun initClick() {
        lnlAdd.setOnClickListener {
            // The limit is checked before the membership limit. A free user with 3 or more custom
            // tags sees the upgrade dialog, and a null user skips that check.
            if (checkCount >= maxTagNum) {
                showMaxTagsDialog()
                return@setOnClickListener
            }
            val user = UserManager.getInstance().user
            if (user != null && !user.isGold && customTags.size >= 3) {
                UpgradeDialog(
                    this,
                    R.string.tips_upgrade_for_add_tags.string(),
                    "Edit_Profile_Add_Customized_Hobbies"
                ).show()
                return@setOnClickListener
            }
            // The dialog receives every predefined hobby (value and key) followed by the existing
            // custom tags.
            val options = mutableListOf<CustomizedHobbyEntity>()
            options.addAll(TypeConfig.getInstance().typeInterestShort.data.map {
                CustomizedHobbyEntity(
                    it.value,
                    it.key
                )
            })
            options.addAll(customTags)
            AddHobbiesCustomTagsDialog(this, options) {
                addCustomizedHobby(it)
            }.show()
        }
    }

    //data:
    private fun initHobbies(onItemClickListener: View.OnClickListener) {
        // Rebuilds the tag views from scratch. Each content view carries its key and value as view
        // tags, and the click handler reads the key back from them.
        hobbiesFlowLayout.fixInsetsByPadding()
        hobbiesFlowLayout.removeAllViews()
        TypeConfig.getInstance().typeInterestShort.data.forEach {
            val key = it.key
            val value = it.value
            val tagView = UIHelper.inflate(this, R.layout.item_choose_tag)
            val lnlContent = tagView.findViewById<LinearLayout>(R.id.lnlContent)
            val checkbox = tagView.findViewById<CheckBox>(R.id.checkbox).apply {
                setBackgroundResource(R.drawable.selector_item_hobbie_tag)
                text = value
                setTextColor(color(com.ralrofen.libs.R.color.text_theme))
            }
            lnlContent.setTag(com.ralrofen.common.R.id.tagKey, key)
            lnlContent.setTag(com.ralrofen.common.R.id.tagValue, value)
            lnlContent.setOnClickListener(onItemClickListener)
            // Starts unchecked. resetAllTag sets the real state from selectedKey.
            checkbox.isChecked = false
            hobbiesFlowLayout.addView(tagView, null)
        }
    }

    /**
     * Pass false when the adapter was already notified of the exact change, as deleteHobbies does
     * after notifyItemRemoved.
     */
    private fun setCustomizedData(isSetList: Boolean = true) {
        if (isSetList) customizedTagsAdapter.setList(customTags)
        customRecycler.visible(customTags.isNotEmpty())
        btnEnableState()
    }

    /**
     * With selectedKey 6, key 2 gives 6 and 2 = 2, so it is included, while key 1 gives 0, so it
     * is not. Key 0 counts as included only when nothing is selected.
     */
    private fun includeKey(gender: Long): Boolean =
        if (gender == 0L && selectedKey == 0L) true else (gender and selectedKey) > 0

    /**
     * Recounts from zero on every call, so the custom tag count is added after the loop rather
     * than kept.
     */
    private fun resetAllTag() {
        checkCount = 0
        for (index in 0 until hobbiesFlowLayout.childCount) {
            val tagView = hobbiesFlowLayout.getChildAt(index)
            val checkbox: CheckBox = tagView.findViewById(R.id.checkbox)
            val interestId = tagView.getTag(com.ralrofen.common.R.id.tagKey) as Long
            val isInclude = includeKey(interestId)
            checkbox.isChecked = isInclude
            if (isInclude) checkCount++
        }
        btnEnableState()
        // Added after btnEnableState. The button state depends on selectedKey and customTags, not
        // on this count.
        checkCount += customTags.size
        tvSelectedTags.text =
            com.ralrofen.common.R.string.hobbies_count_tip.string(checkCount)
    }

    private fun btnEnableState() {
        // The && binds tighter than ||. Saving is disabled when both the hobby value and the
        // custom tags are unchanged, or when nothing is selected and no custom tags exist.
        if (UserManager.getInstance().user?.hobby == selectedKey && isCustomTagsSame || selectedKey <= 0 && customTags.isEmpty()) {
            tvSave.isEnabled = false
            tvSave.setTextColor(color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvSave.isEnabled = true
            tvSave.setTextColor(color(com.ralrofen.common.R.color.text_theme))
        }
    }

    /**
     * Confirming passes the tag's server id to deleteHobbies. Cancelling does nothing.
     */
    private fun showDeleteDialog(model: CustomizedHobbyEntity) {
        val message = R.string.hint_delete_tags.string()
        val ok = com.ralrofen.common.R.string.label_YES.string()
        val cancel = com.ralrofen.common.R.string.label_cancel.string()
        CustomAlertDialog(
            this,
            "",
            message,
            ok,
            cancel,
            rightAction = {
                deleteHobbies(model.id)
            }).show()
    }

    private fun addCustomizedHobby(hobby: String) {
        ApiService.api.addCustomizedHobby(hobby)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // it.result (ret) carries the id the server assigned, which deleteHobbies later matches
                // on.
                val model = CustomizedHobbyEntity(hobby, it.ret.toLong())
                // The new tag goes at the front of the list. Marking the tags as changed enables
                // save, and the event with false syncs listeners right away.
                customTags.add(0, model)
                isCustomTagsSame = false
                setCustomizedData()
                //同步更新外部
                EventBusHelper.post(
                    ChooseHobbiesSuccessEvent(
                        selectedKey,
                        customTags,
                        false
                    )
                )
                ToastUtils.textToast(
                    R.string.label_hobbies_pending_tips.string(),
                    toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS
                )
                // Adjusted by one rather than recounted through resetAllTag, which stays correct
                // because the add increases the total by exactly one.
                checkCount++
                tvSelectedTags.text =
                    com.ralrofen.common.R.string.hobbies_count_tip.string(checkCount)
                if (divider.visibility != View.VISIBLE) {
                    divider.visible()
                }
            }, {
                ToastUtils.textToast(it.message, toastLevel = ToastUtils.TOAST_LEVEL_FAIL)
            }))
    }

    /**
     * Sends userId as an Int, or 0 without a user. Success appends to customTags and increases
     * checkCount, so it relies on the list being empty on first load and on retry.
     */
    private fun requestCustomizedTags() {
        dataLoading.showLoading()
        ApiService.api.getCustomizedHobby(
            UserManager.getInstance().user?.userId?.toInt() ?: 0
        )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                dataLoading.showContentView()
                customTags.addAll(it)
                setCustomizedData()
                checkCount += customTags.size
                tvSelectedTags.text =
                    com.ralrofen.common.R.string.hobbies_count_tip.string(checkCount)
                if (customTags.isNotEmpty()) divider.visible()
            }, onError = {
                dataLoading.showErrorView {
                    // Retry is offered only after a failure, so no partial data is appended twice.
                    requestCustomizedTags()
                }
            }))
    }

    private fun deleteHobbies(id: Long) {
        ApiService.api.deleteHobby(id.toString())
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                val iterator = customTags.listIterator()
                var removeIndex = -1
                var index = 0
                while (iterator.hasNext()) {
                    // Finds the position of the first tag whose id matches. The adapter needs this
                    // position to animate the removal.
                    val model = iterator.next()
                    if (model.id == id) {
                        removeIndex = index
                        break
                    }
                    index++
                }
                customTags.removeAt(removeIndex)
                customizedTagsAdapter.notifyItemRemoved(removeIndex)
                isCustomTagsSame = false
                setCustomizedData(false)
                //同步更新外部
                EventBusHelper.post(
                    ChooseHobbiesSuccessEvent(
                        selectedKey,
                        customTags,
                        false
                    )
                )
                checkCount--
                tvSelectedTags.text =
                    com.ralrofen.common.R.string.hobbies_count_tip.string(checkCount)
                if (customTags.isEmpty()) divider.gone()
            }, onError = {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * The dialog has a single OK button and cannot be dismissed by tapping outside it. Its action
     * does nothing beyond closing.
     */
    private fun showMaxTagsDialog() {
        val message = com.ralrofen.common.R.string.max_hobbies_tag_selected_tip.string()
        val ok = com.ralrofen.common.R.string.label_ok.string()
        CustomAlertDialog(
            this,
            "",
            message,
            leftText = ok,
            leftBtnColor = com.ralrofen.common.R.color.text_theme,
            canceledOutSide = false,
            rightAction = {},
        ).show()
    }

}
