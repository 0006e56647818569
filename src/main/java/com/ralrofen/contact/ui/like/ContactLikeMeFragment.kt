package com.ralrofen.contact.ui.like

import com.ralrofen.common.net.ApiService
import com.ralrofen.contact.ui.like.adapter.ContactLikeMeAdapter

/** Who likes me: like back, chat, or hide a row. OPEN_FROM tells the contact tab from spark. */
class ContactLikeMeFragment : ContactUserListFragment() {
    override val profileFrom get() = arguments?.getString("OPEN_FROM") ?: "OPEN_FROM_CONTACT"
    override val provider by lazy {
        ContactLikeMeAdapter(::like, ::chat, { remove(adapter.getItem(it), ApiService.api.deleteLikedMeUser(adapter.getItem(it).userId)) })
    }

    override fun request() = ApiService.api.getLikeMeUsers(pageNum)
}
