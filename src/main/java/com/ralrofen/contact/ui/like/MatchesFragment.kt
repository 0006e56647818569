/*
 * Fills the shared contact list with matched users, one page per request, and unmatching a row
 * sends the user's id converted to an Int.
 */
package com.ralrofen.contact.ui.like

import com.ralrofen.common.net.ApiService
import com.ralrofen.contact.ui.like.adapter.CommonMatchAdapter

/** My matches: wink, chat, or unmatch. */
class MatchesFragment : ContactUserListFragment() {
    override val profileFrom = "Matches"
    override val provider by lazy {
        CommonMatchAdapter(::wink, ::chat) { remove(it, ApiService.api.unMatchedUsers(it.userId.toInt())) }
    }

    override fun request() = ApiService.api.getMatchedUsers(pageNum)
}
