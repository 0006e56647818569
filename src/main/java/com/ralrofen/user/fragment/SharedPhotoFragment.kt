/*
 * Shows a paged list of users who have been shared the current user's private photos, built on
 * BaseListFragment, which feeds createRequest results through onSuccess and then calls
 * onRequestFinish. Each row opens a profile on tap and a menu to unshare, report or block.
 * Unsharing asks for confirmation, calls the "notshare" API, removes the row and broadcasts a
 * SharePrivatePhotoEvent. EventBus handlers keep the list in step with blocks, accepted access
 * requests and unshares made elsewhere. dataList and adapter.data are indexed together: an index
 * found in one is used to remove from the other, so every insert or removal must touch both at the
 * same index.
 */
package com.ralrofen.user.fragment

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.action.VerifyFactor
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ManagePhotoUserEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.AcceptPhotoAccessEvent
import com.ralrofen.common.event.SharePrivatePhoto
import com.ralrofen.common.event.SharePrivatePhotoEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.LottieNameUtils
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.action.DelayAction
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.SharedPhotoAccessAdapter
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.R as LibsR

import io.reactivex.Flowable

import java.util.Locale

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SharedPhotoFragment : BaseListFragment<ManagePhotoUserEntity>() {

    /**
     * When true, the empty view shows the browse prompt even if the private album is empty.
     */
    private var uploadPrivateSuccess = false

    /**
     * Passes the lowercased word as the type argument of the delete_request string;
     * doDeclineDialog then uppercases the whole formatted message.
     */
    private val unSharePhoto: (Int) -> Unit = { position ->
        doDeclineDialog(position, "this".lowercase(Locale.ROOT))
    }

    override val layoutResId get() = R.layout.fragment_manage_photo_access

    override fun initListView() {
        // Adds 16dp spacing between rows.
        rvList.addLinearItemDecoration(false, 16.dp2Px(), false, true)
    }

    override fun createAdapter(): BaseQuickAdapter<ManagePhotoUserEntity, BaseViewHolder> {
        val adapter = SharedPhotoAccessAdapter(R.layout.item_shared_photo_access) { position ->
            if (position < dataList.size) {
                showMoreDialog(position)
            }
        }
        // The cast assumes the inflated layout's root is a TextView and throws if it is not.
        val header = UIHelper.inflate(requireContext(), CommonR.layout.item_photo_attention) as TextView
        header.text = R.string.label_private_photo_access_tip.string()
        header.textSize = 15f
        // Large user font scales get narrower side padding so the tip has room. For example, 1.15
        // uses 16dp and 1.0 uses 50dp.
        if (UserManager.getInstance().userSetFontScale > 1.1f)
            header.setPadding(16.dp2Px(), header.paddingTop, 16.dp2Px(), header.paddingBottom)
        else
            header.setPadding(50.dp2Px(), header.paddingTop, 50.dp2Px(), header.paddingBottom)
        adapter.addHeaderView(header, 0, LinearLayout.VERTICAL)

        adapter.setOnItemClickListener { _, _, position ->
            if (position < dataList.size) {
                val item = adapter.getItem(position)
                // Opens the row's profile and tags the visit with this list as its source.
                goProfile(
                    userId = dataList[position].userId,
                    from = "Private_album_requests_list"
                )
            }
        }
        return adapter
    }

    private fun showMoreDialog(position: Int) {
        // The item is captured when the menu opens, so the report action sends that row's id and
        // its JSON form.
        val item = adapter.getItem(position)
        val block = MoreDialog.Item(
            CommonR.drawable.ic_block,
            CommonR.string.label_block.string()
        )
        val unShare = MoreDialog.Item(
            CommonR.drawable.ic_un_share_private_photos,
            CommonR.string.label_unshare.string()
        )
        // Menu order is unshare, report, block, then a cancel button.
        MoreDialog.Builder(requireContext())
            .addItem(unShare to { unSharePhoto(position) }).addReportItem {
                "/setting/report_feedback".go {
                    withString("user_id", item.userId)
                    withString("user_info", JsonUtil.toJson(item))
                    withBoolean("is_show_chats", true)
                }
            }.addItem(block to { showBlockDialog(position) })
            .cancelButton().build().show()
    }

    private fun showBlockDialog(position: Int) {
        // The first lambda receives the chosen reason and runs the block request. The second
        // lambda opens the report page with the block option kept visible. Both read
        // dataList[position] when they run, not when the dialog opened.
        BlockUserDialog(requireContext(), { reason ->
            ApiService.api.blockUser(dataList[position].userId, reason)
                .compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(HttpResultSubscriber(this, { result ->
                    if (result.result) {
                        val userId = dataList[position].userId
                        UserManager.getInstance().removeUserInfo(userId)
                        // If this fragment receives this event, its own onUpdateUserStateEvent
                        // removes the blocked row, provided canBlockDelete allows it.
                        EventBusHelper.post(UpdateUserStateEvent(userId, isBlocked = 1))
                    }
                    if (dataList.isNotEmpty()) {
                        UserManager.getInstance().removeUserInfo(dataList[position].userId)
                    }
                }, {
                    ToastUtils.textToast(it.message)
                }))
        }) {
            "/setting/report_feedback".go {
                withString("user_id", dataList[position].userId)
                withBoolean("hide_block", false)
                withBoolean("is_show_chats", true)
                withString("user_info", JsonUtil.toJson(dataList[position]))
            }
        }.show()
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        // Runs after every page load, so newly loaded rows also have their badges cleared.
        deleteNewNum()
    }

    private fun deleteNewNum() {
        // Joins the ids of rows flagged isNew == 1, for example "u1,u7". An empty result means no
        // badge call is made. dataList holds every page loaded so far.
        val newIds = dataList.filter { it.isNew == 1 }
            .map { it.userId }.joinToString(",")
        if (newIds.isNotEmpty()) {
            // The deletion is tied to the view lifecycle under the "newrequest" badge key.
            BadgeManager.getInstance().deleteNewBadges(
                viewLifecycleOwner, "newrequest",
                newIds
            )
        }
    }

    private fun doDeclineDialog(position: Int, type: String) {
        // "Yes" on the left runs the decline. "Cancel" on the right only closes the dialog.
        CustomAlertDialog(
            requireContext(),
            content = string(
                R.string.delete_request,
                type
            ).uppercase(
                Locale.ROOT
            ),
            rightText = string(CommonR.string.label_cancel),
            leftText = string(CommonR.string.label_yes),
            leftAction = { doDeclinePhoto(position) },
            rightAction = {}
        ).show()
    }

    private fun doDeclinePhoto(position: Int) {
        // Loading is dismissed in the subscriber's last callback.
        showLoading()
        // The id is read before the request because the row is removed in the success callback,
        // before the event is posted.
        val userId = dataList[position].userId
        ApiService.api.actionPrivateAlbum(dataList[position].userId, "notshare")
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                // Both lists drop the same index so they stay aligned.
                dataList.removeAt(position)
                adapter.removeAt(position)
                // Removing the last row brings back the empty view.
                if (adapter.data.isEmpty()) {
                    adapter.setEmptyView(emptyView)
                }
                // If this fragment also receives this event, its handler finds no matching row,
                // because the row is already gone.
                EventBusHelper.post(
                    SharePrivatePhotoEvent(
                        SharePrivatePhoto.UN_SHARE_ACTION,
                        userId
                    )
                )
            }, {
                ToastUtils.textToast(it.message)
            }, {
                dismissLoading()
            }))
    }

    override fun createRequest(): Flowable<HttpResult<List<ManagePhotoUserEntity>>> {
        // pageNum is kept by the base class for paging.
        return ApiService.api.getSharedPrivatePhotoList(pageNum)
    }

    private fun jumpAddPhoto() {
        // After photo permission is granted, opens the picker with photo_type 2 and at most 4
        // selections.
        PermissionHelper.requestByPhoto(requireActivity()) {
            "/common/addPhoto".go {
                withBoolean("text_show", true)
                withBoolean("support_mutable", true)
                withInt("photo_type", 2)
                withInt("max_selected_size", 4)
            }
        }
        // Logged right after the permission request, outside the granted callback.
        AnalysisHelper.logEvent("Photo_Private_Grid_Upload_Touch")
    }

    /**
     * Ignores the title, button, text and icon it is given and supplies its own, depending on the
     * album state.
     */
    override fun customEmptyView(
        rootView: View,
        titleStr: String,
        block: () -> Unit,
        buttonStr: String,
        contentStr: String,
        iconDrawable: Drawable?,
        button2Str: String,
        button2Fun: (() -> Unit)?,
        animJsonPath: String?
    ) {
        // An empty private album shows the upload prompt, unless an upload has already succeeded
        val albumEmpty = UserManager.getInstance().user?.privateAlbum?.isEmpty() ?: false
        // A null user or null album counts as not empty, which gives the browse prompt.
        val noPrivate = albumEmpty && !uploadPrivateSuccess
        val (title, btn) = if (noPrivate)
            CommonR.string.no_private_photos_yet_tips to CommonR.string.btn_content_private_photos
        else
            R.string.empty_title to R.string.manage_access_request_to_search
        val mTitle: TextView = rootView.findViewById(CommonR.id.tvEmptyTitle)
        // The custom font is applied only on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mTitle.typeface = ResourcesCompat.getFont(
                requireContext(),
                LibsR.font.mm_hind_medium
            )
        }
        val descContent =
            if (noPrivate) CommonR.string.label_suggest_upload_private_photo.string()
            else R.string.shared_photo_empty_sub.string()

        // Passes emptyBtnBlock as the button action, no second button, and the empty-photos
        // animation.
        super.customEmptyView(
            rootView,
            string(title),
            emptyBtnBlock,
            string(btn),
            descContent,
            drawable(CommonR.drawable.icon_photos_empty),
            "",
            null,
            LottieNameUtils.EMPTY_PHOTOS
        )
    }

    /**
     * Upload is offered only when the album is present and empty. Otherwise the main tab opens and
     * the page LiveData values switch it to the discover browse page.
     */
    private val emptyBtnBlock: () -> Unit = {
        val privateAlbum = UserManager.getInstance().user?.privateAlbum
        if (privateAlbum != null && privateAlbum.isEmpty()) {
            jumpAddPhoto()
        } else {
            "/main/mainTab".go()
            PageManger.getInstance().mainPage.value = "/discover/tabDiscover"
            PageManger.getInstance().subPage.value = "/discover/browse"
        }
    }

    override fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Matches every row with the event's user id. The index is looked up again for each match,
        // so earlier removals do not shift later ones. For example, blocking B in [A,B,C] removes
        // index 1 from both lists.
        val items = adapter.data.filter { it.userId == event.userId }
        if (items.isEmpty()) return
        items.forEach { user ->
            val position = adapter.data.indexOf(user)
            if (position > -1) {
                // Rows are removed only for block events, and only when canBlockDelete allows it.
                if (event.isBlocked == 1 && canBlockDelete()) {
                    deleteItem(position)
                    dataList.removeAt(position)
                }
            }
        }
    }

    override fun onSuccess(list: List<ManagePhotoUserEntity>, pageNum: Int) {
        // Drops users with blockedMe == 1 before the base class handles the page. For example, a
        // page of 20 with 2 such users shows 18.
        super.onSuccess(list.filter { it.blockedMe != 1 }, pageNum)
    }

    // Runs the action, behind a verification step when the app requires one
    fun needVerify(context: Context?, action: () -> Unit) {

        // The flag comes from a boolean resource. When it is set, the action runs through
        // DelayAction after the VerifyFactor step.
        val needVerifyAction = CommonR.bool.must_verify_action.boolean()
        if (needVerifyAction) {
            DelayAction.getInstance().addFactor(VerifyFactor(context))
                .setAction { action() }.execute()
        } else {
            action.invoke()
        }

    }

    private fun sendWink(user: ManagePhotoUserEntity, winkId: String) {

        // Sends the target id, the current user's id (or "" if there is no user), an empty string
        // and the wink id.
        ApiService.api.sendWink(
            user.userId,
            UserManager.getInstance().user?.userId ?: "", "", winkId
        )
            .compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                ToastUtils.textToast(
                    CommonR.string.wink_success.string(),
                    toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS
                )
                (ServiceConfigManager.getInstance().configLiveDate.value!!).let {
                    it.curWinkCnt += 1
                }
                user.canWink = 0
                // getItemPosition gives the data index, and adding headerLayoutCount turns it into
                // the adapter position. With one header, data index 2 refreshes position 3.
                adapter.notifyItemChanged(adapter.getItemPosition(user) + adapter.headerLayoutCount)
                // Lets other screens mark this user as already winked.
                EventBusHelper.post(UpdateUserStateEvent(user.userId, canWink = 0))
            }, {
                ToastUtils.textToast(it.message)
            }, {}))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAcceptPhotoAccessEventEvent(event: AcceptPhotoAccessEvent) {
        // Entries without a user id are ignored.
        if (event.item.userId.isNullOrEmpty())
            return
        // Inserts at index 0 in both lists to keep them aligned, then scrolls so the new row is
        // visible.
        dataList.add(0, event.item)
        adapter.addData(0, event.item)
        rvList.scrollToPosition(0)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun sharePrivatePhotoEvent(event: SharePrivatePhotoEvent) {
        // Only unshare actions remove rows, and every row matching the user id is removed. Other
        // share actions are ignored.
        if (event.hadSharePrivatePhoto == SharePrivatePhoto.UN_SHARE_ACTION) {
            val items = adapter.data.filter { it.userId == event.userId }
            if (items.isEmpty()) return
            items.forEach { user ->
                val position = adapter.data.indexOf(user)
                if (position > -1) {
                    dataList.removeAt(position)
                    deleteItem(position)
                }
            }
        }
    }

}
