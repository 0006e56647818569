/*
 * Screen where the user turns automatic replies on or off and manages a list of at most ten reply
 * messages, one of which is active. getAutoMessageList fills the shared dataList, and the adapter
 * shows it. Add, edit and delete each call the API first and only change dataList after success.
 * chooseAutoMessage then marks exactly one item with status 1, and when replies are off it may
 * also switch them on through updateState. Non-gold users are sent to goUpgrade for most actions,
 * and event bus events registered in initView refresh the gold marker until onDestroy unregisters
 * them.
 */
package com.ralrofen.setting.activity

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.AutoMessageItemEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.CustomAlertDialog2
import com.ralrofen.common.dialog.EditProfileContentDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.RightCheckItem
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.getDp
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.toolbar.ToolbarView
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.setting.R
import com.ralrofen.setting.adapter.AutoMessageAdapter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

//设置自动回复消息
class SetAutoMessageActivity : BaseActivity() {

    private val tvAdd by bind<TextView>(R.id.tv_add)
    private val rcAutoReply by bind<RightCheckItem>(R.id.rcAutoReply)
    private val rvAutoMessageList by bind<RecyclerView>(R.id.rvAutoMessageList)
    private val loadingView by bind<DataLoadingView>(R.id.loadingView)
    private var warnDialog: CustomAlertDialog? = null
    private lateinit var tvFootTip: TextView
    /**
     * Backing list handed to the adapter and re-set after every successful server change; newly
     * added messages go in at index 0.
     */
    private val dataList = mutableListOf<AutoMessageItemEntity>()
    private lateinit var autoMessageAdapter: AutoMessageAdapter
    /**
     * Mirrors the user's openAutoReplyMsg == 1; it is read here at start and refreshed only in
     * updateStateSuccess.
     */
    private var isOpenAutoMessage = false

    override fun getLayoutId(): Int {
        return R.layout.activity_set_auto_message
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center("", com.ralrofen.common.R.color.text_theme).apply {
            isAllCaps = true
            setText(com.ralrofen.common.R.string.setting_title_auto_message)
        }
        // Must be set before initAutoMessageList, because the adapter constructor receives this
        // value.
        isOpenAutoMessage = UserManager.getInstance().getUser()?.openAutoReplyMsg == 1
        initAutoMessageList()
        rcAutoReply.isChecked = isOpenAutoMessage
        // Switching on needs gold: a non-gold user is sent to the upgrade screen and the switch is
        // put back to off. Switching off first asks for confirmation.
        rcAutoReply.addCheckListener {
            if (rcAutoReply.isChecked) {
                if (UserManager.getInstance().getUser()?.isGold == true) {
                    updateState(true)
                } else {
                    goUpgrade()
                    rcAutoReply.isChecked = false
                }
            } else {
                val message = string(R.string.auto_message_enable_text)
                val cancelText = string(com.ralrofen.common.R.string.label_YES)
                val confirmText = string(com.ralrofen.common.R.string.label_NO)
                // rightAction only keeps the switch on. leftAction clears isCancelDialog and sends
                // the disable request.
                CustomAlertDialog(
                    this,
                    "",
                    message,
                    confirmText,
                    cancelText,
                    rightAction = {
                        isCancelDialog = true
                    },
                    leftAction = {
                        isCancelDialog = false
                        updateState(false)
                    }
                ).apply {
                    // dismissing without confirming restores the switch
                    setOnDismissListener {
                        // A dismissal after rightAction, or any dismissal without leftAction,
                        // leaves the flag true, so the switch is put back to checked. The flag is
                        // then reset to true for the next dialog.
                        if (isCancelDialog) {
                            rcAutoReply.isChecked = true
                        }
                        isCancelDialog = true
                    }
                }.show()
            }
        }
        // getFont can return null, in which case the title keeps its default font.
        ResourcesCompat.getFont(this, com.ralrofen.libs.R.font.mm_hind_semi_bold)?.let {
            rcAutoReply.setTitleFont(it)
        }
        rcAutoReply.setTitleColor(color(com.ralrofen.libs.R.color.text_theme))
        getAutoMessageList()
        tvAdd.click {
            showAddAutoMessageDialog()
        }
        // With no user loaded, isGold == false evaluates to false, so no gold marker is shown.
        rcAutoReply.needGold(UserManager.getInstance().getUser()?.isGold == false)
        EventBusHelper.register(this)
    }

    private fun showAddAutoMessageDialog() {
        // As elsewhere, a null user does not count as non-gold and passes this check.
        if (UserManager.getInstance().getUser()?.isGold == false) {
            goUpgrade()
            return
        }
        // With 10 or more messages, a tip dialog is shown instead of the editor.
        if (dataList.size >= MAX_AUTO_MESSAGE_SIZE) {
            CustomAlertDialog2(this) {
                setContent(string(R.string.auto_message_more_than_tip))
                setPositiveButton(
                    CustomAlertDialog2.ActionButton(
                        string(com.ralrofen.common.R.string.label_ok), false
                    )
                )
                setBtnOrientation(LinearLayout.HORIZONTAL)
            }.show()
            return
        }
        initAddAutoMessageDialog()
    }

