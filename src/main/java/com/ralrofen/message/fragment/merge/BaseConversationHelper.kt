/*
 * Gives conversation helpers one place to reach the chat fragment's state. Each property reads
 * through the handler to the IChatFragmentMerge on every access, so nothing is cached and values
 * follow what the merge returns at call time.
 */
package com.ralrofen.message.fragment.merge

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.message.entity.ChatMessageViewEntity
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.message.viewmodel.MessageConversationModel

open class BaseConversationHelper(private val handlerImpl : ChatFragmentHandlerImpl) {

    val chatMerge: IChatFragmentMerge
        get() = handlerImpl.merger

    /**
     * A new ChatFragmentViewHub comes back on each read, because the handler's getter builds one
     * every time.
     */
    val views : ChatFragmentViewHub
        get() = handlerImpl.viewHub

    /**
     * requireContext throws if the fragment is not attached, so read this only while it is.
     */
    val context: Context
        get() = chatMerge.getFragment().requireContext()

    /**
     * The cast fails if the merge's fragment is not a BaseFragment.
     */
    val fragment: BaseFragment
        get() = chatMerge.getFragment() as BaseFragment

    val viewModel: MessageConversationModel
        get() = chatMerge.getViewModel()

    val userEntity: UserEntity
        get() = chatMerge.getUser()

    val extraUserData: ChatUsersListEntity
        get() = chatMerge.getExtraUserData()

    /**
     * viewLifecycleOwner throws when read before the fragment's view exists or after it is
     * destroyed.
     */
    val lifecycleOwner: LifecycleOwner
        get() = chatMerge.getFragment().viewLifecycleOwner

    val dataList: ArrayList<ChatMessageViewEntity>
        get() = chatMerge.getChatDataList()

}
