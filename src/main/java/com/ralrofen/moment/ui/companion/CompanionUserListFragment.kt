/*
 * Shows one paged list of the people tied to a companion id, either those awaiting confirmation or
 * accepted attendees, chosen by the status argument. initListView reads the arguments before
 * createRequest uses companionId and status to fetch a page, and processData marks the list as
 * loaded and reverses each page. Accepting a request posts CompanionAcceptRequestEvent and
 * CompanionStateChangeEvent, and every registered list handles the first. An attendees list
 * appends the user, while an awaiting list drops the user and posts PendingEmptyEvent once it
 * becomes empty. Block-state events update the matching rows in place.
 */
package com.ralrofen.moment.ui.companion

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.entity.CompanionAttendEntity
import com.ralrofen.common.event.CompanionAcceptRequestEvent
import com.ralrofen.common.event.CompanionStateChangeEvent
import com.ralrofen.common.event.PendingEmptyEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.moment.R
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CompanionUserListFragment : BaseListFragment<CompanionAttendEntity>() {
    private var companionId: String = ""
    private var status: Int = USER_STATUS_ATTENDEES
    private var isExpired = false
    /**
     * Set by processData and read by the accept handler to tell a list that is still unfetched
     * from one that is loaded but empty.
     */
    private var dataLoaded = false

    companion object {
        const val COMPANION_ID = "COMPANION_ID"
        const val USER_STATUS = "USER_STATUS"
        const val IS_EXPIRED = "IS_EXPIRED"
        const val USER_STATUS_AWAITING_CONFIRMATION = 0
        const val USER_STATUS_ATTENDEES = 1
    }


    override fun initListView() {
        EventBusHelper.register(this)
        companionId = arguments?.getString(COMPANION_ID) ?: ""
        // A Bundle without this key returns 0 from getInt, which is
        // USER_STATUS_AWAITING_CONFIRMATION, so the attendees fallback only applies when arguments
        // is null.
        status = arguments?.getInt(USER_STATUS) ?: USER_STATUS_ATTENDEES
        isExpired = arguments?.getBoolean(IS_EXPIRED) ?: false
        rvList.addLinearItemDecoration(false, 24.dp2Px(), true, true)
    }

    private fun acceptRequest(item: CompanionAttendEntity) {
        // On success this list is not edited directly; it changes through its own subscription to
        // CompanionAcceptRequestEvent, like every other registered list. On failure only a toast
        // with the error message is shown.
        ApiService.api.acceptRequestCompanion(companionId, item.profile.userId)
            .compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                EventBusHelper.post(CompanionAcceptRequestEvent(item))
                EventBusHelper.post(CompanionStateChangeEvent(companionId, attendEntity = item))
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {}))
    }

    override fun createAdapter(): BaseQuickAdapter<CompanionAttendEntity, BaseViewHolder> {
        return CompanionUserAdapter(status,isExpired).apply {
            // Only views with these two ids deliver child clicks to the listener below.
            addChildClickViewIds(R.id.btnDecline, R.id.clRoot)
            setOnItemChildClickListener { adapter, view, position ->
                val item = getItem(position)
                when (view.id) {
                    R.id.btnDecline -> {
                        acceptRequest(item)
                    }
                    R.id.clRoot -> {
                        goProfile(userId = item.profile.userId, from = "Moments", hidden = item.isHideProfile, context = requireActivity())
                    }
                }
            }

        }
    }

    override fun processData(list: List<CompanionAttendEntity>): List<CompanionAttendEntity> {
        dataLoaded = true
        // Only the order inside each page is reversed, so a page [a, b, c] is shown as [c, b, a],
        // and later pages still follow after it.
        return super.processData(list).reversed()
    }

    override fun createRequest(): Flowable<HttpResult<List<CompanionAttendEntity>>> {
        // pageNum is kept by the base list, so each call fetches whichever page it currently
        // points at.
        return ApiService.api.getCompanionAttendList(companionId, status, pageNum)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCompanionAcceptRequestEvent(event: CompanionAcceptRequestEvent) {
        // A list that has not loaded yet ignores the event, so an accepted user is not inserted
        // into an otherwise unfetched list; an empty awaiting list has nothing to drop.
        if (adapter.data.isEmpty() && (status != USER_STATUS_ATTENDEES || !dataLoaded)) return
        // An attendees list appends the accepted user at the end and redraws everything, while an
        // awaiting list removes that entry from its rows.
        if (status == USER_STATUS_ATTENDEES) {
            adapter.data.add(event.companionAttendEntity)
            adapter.notifyDataSetChanged()
        } else {
            adapter.remove(event.companionAttendEntity)
            if (adapter.data.isEmpty()) {
                // Fires only when this removal leaves the list empty.
                EventBusHelper.post(PendingEmptyEvent())
            }
        }
    }

    //拉黑事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (adapter.data.isEmpty()) return
        // Collects every row for the blocked or unblocked user, since the user may appear more
        // than once.
        val userList = adapter.data.filter {
            it.profile.userId == event.userId
        }
        if (userList.isEmpty()) return

        userList.forEach {
            // indexOf returns the first element equal to this one, and -1 if it is no longer
            // present.
            val index = adapter.data.indexOf(it)
            if (index > -1) {
                adapter.data[index].blocked = event.isBlocked
                // Adapter positions count header views, so the data index is shifted by
                // headerLayoutCount.
                adapter.notifyItemChanged(index + adapter.headerLayoutCount)
            }
        }
    }
}
