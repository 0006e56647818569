/*
 * Shows the history-message report screen for one chat user. initUser checks that the user_INFO
 * extra looks like JSON and parses it into the user entity; otherwise it finishes the activity. It
 * then splits the comma-separated item_select_list extra, stores both values in the view model and
 * replaces the fragment. onNewIntent adopts the new intent and reruns initUser, so a reused
 * activity rebuilds its state.
 */
package com.ralrofen.message.activity

import android.content.Intent
import androidx.activity.viewModels
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.isLikelyJson
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.R
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.fragment.ReportHistoryMessageFragment
import com.ralrofen.message.viewmodel.ReportHistoryListViewModel

class ReportHistoryMessageActivity : BaseActivity() {
    private val chatListItemViewModel: ReportHistoryListViewModel by viewModels()
    private var chatUserInfo: String = ""
    private lateinit var userEntity: ChatUsersListEntity
    private var itemSelectList: MutableList<String> = mutableListOf()
    override fun getLayoutId(): Int = R.layout.activity_report_history_message

    override fun initView() {
        initUser()
    }

    private fun initUser() {
        chatUserInfo = intent.getStringExtra("user_INFO") ?: ""
        if (chatUserInfo.isLikelyJson()) {
            userEntity =
                JsonUtil.fromJson(chatUserInfo, ChatUsersListEntity::class.java)
        } else {
            // The return skips the rest, so the lateinit userEntity is never read before it is
            // assigned.
            finish()
            return
        }
        val itemSelectString = intent.getStringExtra("item_select_list") ?: ""
        itemSelectList = mutableListOf()
        // An empty string is skipped because splitting it would give one empty item; "a,b" gives
        // [a, b].
        if (itemSelectString.isNotEmpty()) {
            itemSelectList = itemSelectString.split(",").toMutableList()
        }
        chatListItemViewModel.chatUsersListItem.value = userEntity
        chatListItemViewModel.selectItemHistoryList.value = itemSelectList
        supportFragmentManager.beginTransaction()
            .replace(R.id.report_history_fragment, ReportHistoryMessageFragment())
            .commitNowAllowingStateLoss()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        initUser()
    }
}
