/*
 * Shows a bottom-anchored dialog listing the people of one companion activity as ViewPager2 tabs,
 * each a CompanionUserListFragment configured by its arguments. For a host, tab setup waits on a
 * pending-list request: the attendees tab is always added, and the awaiting-confirmation tab is
 * added only when that list is non-empty. Everyone else gets just the attendees tab. titleList and
 * fragments are filled in the same order and read by position. EventBus events close the dialog
 * when the host is blocked and collapse the pending tab once it empties.
 */
package com.ralrofen.moment.ui.companion

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.CompanionAttendEntity
import com.ralrofen.common.event.PendingEmptyEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.ScreenUtil
import com.shizhefei.view.indicator.RecyclerIndicatorView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CompanionUserDialog(
    context: Context,
    val fragmentManager: FragmentManager,
    private val companionId: String,
    val lifecycle: Lifecycle,
    private val isHost: Boolean,
    val isExpired: Boolean,
    val hostId: String,
) : Dialog(context, R.style.MoreDialog) {

    private val titleList = mutableListOf<String>()
    private val fragments = mutableListOf<BaseFragment>()
    private val indicatorView: RecyclerIndicatorView by bind(com.ralrofen.moment.R.id.indicatorView)
    private val viewPager: ViewPager2 by bind(com.ralrofen.moment.R.id.vp)
    private val dataLoadingView: DataLoadingView by bind(com.ralrofen.moment.R.id.load_view)
    private val ivClose: ImageView by bind(com.ralrofen.moment.R.id.iv_close)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBusHelper.register(this)
        setContentView(com.ralrofen.moment.R.layout.dialog_companion_user)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        initFragments()
        ivClose.click {
            dismiss()
        }
    }

    override fun onStart() {
        super.onStart()
        window?.run {
            setGravity(Gravity.BOTTOM)
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            // Height is 60% of the screen, truncated; a 2000px screen gives 1200px.
            attributes.height = (ScreenUtil.getScreenHeight() * 0.6).toInt()
        }
    }

    private fun initViewPager() {
        viewPager.run {
            // Pages come straight from the fragments list, so the list must be complete before
            // this runs; that is why both paths call initViewPager only after adding their tabs.
            adapter = object : FragmentStateAdapter(fragmentManager, lifecycle) {
                override fun getItemCount() = fragments.size
                override fun createFragment(position: Int) = fragments[position]
            }

            bindTitle2Indicator(
                indicatorView,
                titleList.toList(),
                fragments,
                fragmentManager,
                lifecycle,
                selectColor = R.color.text_theme,
                unSelectColor = R.color.text_theme,
                layoutId = R.layout.item_tab_title_fisrt_level_with_scrollbar,
                selectTextSize = 15,
                unSelectTextSize = 15,
                selectFont = com.ralrofen.libs.R.font.hind_semibold,
                unSelectFont = com.ralrofen.libs.R.font.hind_semibold,
                )

            // One offscreen page per tab keeps every tab's fragment alive while another tab is
            // shown; swiping is turned off below.
            offscreenPageLimit = titleList.size
            isUserInputEnabled = false
        }
    }

    private fun initFragments() {
        fragments.clear()
        titleList.clear()
        if (isHost) {
            getPendingList()
        } else {
            addAttendeesTab()
            initViewPager()
        }
    }

    private fun addPendingTab() {
        titleList.add(string(R.string.label_awaiting_confirmation).uppercase())
        val fragment = CompanionUserListFragment()
        val bundle = Bundle()
        // Status 0 marks this fragment as the awaiting-confirmation list; the attendees tab passes
        // 1.
        bundle.putInt("USER_STATUS", 0)
        bundle.putString("COMPANION_ID", companionId)
        bundle.putBoolean("IS_EXPIRED", isExpired)
        fragment.arguments = bundle
        fragments.add(fragment)
    }

    private fun addAttendeesTab() {
        titleList.add(string(R.string.label_attendees).uppercase())
        val fragment = CompanionUserListFragment()
        val bundle = Bundle()
        bundle.putInt("USER_STATUS", 1)
        bundle.putString("COMPANION_ID", companionId)
        bundle.putBoolean("IS_EXPIRED", isExpired)
        fragment.arguments = bundle
        fragments.add(fragment)
    }

    private fun getPendingList() {
        dataLoadingView.showLoading()
        ApiService.getApi()
            .getCompanionAttendList(companionId, 0, 1)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<List<CompanionAttendEntity>>(
                    onSuccess = {
                        dataLoadingView.showContentView()
                        addAttendeesTab()
                        if (it.isNotEmpty()) {
                            // Attendees is always added first, so the pending tab, when present,
                            // sits at index 1; onPendingListEmpty relies on that index.
                            addPendingTab()
                        }
                        initViewPager()
                    },
                    onError = {
                        dataLoadingView.showErrorView {
                            // Retrying reruns the whole request; tabs are added only on success,
                            // so a failed attempt leaves both lists empty.
                            getPendingList()
                        }
                    },
                ),
            )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateUserStateEvent) {
        // Closes the dialog only when the event reports this activity's host as blocked; events
        // about other users are ignored.
        if (event.isBlocked == 1 && hostId == event.userId) {
            dismiss()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPendingListEmpty(event: PendingEmptyEvent) {
        // Jumps to the attendees tab without animation before hiding the pending tab's header, so
        // the user is not left on a page whose tab is gone; the size check skips the hide when
        // only one tab exists.
        viewPager.setCurrentItem(0, false)
        if (titleList.size > 1) {
            indicatorView.getItemView(1)?.gone()
        }
    }

    override fun dismiss() {
        // Unregistering here pairs with the register in onCreate, so events stop reaching a closed
        // dialog.
        EventBusHelper.unregister(this)
        super.dismiss()
    }
}
