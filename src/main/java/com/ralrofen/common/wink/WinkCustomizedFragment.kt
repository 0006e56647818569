/*
 * Lists the user's custom winks whose status is 1 and sends a tapped one through the shared
 * callback. Gold users can always send. Other users are held to one send per day by a stored send
 * time checked with DateUtils.isToday, and get an upgrade dialog otherwise. The add/edit row sends
 * non-gold users to upgrade and everyone else to the customized wink screen. An
 * AddOrEditWinksEvent reloads the list with the same filtering, visibility and label rules, while
 * the fragment is registered between initView and onDestroy.
 */
package com.ralrofen.common.wink

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.AddOrEditWinksEvent
import com.ralrofen.common.extend.setOnItemClickListenerEx
import com.ralrofen.common.manager.CustomWinkManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WinkCustomizedFragment : BaseFragment() {

    private val llAddWinks by bind<LinearLayout>(R.id.ll_add_winks)
    private val tvCustomWinkTitle by bind<TextView>(R.id.tvCustomWinkTitle)
    private val rvCustomWinkList by bind<RecyclerView>(R.id.rvCustomWinkList)
    private val lnlEmpty by bind<View>(R.id.lnlEmpty)
    private val tvAddWinks by bind<TextView>(R.id.tv_add_winks)

    private var callback: PremiumNormanWinkInterface? = null

    private var customWinkAdapter = CustomWinkAdapter()

    override val layoutResId: Int
        get() = R.layout.fragment_wink_customized

    override fun initView(root: View) {
        EventBusHelper.register(this)
        callback = WinkInterfaceManager.getInstance().premiumNormanWinkInterface
        initCustomWinkList()
    }

    private fun initCustomWinkList() {
        // Only entries with status 1 are shown; the same filter is repeated in
        // onAddOrEditWinksEvent.
        CustomWinkManager.getInstance().getCustomWinkList().filter {
            it.status == 1
        }.let {
            if (it.isEmpty()) {
                // With no visible winks, the button offers only adding; otherwise it offers adding
                // or editing.
                tvAddWinks.text = string(R.string.dialog_add_winks)
            } else {
                tvAddWinks.text = string(R.string.dialog_add_edit_winks)
            }
            rvCustomWinkList.run {
                adapter = customWinkAdapter
                layoutManager = LinearLayoutManager(context)
            }
            customWinkAdapter.run {
                setOnItemClickListenerEx { _, _, position ->
                    UserManager.getInstance().user?.let {
                        if (it.isGold) {
                            //send custom wink to chat dialog
                            callback?.onSendWink(customWinkAdapter.getItem(position).id)
                            return@setOnItemClickListenerEx
                        }
                    }
                    // Reads the last free send time, or 0L when none has been stored.
                    val sendDate = SharedPreferenceUtil["KEY_CUSTOM_WINK_SEND_TODAY(user_id)", 0L]
                    if (DateUtils.isToday(sendDate)) {
                        //free users may send one custom wink per day, offer upgrade
                        showUpgradeDialog()
                    } else {
                        // The send time is recorded after the callback call, even when the
                        // callback is null.
                        callback?.onSendWink(customWinkAdapter.getItem(position).id)
                        //remember that a custom wink was sent today
                        SharedPreferenceUtil.put("KEY_CUSTOM_WINK_SEND_TODAY(user_id)", System.currentTimeMillis())
                    }
                }
                // The list is set after the listener, and getItem in the listener reads whatever
                // the adapter holds at tap time.
                setList(it)
            }
            if (it.isNotEmpty()) {
                tvCustomWinkTitle.visible(true)
                rvCustomWinkList.visible(true)
                lnlEmpty.visible(false)
            } else {
                tvCustomWinkTitle.visible(false)
                rvCustomWinkList.visible(false)
                lnlEmpty.visible(true)
            }
            // Only reached through initCustomWinkList, which initView calls once, so the click
            // handler is set once.
            initAddWinks()
        }
    }

    private fun initAddWinks() {
        llAddWinks.click {
            val user = UserManager.getInstance().user
            // A null user is not sent to upgrade but to the add/edit screen.
            if (user != null && !user.isGold) {
                goUpgrade(from = "UPGRADE_OPEN_FROM_CUSTOM_WINK_PAGE")
            } else {
                //add or edit customer wink
                go("/setting/customizedWink") {
                    // The adapter holds only status-1 winks, so the add dialog is requested when
                    // none of those exist, even if hidden entries do.
                    withBoolean("SHOW_ADD_DIALOG", customWinkAdapter.data.isEmpty())
                }
            }
        }
    }

    /**
     * Shown when a non-gold user has already used today's send; both buttons log their own
     * analytics event, and only the right one opens the upgrade flow.
     */
    private fun showUpgradeDialog() {
        activity?.let {
            CustomAlertDialog(
                it, content = string(R.string.label_send_custom_wink_upgrade),
                rightText = string(R.string.label_upgrade).uppercase(),
                leftText = string(R.string.label_cancel).uppercase(),
                rightAction = {
                    AnalysisHelper.logEvent("User_Profile_Customized_Wink_Upgrade_Click_android")
                    goUpgrade(from = "customized_winks")
                },
                leftAction = {
                    AnalysisHelper.logEvent("User_Profile_Customized_Wink_Cancel_Click_android")
                }
            ).show()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddOrEditWinksEvent(event: AddOrEditWinksEvent) {
        val customWinks = CustomWinkManager.getInstance().getCustomWinkList()
        // An event carrying an id drops the wink with that id before redisplay; an empty id just
        // reloads the list.
        if (event.winksId.isNotEmpty()) {
            customWinks.removeIf { it.id == event.winksId }
        }
        // Same visibility and button-label rules as initCustomWinkList, applied to the refreshed
        // filtered list.
        customWinks.filter { it.status == 1 }.let {
            customWinkAdapter.setList(it)
            val empty = it.isEmpty()
            tvCustomWinkTitle.visible(!empty)
            rvCustomWinkList.visible(!empty)
            lnlEmpty.visible(empty)
            if (it.isEmpty()) {
                tvAddWinks.text = string(R.string.dialog_add_winks)
            } else {
                tvAddWinks.text = string(R.string.dialog_add_edit_winks)
            }
        }
    }

    override fun onDestroy() {
        // Unregistering before super stops events from reaching this fragment during teardown.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

}
