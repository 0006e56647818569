package com.ralrofen.profile.fragment

import android.view.View
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.analysis.FlurryKey
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.dialog.WinkDialog
import com.ralrofen.common.event.PhotoBrowserEvent
import com.ralrofen.common.event.PhotoBrowserRemindEvent
import com.ralrofen.common.event.SharePrivatePhoto
import com.ralrofen.common.event.SharePrivatePhotoEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.PrivateAlbumParams
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.CompAppCenter
import com.ralrofen.common.router.CompCommon.PhotoBrowser
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.router.provider.MessageProvider
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.viewmodel.UserProfileViewModel
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.profile.ProfileTopViewCallback
import com.ralrofen.profile.R
import com.ralrofen.profile.adapter.UserProfileAdapter
import com.ralrofen.profile.adapter.UserProfilePhotosAdapter
import com.ralrofen.profile.dialog.IceBreakDialog
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

/**
 * A member's profile as a list of sections. In UserProfileActivity it shows the user in the view
 * model and reports the list's scroll to the activity's header; with no user given (the preview
 * page of edit profile) it shows my own profile.
 */
class ProfileFragment : BaseFragment() {
    private val rvProfile by bind<RecyclerView>(R.id.rvProfile)
    private val ivLike by bind<ImageView>(R.id.ivProfileLike)
    private val ivWink by bind<ImageView>(R.id.ivProfileWink)
    private val ivMessage by bind<ImageView>(R.id.ivProfileMessage)
    /** The message closed unsent in the ice-break sheet: the sheet opens with it again. */
    private var draft = ""
    private val userModel by activityViewModels<UserProfileViewModel>()
    /** No user given, or my own id: my profile (the adapter picks its sections for it when built). */
    private val isMine get() = userModel.userInfo.value?.first.let { it == null || it == UserManager.getInstance().user?.userId }
    private val adapter by lazy {
        UserProfileAdapter(this, arguments?.getString("Page_from"), shareMyPrivateAlbum = ::share, unblock = ::unblock, firstIdeaLike = ::likeFirstIdea, isMyProfile = isMine)
    }
    /** The album under the album section's tabs: the photos of the album picked (PUBLIC, PRIVATE(n)...); a photo opens them in the photo browser. */
    private val photos by lazy { UserProfilePhotosAdapter(this, adapter.isPreview, null, ::remind, { goUpgrade() }, ::browse, ::requestPrivate) }
    /** The album the grid shows: the section's default, the public one, until a tab is tapped. */
    private var album = 1001

    override val layoutResId: Int get() = R.layout.fragment_profile

