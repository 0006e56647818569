/*
 * Hosts the female chat-room report fragment in R.id.container. Before the fragment is added, the
 * ITEM_SELECT_LIST extra is written into the shared view model as the selection history. Back
 * navigation posts a CloseReportEvent before the default back handling.
 */
package com.ralrofen.message.activity

import androidx.activity.viewModels
import com.ralrofen.common.event.CloseReportEvent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.R
import com.ralrofen.message.fragment.ReportChatRoomFemaleFragment
import com.ralrofen.message.viewmodel.ReportChatRoomFemaleViewModel

class ReportChatRoomFemaleActivity : BaseActivity() {

    private var itemSelectList  = mutableListOf<String>()
    private val reportChatRoomFemaleViewModel: ReportChatRoomFemaleViewModel by viewModels()

    override fun getLayoutId(): Int = R.layout.activity_report_chat_room_female

    override fun initView() {
        itemSelectList = (intent.getStringArrayListExtra("ITEM_SELECT_LIST") ?: mutableListOf()).toMutableList()
        reportChatRoomFemaleViewModel.selectItemHistoryList.value = itemSelectList
        // Arguments are set before the container check, so the lazy fragment is created on every
        // initView. Even when a restored fragment already fills the container, a new instance is
        // built and never added.
        fragment.arguments = this@ReportChatRoomFemaleActivity.intent.extras
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, fragment).commitNowAllowingStateLoss()
        }
    }

    private val fragment: ReportChatRoomFemaleFragment by lazy {
        ReportChatRoomFemaleFragment()
    }

    override fun onBackPressed() {
        EventBusHelper.post(CloseReportEvent())
        super.onBackPressed()
    }
}
