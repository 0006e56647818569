/*
 * Fills the shared contact list with the users who viewed my profile.
 */
package com.ralrofen.contact.ui.viewedme

import com.ralrofen.common.net.ApiService
import com.ralrofen.contact.ui.like.ContactUserListFragment
import com.ralrofen.contact.ui.like.adapter.ContactLikeMeAdapter

/** Who viewed my profile: like, chat. */
class ContactViewedMeFragment : ContactUserListFragment() {
    override val profileFrom = "Viewed_Me"
    /**
     * No remove action is given to the adapter here, unlike on the likes-me page.
     */
    override val provider by lazy { ContactLikeMeAdapter(::like, ::chat) }

    override fun request() = ApiService.api.getVisitedMeUsers(pageNum)
}
