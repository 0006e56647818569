/*
 * Hosts the chat-room millionaire report screen. initView copies the ITEM_SELECT_LIST extra into
 * the view model's selectItemHistoryList. It then gives the whole intent extras bundle to the
 * fragment as arguments and adds the fragment to the container. Back presses post CloseReportEvent
 * first and then go through the default handler.
 */
package com.ralrofen.message.activity

import androidx.activity.viewModels
import com.ralrofen.common.event.CloseReportEvent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.R
import com.ralrofen.message.fragment.ReportChatRoomMillionaireFragment
import com.ralrofen.message.viewmodel.ReportChatRoomMillionaireViewModel

class ReportChatRoomMillionaireActivity : BaseActivity() {
    private val reportChatRoomMillionaireViewModel: ReportChatRoomMillionaireViewModel by viewModels()
    private val fragment by lazy { ReportChatRoomMillionaireFragment() }
    private var itemSelectList: MutableList<String> = mutableListOf()
    override fun getLayoutId(): Int = R.layout.activity_report_chat_room_millionaire

    override fun initView() {
        itemSelectList = (intent.getStringArrayListExtra("ITEM_SELECT_LIST") ?: arrayListOf()).toMutableList()
        // This is set before the fragment is added, so the list is already in the view model when
        // the fragment is attached.
        reportChatRoomMillionaireViewModel.selectItemHistoryList.value = itemSelectList

        fragment.arguments = intent.extras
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