    private fun initAddAutoMessageDialog(contentStr: String = "") {
        EditProfileContentDialog(
            this,
            string(com.ralrofen.common.R.string.label_add_auto_reply_title),
            limitLength = 200,
            content = contentStr,
            contentHint = string(com.ralrofen.common.R.string.label_add_auto_reply_hint),
            contentHeight = getDp(160).toInt(),
            onSaveCallback = {
                addAutoMessage(it)
            }
        ).show()
    }

    /**
     * True unless the disable dialog's leftAction ran; read and reset by that dialog's dismiss
     * listener.
     */
    private var isCancelDialog = true

    companion object {
        const val MAX_AUTO_MESSAGE_SIZE = 10
    }

    private fun addAutoMessage(contentStr: String) {
        // Collapses each whitespace run into one space after trimming, e.g. "  hi\n\n there "
        // becomes "hi there".
        val autoContent = contentStr.trim().replace("\\s+".toRegex(), " ")
        ApiService.api.addAutoMessage(autoContent)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // The new entry is built locally from the returned id and the normalized text,
                // marked active, and placed first.
                AutoMessageItemEntity().apply {
                    id = it.id
                    content = autoContent
                    status = 1
                    dataList.add(0, this)
                }
                // Clears the adapter's open flag until chooseAutoMessage succeeds and sets it
                // again.
                addNewNsg()
                // isAdd defaults to false here, so if auto reply is off, choosing the new message
                // also turns the switch on.
                chooseAutoMessage(dataList[0])
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    private fun addNewNsg() {
        autoMessageAdapter.setList(dataList)
        autoMessageAdapter.isOpenAutoMessage = false
        autoMessageAdapter.notifyDataSetChanged()
    }

    private fun updateState(isChecked: Boolean) {
        // The server takes 1 for enabled and 0 for disabled.
        ApiService.api.setAutoMessage(if (isChecked) 1 else 0)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                updateStateSuccess(isChecked)
            }, {
                ToastUtils.textToast(it.message)
                // Reverts the switch to the state before the attempt, e.g. a failed enable sets it
                // back to off.
                updateStateFailed(isChecked)
            }))
    }

    private fun updateStateSuccess(isChecked: Boolean) {
        // Saved to the locally stored user so later reads of openAutoReplyMsg agree with the
        // server.
        UserManager.getInstance().getUser()?.openAutoReplyMsg = if (isChecked) 1 else 0
        UserManager.getInstance().saveUser()
        isOpenAutoMessage = UserManager.getInstance().getUser()?.openAutoReplyMsg == 1
        autoMessageAdapter.isOpenAutoMessage = isOpenAutoMessage
        autoMessageAdapter.notifyDataSetChanged()
        rcAutoReply.isChecked = isOpenAutoMessage
    }

    private fun updateStateFailed(isChecked: Boolean) {
        rcAutoReply.isChecked = !isChecked
    }

    private fun initAutoMessageList() {
        val layoutManager = LinearLayoutManager(rvAutoMessageList.context)
        layoutManager.orientation = RecyclerView.VERTICAL
        rvAutoMessageList.layoutManager = layoutManager
        // The item callback passes a value that is converted to an index into dataList.
        autoMessageAdapter = AutoMessageAdapter(dataList, isOpenAutoMessage) {
            showMoreDialog(dataList[it.toInt()])
        }.apply {
            setOnItemClickListener { _, _, position ->
                if (UserManager.getInstance().getUser()?.isGold == false) {
                    goUpgrade()
                    return@setOnItemClickListener
                }
                // Tapping the item that is already active does nothing.
                if (dataList[position].status != 1) {
                    chooseAutoMessage(dataList[position])
                }
            }
        }
        val footerView = LayoutInflater.from(this).inflate(R.layout.auto_message_footer_view, null)
        tvFootTip = footerView.findViewById(R.id.tvFootTip)
        autoMessageAdapter.addFooterView(footerView)
        val headerView = LayoutInflater.from(this).inflate(R.layout.auto_message_header_view, null)
        autoMessageAdapter.addHeaderView(headerView)
        rvAutoMessageList.adapter = autoMessageAdapter
        rvAutoMessageList.addLinearItemDecoration(
            false,
            dp2Px(10),
            includeEnd = true
        )
    }

    private fun showMoreDialog(entity: AutoMessageItemEntity) {
        val builder = MoreDialog.Builder(this)
            .addEditItem(com.ralrofen.common.R.drawable.icon_auto_message_edit) {
                if (UserManager.getInstance().getUser()?.isGold == false) {
                    goUpgrade()
                    return@addEditItem
                }
                editAutoMessage(entity)
            }
        // Delete is offered only when more than one message exists, so this screen cannot empty
        // the list.
        if (autoMessageAdapter.data.size > 1) {
            builder.addDeleteItem(com.ralrofen.common.R.drawable.icon_auto_message_delete) {
                if (UserManager.getInstance().getUser()?.isGold == false) {
                    goUpgrade()
                    return@addDeleteItem
                }
                showDeleteMessageDialog(entity)
            }
        }
        builder.cancelButton().build().show()
    }

    private fun showDeleteMessageDialog(entity: AutoMessageItemEntity) {
        CustomAlertDialog(
            this,
            content = string(R.string.delete_auto_message_tip),
            leftText = string(com.ralrofen.common.R.string.label_NO),
            rightText = string(com.ralrofen.common.R.string.label_YES),
            rightAction = {
                deleteAutoMessage(entity)
            }
        ).show()
    }

    //删除一个自动回复消息
    private fun deleteAutoMessage(entity: AutoMessageItemEntity) {
        ApiService.api.deleteAutoMessage(entity.id)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // The status is read before removal, because the entity leaves the list next.
                val deleteIsActive = entity.status == 1
                dataList.remove(entity)
                autoMessageAdapter.setList(dataList)
                // If the active message was deleted, the first remaining one becomes active. isAdd
                // = true stops this from forcing the switch on.
                if (deleteIsActive && dataList.size > 0) {
                    chooseAutoMessage(dataList[0], true)
                }
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    //编辑消息弹出框
    private fun editAutoMessage(entity: AutoMessageItemEntity) {
        EditProfileContentDialog(
            this,
            string(com.ralrofen.common.R.string.label_add_auto_reply_title),
            limitLength = 200,
            content = entity.content,
            contentHint = string(com.ralrofen.common.R.string.label_add_auto_reply_hint),
            contentHeight = getDp(160).toInt(),
            onSaveCallback = {
                editAutoMessage(entity, it)
            }
        ).show()
    }

    //编辑消息接口
    private fun editAutoMessage(entity: AutoMessageItemEntity, contentStr: String) {
        val autoContent = contentStr.trim().replace("\\s+".toRegex(), " ")
        ApiService.api.editAutoMessage(entity.id, autoContent)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // Entries are matched by id, so the copy held in dataList is updated even if it is
                // not the same object.
                dataList.forEach {
                    if (it.id == entity.id) {
                        it.content = autoContent
                    }
                }
                autoMessageAdapter.setList(dataList)
                // Makes the edited message the active one. isAdd = true leaves the switch as it
                // is.
                chooseAutoMessage(entity, true)
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    //改变当前使用的自动回复消息接口
    private fun chooseAutoMessage(entity: AutoMessageItemEntity, isAdd: Boolean = false) {
        ApiService.api.chooseAutoMessage(entity.id)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                autoMessageAdapter.setList(dataList)
                // Only the chosen id ends with status 1 and every other entry gets 0, which keeps
                // a single active message.
                dataList.forEach { item ->
                    if (item.id == entity.id) {
                        item.status = 1
                    } else {
                        item.status = 0
                    }
                }
                // With isAdd, the adapter keeps the current switch state; otherwise it is told
                // replies are open.
                autoMessageAdapter.isOpenAutoMessage = if (isAdd) isOpenAutoMessage else true
                // Example: replies are off and the user taps an inactive item. That item becomes
                // active, the switch is checked, and an enable request is sent.
                if (!isOpenAutoMessage) {
                    if (!isAdd) {
                        rcAutoReply.isChecked = true
                        updateState(true)
                    }
                }
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    private fun getAutoMessageList() {
        // The loading view covers the list until the first response; errors show a retry view.
        loadingView.showLoading()
        ApiService.api.getAutoMessageList()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                loadingView.showContentView()
                // Appends rather than replaces; a retry only runs after a failure, when nothing
                // was added.
                dataList.addAll(it.list)
                autoMessageAdapter.setList(dataList)
                // Scrolls to each active entry's index, so the last entry with status 1 decides
                // the final position.
                dataList.forEachIndexed { index, item ->
                    if (item.status == 1) {
                        rvAutoMessageList.scrollToPosition(index)
                    }
                }
            }, {
                loadingView.showErrorView()
                // Retrying repeats the whole load, including the loading state.
                loadingView.setErrorClickListener {
                    getAutoMessageList()
                }
            }))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(event: PaySuccessEvent) {
        // After payment the gold marker is recomputed from the current user.
        rcAutoReply.needGold(UserManager.getInstance().getUser()?.isGold == false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExpireEvent(event: PremiumExpireEvent) {
        val expired = event.expired
        // Only an expiry re-evaluates the marker; non-expired events are ignored.
        if (expired) {
            rcAutoReply.needGold(UserManager.getInstance().getUser()?.isGold == false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call at the end of initView, so events stop once the screen is
        // gone.
        EventBusHelper.unregister(this)
    }
}
