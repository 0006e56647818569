package com.ralrofen.contact.ui.like

import com.ralrofen.common.net.ApiService
import com.ralrofen.contact.ui.like.adapter.CommonMyLikesAdapter

/** The users I like: wink, chat, or take the like back. */
class MyLikesFragment : ContactUserListFragment() {
    override val profileFrom = "My_Likes"
    override val provider by lazy {
        CommonMyLikesAdapter(::wink, ::chat) { remove(it, ApiService.api.cancelLikeUser(it.userId, profileFrom)) }
    }

    override fun request() = ApiService.api.getLikedUsers(pageNum)
}
