/*
 * Hosts the chat-room message report screen. initView reads the ITEM_SELECT_LIST extra, puts it in
 * the activity's view model, and then adds the report fragment, passing the same intent extras as
 * its arguments. Pressing back posts a CloseReportEvent on the event bus before the default back
 * handling runs.
 */
package com.ralrofen.message.activity

import androidx.activity.viewModels
import com.ralrofen.common.event.CloseReportEvent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.R
import com.ralrofen.message.fragment.ReportChatRoomMessageFragment
import com.ralrofen.message.viewmodel.ReportChatRoomMessageViewModel

class ReportChatRoomMessageActivity : BaseActivity() {
    private val reportChatRoomMessageViewModel: ReportChatRoomMessageViewModel by viewModels()
    private val fragment by lazy { ReportChatRoomMessageFragment() }
    private var itemSelectList: MutableList<String> = mutableListOf()
    override fun getLayoutId(): Int = R.layout.activity_report_chat_room_message

    override fun initView() {
        // If the extra is missing, the list is empty rather than null.
        itemSelectList = (intent.getStringArrayListExtra("ITEM_SELECT_LIST") ?: arrayListOf()).toMutableList()
        reportChatRoomMessageViewModel.selectItemHistoryList.value = itemSelectList

        fragment.arguments = intent.extras
        // The commit is synchronous, so the fragment is attached before initView returns.
        supportFragmentManager
            .beginTransaction()
            .add(R.id.container, fragment)
            .commitNowAllowingStateLoss()
    }

    override fun onBackPressed() {
        EventBusHelper.post(CloseReportEvent())
        super.onBackPressed()
    }
}
