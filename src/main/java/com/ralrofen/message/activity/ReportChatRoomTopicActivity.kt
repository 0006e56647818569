/*
 * Hosts the chat-room topic report screen, which also carries the room id and title. initView
 * reads the title, GROUP_ID and ITEM_SELECT_LIST extras and puts the list in the view model. It
 * writes the id and title back into the extras bundle and passes that bundle to the fragment it
 * adds. Back presses post CloseReportEvent before the default handling.
 */
package com.ralrofen.message.activity

import androidx.activity.viewModels
import com.ralrofen.common.event.CloseReportEvent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.R
import com.ralrofen.message.fragment.ReportChatRoomTopicFragment
import com.ralrofen.message.viewmodel.ReportChatRoomTopicViewModel

class ReportChatRoomTopicActivity : BaseActivity() {
    private val reportChatRoomTopicViewModel: ReportChatRoomTopicViewModel by viewModels()
    private val fragment by lazy { ReportChatRoomTopicFragment() }
    private var chatRoomId: String = ""
    private var chatRoomTitle: String = ""
    private var itemSelectList: MutableList<String> = mutableListOf()
    override fun getLayoutId(): Int = R.layout.activity_report_chat_room_topic

    override fun initView() {
        // Missing extras become empty strings, so both keys are written into the bundle whenever
        // the intent has extras.
        chatRoomTitle = intent.getStringExtra("chatroom_title") ?: ""
        chatRoomId = intent.getStringExtra("GROUP_ID") ?: ""
        itemSelectList = (intent.getStringArrayListExtra("ITEM_SELECT_LIST") ?: arrayListOf()).toMutableList()
        reportChatRoomTopicViewModel.selectItemHistoryList.value = itemSelectList

        // If the intent has no extras, bundle is null and the fragment gets no arguments.
        val bundle = intent.extras?.apply {
            putString("GROUP_ID", chatRoomId)
            putString("chatroom_title", chatRoomTitle)
        }
        fragment.arguments = bundle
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
