/*
 * Hosts the anonymous chat-room report fragment in R.id.container. Before the fragment is added,
 * the ITEM_SELECT_LIST extra is written into the shared view model as the selection history. Back
 * navigation posts a CloseReportEvent on the event bus before the default back handling.
 */
package com.ralrofen.message.activity

import androidx.activity.viewModels
import com.ralrofen.common.event.CloseReportEvent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.R
import com.ralrofen.message.fragment.ReportChatRoomAnonymousFragment
import com.ralrofen.message.viewmodel.ReportChatRoomAnonymousViewModel

class ReportChatRoomAnonymousActivity : BaseActivity() {

    private var itemSelectList  = mutableListOf<String>()
    private val reportChatRoomAnonymousViewModel: ReportChatRoomAnonymousViewModel by viewModels()

    override fun getLayoutId(): Int = R.layout.activity_report_chat_room_anonymous

    override fun initView() {
        // A missing extra yields an empty list. The mutable copy is written to
        // selectItemHistoryList on every initView, including after recreation.
        itemSelectList = (intent.getStringArrayListExtra("ITEM_SELECT_LIST") ?: mutableListOf()).toMutableList()
        reportChatRoomAnonymousViewModel.selectItemHistoryList.value = itemSelectList
        // Unless one was restored, the fragment receives all intent extras as its arguments and is
        // added right away, even after state was saved.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            fragment.arguments = this@ReportChatRoomAnonymousActivity.intent.extras
            supportFragmentManager.beginTransaction().add(R.id.container, fragment).commitNowAllowingStateLoss()
        }
    }

    /**
     * Created only when first read, which happens only if the container holds no fragment yet.
     */
    private val fragment: ReportChatRoomAnonymousFragment by lazy {
        ReportChatRoomAnonymousFragment()
    }

    override fun onBackPressed() {
        EventBusHelper.post(CloseReportEvent())
        super.onBackPressed()
    }
}
