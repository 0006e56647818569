/*
 * Shows a paged list of the user's private notes about other users, built on BaseListFragment,
 * which provides the paging, refresh layout, list and adapter. Each page comes from
 * getPrivateNoteList(pageNum). After every load, notes involving a block in either direction are
 * removed, and a PrivateNoteEvent reports whether the list is now empty. Row buttons open a
 * confirm dialog to delete a note or an edit dialog to change it; each calls the API and then
 * updates or refreshes the list. The fragment registers with EventBus in initView and unregisters
 * in onDestroy, and in between it refreshes when a note is saved elsewhere or a user becomes
 * blocked.
 */
package com.ralrofen.setting.fragment

import android.widget.LinearLayout
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.PrivateNoteEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.SetPrivateNotesDialog
import com.ralrofen.common.event.PrivateNoteEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.setting.R
import com.ralrofen.setting.adapter.PrivateNoteAdapter
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.ralrofen.common.R as CommonR

class PrivateNoteFragment : BaseListFragment<PrivateNoteEntity>() {
    override fun initView(root: View) {
        super.initView(root)
        // Registration here pairs with the unregister in onDestroy, so events are only received
        // while this fragment exists.
        EventBusHelper.register(this)
    }

    override fun initListView() {}

    override fun createAdapter(): BaseQuickAdapter<PrivateNoteEntity, BaseViewHolder> {
        return PrivateNoteAdapter().apply {
            addHeaderView(UIHelper.inflate(activity, R.layout.header_private_note))
            setDeleteClick {
                // The right (yes) button deletes the note; the id it passes is matched against
                // userId in deletePrivateNote.
                CustomAlertDialog(requireContext(), content = string(CommonR.string.delete_private_note_tips), leftText = string(CommonR.string.label_cancel), rightText = string(CommonR.string.label_YES), rightBtnColor = CommonR.color.text_theme, leftBtnColor = CommonR.color.color_888888, leftAction = {}, rightAction = {
                    deletePrivateNote(it)
                }).show()
            }
            setEditClick {
                // Both callbacks end in editPrivateNote with the dialog's user id and text; the
                // second one first asks through a CustomAlertDialog.
                SetPrivateNotesDialog(requireContext(), it.note, { userid: String, note: String ->
                    editPrivateNote(userid, note)
                }, { userid: String, note: String ->
                    // Ask whether to keep unsaved changes; the left button saves
                    CustomAlertDialog(this.context, "", content = string(CommonR.string.hint_save), leftText = string(CommonR.string.label_save_up), rightText = string(CommonR.string.label_do_not_save), leftAction = {
                        editPrivateNote(userid, note)
                    }).show()
                }, it).show()
            }
        }
    }

    override fun createRequest(): Flowable<HttpResult<List<PrivateNoteEntity>>> {
        // pageNum comes from the base class and selects which page to fetch.
        return ApiService.api.getPrivateNoteList(pageNum)
    }

    override fun createEmptyView(): View {
        return UIHelper.inflate(context, R.layout.private_note_empty_view)
    }

    override fun createLoadingView(): View {
        return super.createLoadingView().apply {
            // Gives the loading view's inner layout the same background colour as the rest of the
            // screen.
            findViewById<LinearLayout>(CommonR.id.lnlLoading).setBackgroundColor(color(CommonR.color.color_F9F9F9))
        }
    }

    private fun deletePrivateNote(id: String) {
        ApiService.api.deletePrivateNote(id).compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(HttpResultSubscriber<BooleanEntity>(null, {
                    // Removes every local note for that user without reloading; if that empties
                    // the list, autoRefresh fetches again from the server.
                    adapter.data.removeAll { it.userId == id }
                    adapter.notifyDataSetChanged()
                    if (adapter.data.isEmpty()) {
                        srlContent.autoRefresh()
                    }
                    // The event's flag tells subscribers whether any notes are left.
                    EventBusHelper.post(PrivateNoteEvent(PrivateNoteEvent.Action.DeleteNote(adapter.data.isEmpty())))
                }, {
                    ToastUtils.textToast(it.message)
                }))
    }

    override fun onSuccess(list: List<PrivateNoteEntity>, pageNum: Int) {
        super.onSuccess(list, pageNum)
        // Hide notes of users who blocked me or whom I blocked
        adapter.data.removeAll { it.blockedMe == 1 || it.blocked == 1 }
        // Filtering runs on adapter.data, which holds every page loaded so far. For example, if a
        // first page of 3 notes all have blocked == 1, data ends up empty and the empty view is
        // shown.
        if (adapter.data.isEmpty()) {
            adapter.setEmptyView(emptyView)
        }
        EventBusHelper.post(PrivateNoteEvent(PrivateNoteEvent.Action.DeleteNote(adapter.data.isEmpty())))
    }

    private fun editPrivateNote(id: String, note: String) {
        ApiService.api.setPrivateNote(id, note).compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(HttpResultSubscriber<BooleanEntity>(null, {
                    // After a save the list is scrolled to the top and reloaded from the server
                    // instead of being edited in place.
                    rvList.scrollToPosition(0)
                    srlContent.autoRefresh()
                }, {
                    ToastUtils.textToast(it.message)
                }))
    }

    /**
     * MAIN thread mode means the list and refresh layout are only touched on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PrivateNoteEvent) {
        if (event.action is PrivateNoteEvent.Action.SaveNote) {
            rvList.scrollToPosition(0)
            srlContent.autoRefresh()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateUserStateEvent) {
        // Only isBlocked == 1 triggers a reload, so the newly blocked user's note is removed by
        // the filter in onSuccess.
        if (event.isBlocked == 1) {
            srlContent.autoRefresh()
        }
    }

    fun goListTop() {
        rvList.scrollToPosition(0)
    }

    override fun onDestroy() {
        // Unregisters before the base teardown so no event reaches a destroyed fragment.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