    override fun initView(root: View) {
        rvProfile.layoutManager = LinearLayoutManager(requireContext())
        rvProfile.adapter = adapter
        rvProfile.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                (activity as? ProfileTopViewCallback)?.onProfileContentScroll(dx, dy)
            }
        })
        val me = UserManager.getInstance().user
        EventBusHelper.register(this)
        userModel.userInfo.observe(viewLifecycleOwner) { (id, _) -> if (id != null && id != me?.userId) load(id) }
        // The header's "more" (shown once another member's profile loaded): report or block them.
        userModel.moreClick.observe(viewLifecycleOwner) { adapter.userEntity?.takeIf { !isMine }?.let { more(it) } }
        // A tab of the album section shows its album in the section's grid (a private one locked unless the owner let me see it).
        adapter.showPhotoAlbum = { type -> album = type; showAlbum(rvProfile.findViewById(R.id.rv_album_photos)) }
        // The section's grid shows its album once the row is shown (a member with only public photos has no tabs).
        rvProfile.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) { view.findViewById<RecyclerView>(R.id.rv_album_photos)?.let { showAlbum(it) } }
            override fun onChildViewDetachedFromWindow(view: View) {}
        })
        // The private-note row (another member's profile): my note on them, on its own page.
        adapter.privateNote = { adapter.userEntity?.let { u -> go(CompAppCenter.PrivateNote.PATH) { withString(CompAppCenter.PrivateNote.OTHER_USER_ID, u.userId) } } }
        ivLike.click { adapter.userEntity?.let { like(it) } }
        ivWink.click { adapter.userEntity?.let { wink(it) } }
        ivMessage.click { adapter.userEntity?.let { message(it) } }
        if (isMine) {
            adapter.isPreview = activity !is ProfileTopViewCallback
            adapter.userEntity = me
        }
    }

    private fun load(userId: String) {
        ApiService.api.getProfileInfo(userId).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this, {
            adapter.requestProfileSuccess = true
            adapter.isFromRequest = true
            adapter.userEntity = it
            (activity as? ProfileTopViewCallback)?.onNewRequestUser(it)
            userModel.canMoreAction.value = true
            // Another member's profile: like until liked, wink until winked at, message.
            ivLike.visible(it.liked != 1); ivWink.visible(it.canWink()); ivMessage.visible()
        }, { ToastUtils.textToast(it.message) }))
    }

    private fun showAlbum(grid: RecyclerView) {
        if (grid.adapter !== photos) grid.adapter = photos
        adapter.userEntity?.let { photos.setPhotos(it, album) }
    }

    /** The public album's "Remind photo" tile: asks the member to post public photos; the tile then says reminded. */
    private fun remind() {
        val u = adapter.userEntity ?: return
        ApiService.api.inviteUserPostPhoto(u.userId).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, { u.hasRequestedPhoto = 1; photos.notifyDataSetChanged() }, { ToastUtils.textToast(it.message) }))
    }

    private fun browse(photo: PhotoEntity) {
        go(PhotoBrowser.PATH) {
            withString(PhotoBrowser.PARAM_PHOTOS, JsonUtil.toJson(photos.data)); withInt(PhotoBrowser.PARAM_INDEX, photos.data.indexOf(photo))
            withString(PhotoBrowser.PARAM_USER_ENTITY, JsonUtil.toJson(adapter.userEntity)); withString(PhotoBrowser.OPEN_FROM, PhotoBrowser.OPEN_FROM_PROFILE)
        }
    }

    /** REQUEST ACCESS on the member's locked private album (its tile here or in the photo browser): the request, then the album shows it sent. */
    private fun requestPrivate() {
        val u = adapter.userEntity ?: return
        ApiService.api.actionPrivateAlbum(u.userId, PrivateAlbumParams.REQUEST).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, { photos.setRequestPrivateAccess() }, { ToastUtils.textToast(it.message) }))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoBrowser(e: PhotoBrowserEvent) { if (e.requestPrivateAlbumAccess == 1 && e.userId == adapter.userEntity?.userId) requestPrivate() }

    /** The photo browser's "Remind photo": as the album's own Remind tile. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoBrowserRemind(e: PhotoBrowserRemindEvent) { if (e.userId == adapter.userEntity?.userId) remind() }

    /** The first-date-idea section's like (or its undo, when [liked]); the section then shows the new state. */
    private fun likeFirstIdea(id: String, liked: Boolean) {
        ApiService.api.likeFirstDateIdeaList(id.toInt(), if (liked) 0 else 1).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, { adapter.updateFirstIdea(liked) }, { ToastUtils.textToast(it.message) }))
    }

    /** The "share my private photos" row: the member may see my private album (or, once shared, no longer). */
    private fun share() {
        val u = adapter.userEntity ?: return
        val shared = u.canAccessMyPrivate()
        ApiService.api.actionPrivateAlbum(u.userId, if (shared) PrivateAlbumParams.NOT_SHARE else PrivateAlbumParams.SHARE).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                adapter.setSharePrivateAlbum(!shared)
                EventBusHelper.post(SharePrivatePhotoEvent(if (shared) SharePrivatePhoto.UN_SHARE_ACTION else SharePrivatePhoto.SHARE_ACTION, u.userId))
            }, { ToastUtils.textToast(it.message) }))
    }

    /** A row of a member I blocked (comments, moments, questions, jokes): asks to unblock first, then [then]. */
    private fun unblock(then: () -> Unit) {
        val u = adapter.userEntity ?: return
        CustomAlertDialog.getUnblockDialog(requireContext(), u.userId, this, {
            u.blocked = 0; EventBusHelper.post(UpdateUserStateEvent(u.userId, isBlocked = 0)); then()
        }).show()
    }

    override fun onDestroyView() {
        EventBusHelper.unregister(this)
        super.onDestroyView()
    }

    private fun more(user: UserEntity) {
        val report: () -> Unit = { go("/setting/report_feedback") { withString("user_id", user.userId) } }
        // A member I blocked is offered Unblock in the place of Block.
        val unblock = MoreDialog.Item(com.ralrofen.common.R.drawable.ic_block, getString(com.ralrofen.common.R.string.label_unblock)) to {
            ApiService.api.unblockUser(user.userId).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this, {
                if (it.result) { user.blocked = 0; EventBusHelper.post(UpdateUserStateEvent(user.userId, isBlocked = 0)) }
            }, { ToastUtils.textToast(it.message) }))
        }
        MoreDialog.Builder(requireContext()).addReportItem(report).run { if (user.isBlocked()) addItem(unblock) else addBlockItem {
            BlockUserDialog(requireContext(), { reason ->
                ApiService.api.blockUser(user.userId, reason).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this@ProfileFragment, {
                    if (it.result) { user.blocked = 1; EventBusHelper.post(UpdateUserStateEvent(user.userId, isBlocked = 1)) }
                    UserManager.getInstance().removeUserInfo(user.userId)
                }, { ToastUtils.textToast(it.message) }))
            }, reportAction = report).show()
        } }.cancelButton().build().show()
    }

    private fun like(user: UserEntity) {
        ApiService.api.likeUser(user.userId).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this, {
            ToastUtils.textToast(com.ralrofen.common.R.string.like_success, toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
            user.liked = 1; ivLike.gone()
            EventBusHelper.post(UpdateUserStateEvent(userId = user.userId, isLiked = 1))
            AnalysisHelper.logEvent(FlurryKey.USER_PROFILE_LIKE_SUCCESSFUL)
        }, { ToastUtils.textToast(it.message) }))
    }

    /** The wink sheet over the profile (its greeting-card pages read the activity's GreetingCardViewModel): the wink picked goes to the member. */
    private fun wink(user: UserEntity) {
        WinkDialog(requireContext(), JsonUtil.fromJson(JsonUtil.toJson(user), ListUserEntity::class.java), { type ->
            ApiService.api.sendWink(user.userId, UserManager.getInstance().user?.userId ?: "", "", type).compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this, {
                    ToastUtils.textToast(com.ralrofen.common.R.string.label_wink_sent, toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
                    user.canWink = 0; ivWink.gone()
                    EventBusHelper.post(UpdateUserStateEvent(userId = user.userId, canWink = 0))
                    AnalysisHelper.logEvent(FlurryKey.USER_PROFILE_WINK_SUCCESSFUL, mapOf("Wink Types" to type))
                }, { ToastUtils.textToast(it.message) }))
        }, childFragmentManager, lifecycle).show()
    }

    /** The ice-break sheet: its text goes to the member as a chat message. */
    private fun message(user: UserEntity) {
        IceBreakDialog({ msg ->
            draft = ""
            MessageProvider.instance.service?.sendMessage(msg, user.userId, "")
            ToastUtils.messageToast(getString(com.ralrofen.common.R.string.message_sent).lowercase(Locale.ROOT), toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS)
            AnalysisHelper.logEvent(FlurryKey.USER_PROFILE_MESSAGE_TYPE)
        }, { draft = it }, user.userId, this).apply { arguments = bundleOf(IceBreakDialog.MSG_CONTENT to draft) }.show(childFragmentManager, null)
    }

    fun scrollToTop() = rvProfile.scrollToPosition(0)
}
