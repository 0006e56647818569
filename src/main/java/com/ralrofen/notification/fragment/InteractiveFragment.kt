/*
 * Pages notifications from the server through the base list fragment's createRequest and shows
 * them in a multi-provider adapter. getItemType gives view type 1 to anonymous chat requests and 0
 * to every other row. Both providers report a row position, and the fragment looks that position
 * up in the adapter's data. Deletes and request answers change the list only in the success
 * callback of their server call, so a failed call leaves the row as it was.
 */
package com.ralrofen.notification.fragment

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.entity.Notification
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.notification.R
import com.ralrofen.notification.adapter.NotificationChatRoomAnonymousRequestProvider
import com.ralrofen.notification.adapter.NotificationInteractiveProvider
import io.reactivex.Flowable

/**
 * The notification list: likes, views, matches, winks and comments, and anonymous chat room
 * requests (type 25). A row's delete deletes it on the server, then drops it from the list.
 */
class InteractiveFragment : BaseListFragment<Notification>() {

    override fun initListView() {}

    override fun createAdapter(): BaseQuickAdapter<Notification, BaseViewHolder> = object : BaseProviderMultiAdapter<Notification>() {
        init {
            addItemProvider(NotificationInteractiveProvider { deleteRow(data[it]) })
            addItemProvider(NotificationChatRoomAnonymousRequestProvider { deleteRow(data[it]) })
            // An anonymous request's Accept sends 1 and Decline 2, the allowViewProfile values its row shows as labels.
            addChildClickViewIds(R.id.btnAccess, R.id.btnDecline)
            // The button's id picks the answer. The row's allowViewProfile changes only after the
            // server accepts it, in answerRequest.
            setOnItemChildClickListener { _, view, position -> answerRequest(data[position], if (view.id == R.id.btnAccess) 1 else 2) }
        }

        // Example: a row whose type is ANONYMOUS_CHAT_REQUEST_YOUR_PROFILE_25 gets view type 1,
        // and any other type gets 0.
        override fun getItemType(data: List<Notification>, position: Int) = if (data[position].type == Notification.ANONYMOUS_CHAT_REQUEST_YOUR_PROFILE_25) 1 else 0
    }

    /**
     * The API's result is cast unchecked to the page type the base class expects, so an element
     * type mismatch would appear only when rows are read.
     */
    @Suppress("UNCHECKED_CAST")
    override fun createRequest() = ApiService.api.getNotificationList(pageNum) as Flowable<HttpResult<List<Notification>>>

    private fun deleteRow(row: Notification) {
        // The row object, not its position, is removed on success, so rows that moved while the
        // call ran do not cause the wrong row to go.
        ApiService.api.deleteNotification(row.notificationId).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = { adapter.remove(row) }))
    }

    private fun answerRequest(row: Notification, type: Int) {
        // After success the row's current index is found again with getItemPosition, so only that
        // row is redrawn.
        ApiService.api.chatRoomAnonymousRequest(row.notificationId, type).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = { row.allowViewProfile = type; adapter.notifyItemChanged(adapter.getItemPosition(row)) }))
    }

    fun goToTop() = onScrollTop()
}
