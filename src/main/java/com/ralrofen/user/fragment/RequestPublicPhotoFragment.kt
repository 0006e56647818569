/*
 * Shows a paged list of users who asked for photo access, with a tip header that opens the
 * add-photo flow. Pages come from createRequest(), pass through processData(), which drops rows
 * with blockedMe == 1, and each successful load hides tvTips. Row actions (report, block, delete)
 * and row taps change dataList and the adapter together, and new rows are marked read through
 * deleteNewNum(), which keeps the local newRequestedPhoto count and BadgeManager in step. While
 * registered on EventBus, a photo selection of type 1000 starts UploadPhotoService, and upload
 * status events tagged "MANAGE_PHOTO" drive an UploadingPopup.
 */
package com.ralrofen.user.fragment

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.StyleSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ManagePhotoUserEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.event.UploadPhotoStatusEvent
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.clickable
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.ConversationSwipeMenuLayout
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.ManagePhotoAccessAdapter
import com.ralrofen.user.service.UploadPhotoService
import com.ralrofen.user.view.UploadingPopup
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RequestPublicPhotoFragment : BaseListFragment<ManagePhotoUserEntity>() {
    private val tvTips: TextView by bind(R.id.tv_tips)
    /**
     * Local copy of the new-request badge count: each badgeLiveData emission overwrites it, and
     * deleteNewNum() lowers it and pushes the result back to BadgeManager.
     */
    private var newRequestedPhoto = 0
    /**
     * Created on the first matching upload status event and reused after that; the cancel listener
     * sets it back to null so the next event builds a fresh popup.
     */
    private var uploadingPopup: UploadingPopup? = null
    override val layoutResId: Int get() {
        return com.ralrofen.common.R.layout.fragment_request_public_photo_list
    }

    override fun initListView() {
        // Without LinkMovementMethod the clickable span added below would not receive taps.
        tvTips.movementMethod = LinkMovementMethod.getInstance()
        val builder = SpannableStringBuilder()
        builder.append(string(R.string.request_upload_tips))
        builder.append(" ")
        // Appends the label as a span without underline whose click opens the add-photo flow.
        builder.clickable(string(com.ralrofen.common.R.string.label_no_best_add_photos_case), underline = false) {
            jumpAddPhoto()
        }
        tvTips.text = SpannedString(builder)
        rvList.addLinearItemDecoration(false, 10.dp2Px(), true, true)
        // Observed with the fragment as lifecycle owner, so the count updates only while the
        // fragment's lifecycle is active.
        BadgeManager.getInstance().badgeLiveData.observe(this, Observer { badge ->
            newRequestedPhoto = badge.newRequestedPhoto
        })
    }

    override fun onSuccess(list: List<ManagePhotoUserEntity>, pageNum: Int) {
        super.onSuccess(list, pageNum)
        // Runs after every page load, so the tip TextView is hidden once data arrives; the list
        // header built in createAdapter carries the same tip text.
        updateTipsState()
    }

    /**
     * Hides tvTips every time it is called, whatever the list contents; it is called after loads,
     * blocks and deletes.
     */
    private fun updateTipsState() {
        tvTips.gone()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with EventBusHelper.unregister in onDestroy; the @Subscribe handlers below only
        // receive events between these two calls.
        EventBusHelper.register(this)
    }

    override fun createAdapter(): BaseQuickAdapter<ManagePhotoUserEntity, BaseViewHolder> {
        // Positions passed to these callbacks are used as indices into dataList; goTo opens the
        // report screen with the row's user id and its JSON form.
        val mAdapter = ManagePhotoAccessAdapter(R.layout.item_manage_photo_access, deleteMode = true, cutIntrView = true, goTo = { position ->
            go("/setting/report_feedback", params = {
                withString("user_id", dataList[position].userId)
                withBoolean("is_show_chats", true)
                withString("user_info", JsonUtil.toJson(dataList[position]))
            })
        }, showBlockDialog = {
            showBlockDialog(it)
        }, showDeleteDialog = {
            showDeleteDialog(it)
        })
        val headerView = UIHelper.inflate(requireContext(), com.ralrofen.common.R.layout.item_photo_attention) as TextView

        headerView.buildSpannableString {
            addText(string(R.string.request_upload_tips), true)
            headerView.append(" ")
            addText(string(com.ralrofen.common.R.string.label_no_best_add_photos_case), true) {
                config(headerView.context.color(com.ralrofen.common.R.color.text_theme), true, false) {
                    jumpAddPhoto()
                }
            }
        }
        headerView.textSize = 15f
        // At a font scale of 1.1 or less the header gets 50dp side padding; larger scales get 16dp
        // so the bigger text keeps more width.
        if (UserManager.getInstance().userSetFontScale <= 1.1f) {
            headerView.setPadding(50.dp2Px(), headerView.paddingTop, 50.dp2Px(), headerView.paddingBottom)
        } else {
            headerView.setPadding(16.dp2Px(), headerView.paddingTop, 16.dp2Px(), headerView.paddingBottom)
        }
        val userEntity = UserManager.getInstance().user
        val size = userEntity?.photos?.size ?: 0
        // The header is added only while the user has fewer than 26 photos; a null user or photo
        // list counts as 0, so the header shows.
        if (size < 26) {
            mAdapter.addHeaderView(headerView, 0, LinearLayout.VERTICAL)
        }
        mAdapter.setOnItemClickListener { _, _, position ->
            if (position >= dataList.size) {
                return@setOnItemClickListener
            }
            val item = mAdapter.getItem(position)
            if (item.isBlockedMe) {
                ToastUtils.textToast(string(com.ralrofen.common.R.string.this_user_is_hidden))
            } else {
                goProfile(userId = dataList[position].userId, from = "Private_album_requests_list")
            }
            // The row is marked read locally at once; the server call and the badge decrement
            // follow in deleteNewNum, and the decrement happens only if the call succeeds.
            if (item.isNew == 1) {
                item.isNew = 0
                deleteNewNum(item.userId)
            }
        }
        return mAdapter
    }

    /**
     * 展示屏蔽用户弹窗
     */
    private fun showBlockDialog(position: Int) {
        // The row is read before the dialog opens, so the block callback works on the user
        // captured here.
        val user = dataList[position]
        BlockUserDialog(requireContext(), leftAction = {
            ApiService.api.blockUser(user.userId, null)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this, {
                        if (user.isNew == 1) {
                            deleteNewNum(user.userId)
                        }
                        // dataList and the adapter data are removed at the same index so they stay
                        // parallel; later callbacks index dataList with adapter positions.
                        dataList.removeAt(position)
                        adapter.removeAt(position)
                        // When the last row is removed, the empty view is put back.
                        if (adapter.data.isEmpty()) {
                            adapter.setEmptyView(emptyView)
                        }
                        updateTipsState()
                    }, {
                        ToastUtils.textToast(it.message)
                    }, {
                        dismissLoading()
                    }))
        }, reportAction = {
            go("/setting/report_feedback", params = {
                withString("user_id", dataList[position].userId)
                withBoolean("is_show_chats", true)
                withString("user_info", JsonUtil.toJson(dataList[position]))
            })
        }).show()
    }

    /**
     *  展示删除请求弹窗
     *  @param position 点击列表的位置
     */
    private fun showDeleteDialog(position: Int) {
        val user = dataList[position]
        val userName = user.username
        val text = string(R.string.delete_request, userName)
        val ssb = SpannableString(text)
        val startIndex = text.indexOf(userName)
        // Bolds the first occurrence of the username inside the formatted message.
        ssb.setSpan(StyleSpan(Typeface.BOLD), startIndex, startIndex + userName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        CustomAlertDialog(requireContext(),
                leftText = string(com.ralrofen.common.R.string.label_cancel),
                pan = ssb, contentNeedPan = true,
                rightText = string(com.ralrofen.common.R.string.label_continue),
                canceledOutSide = true,
                isLeftAlign = true,
                rightBtnColor = com.ralrofen.common.R.color.text_theme,
                leftBtnColor = com.ralrofen.common.R.color.color_666666,
                leftAction = {
                    val childViewOrNull = adapter.getViewByPosition(adapter.headerLayoutCount + position, R.id.conversationItemRoot)
                    if (childViewOrNull is ConversationSwipeMenuLayout) {
                        childViewOrNull.smoothClose()
                    }
                },
                rightAction = {
                    ApiService.api.deletePhotoRequest(user.userId).compose(RxUtil.ioMain()).compose(withLoading())
                            .subscribe(HttpResultSubscriber(this, {
                                // Continue deletes the request on the server and then removes the
                                // row the same way the block path does.
                                if (user.isNew == 1) {
                                    deleteNewNum(user.userId)
                                }
                                dataList.removeAt(position)
                                adapter.removeAt(position)
                                if (adapter.data.isEmpty()) {
                                    adapter.setEmptyView(emptyView)
                                }
                                updateTipsState()
                            }, {
                                ToastUtils.textToast(it.message)
                            }, {
                                dismissLoading()
                            }))
                }).show()
    }


    /**
     * 接口加载数据
     */
    override fun createRequest(): Flowable<HttpResult<List<ManagePhotoUserEntity>>> {
        // pageNum is the page the base list is currently loading.
        return ApiService.api.getRequestPublicPhotos(pageNum)
    }

    /**
     * 处理数据(过滤拉黑状态的用户)
     * @param it 接口网络请求数据
     */
    override fun processData(it: List<ManagePhotoUserEntity>): List<ManagePhotoUserEntity> {
        // The page is copied so the caller's list is not changed, and the iterator's remove()
        // drops rows during iteration without a concurrent modification error.
        val items = ArrayList(it)
        val iterator = items.iterator()
        while (iterator.hasNext()) {
            val entity = iterator.next() as ManagePhotoUserEntity
            if (entity.blockedMe == 1) {
                iterator.remove()
            }
        }
        return super.processData(items)
    }

    /**
     * 用户状态改变事件
     */
    override fun onUpdateUserStateEvent(updateUserStateEvent: UpdateUserStateEvent) {
        // Collects every row for the event's user; if the event reports isBlocked == 1 and
        // canBlockDelete() allows it, each match is removed.
        val findAll = adapter.data.filter {
            it.userId == updateUserStateEvent.userId
        }
        if (findAll.isEmpty()) {
            return
        }
        findAll.forEach {
            // The index is looked up again for each match, because an earlier removal shifts the
            // positions of later rows.
            val indexOf = adapter.data.indexOf(it)
            if (indexOf > -1) {
                if (updateUserStateEvent.isBlocked == 1 && canBlockDelete()) {
                    deleteItem(indexOf)
                    // Keeps dataList parallel to the adapter data, which deleteItem has just
                    // shortened at the same index.
                    dataList.removeAt(indexOf)
                }
            }
        }
    }

    /**
     * 跳转增加照片
     */
    private fun jumpAddPhoto() {
        // The analytics event below is outside onGranted, so it is logged whether or not
        // permission is granted.
        PermissionHelper.requestByPhoto(requireActivity(), onGranted = {
            go("/common/addPhoto", params = {
                val limitNum = int(com.ralrofen.common.R.integer.private_album_num)
                val userEntity = UserManager.getInstance().user
                val size = userEntity?.photos?.size ?: 0
                var maxSelectedSize = limitNum - size
                withBoolean("text_show", false)
                withBoolean("support_mutable", true)
                withInt("photo_type", 1000)
                withBoolean("support_edit", boolean(com.ralrofen.common.R.bool.need_photo_crop))
                withBoolean("edit_need_caption", true)
                withInt("max_selected_size", maxSelectedSize)
                if (boolean(com.ralrofen.common.R.bool.has_cartoon_feature)) {
                    withBoolean("needCartoon", true)
                }
            })
        })
        AnalysisHelper.logEvent("Edit_Profile_Grid_Upload_Touch")
    }

    /**
     * 选择照片
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectedMutablePhotoEvent) {
        if (event.photoType == 1000) {
            // The selected photos go to the service as JSON, and a caption is added only when
            // event.about is non-empty.
            val intent = Intent(requireContext(), UploadPhotoService::class.java).apply {
                putExtra("photoList", Gson().toJson(event.photos))
                putExtra("type", 1)
                // The status handler below reacts only to events whose openFrom equals this same
                // string.
                putExtra("open_from", "MANAGE_PHOTO")
                putExtra("statePopup", false)
                putExtra("showError", false)
                if (event.about?.isNotEmpty() == true) {
                    putExtra("PHOTO_CAPTION", event.about)
                }
            }
            requireContext().startService(intent)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadPhotoStatusEvent(event: UploadPhotoStatusEvent) {
        if (event.openFrom == "MANAGE_PHOTO") {
            if (uploadingPopup == null) {
                uploadingPopup = UploadingPopup(requireActivity())
            }
            // The failure state and error-popup flag are set before show(), so each event updates
            // the popup that is already open.
            uploadingPopup?.setFailed(event.isFailed, event.needShowErrorPopup)
            uploadingPopup?.setOnCancelListener(object : UploadingPopup.CancelListener {
                override fun onCancel() {
                    uploadingPopup = null
                }
            })
            // Shows progress as the current index out of the total number of photos.
            uploadingPopup?.show(event.currentIndex, event.totalNum)
        }
    }

    /**
     * 自定义空页面
     * @param rootView 根布局
     * @param titleStr 标题
     * @param block 点击事件
     * @param buttonStr 按钮文本
     * @param contentStr 标题下方文本
     * @param iconDrawable icon
     * @param button2Str 第二个按钮
     * @param button2Fun 第二个按钮点击事件
     * @param animJsonPath LottieJson文件路径，不处理则不加载
     */
    override fun customEmptyView(rootView: View, titleStr: String, block: (() -> Unit), buttonStr: String, contentStr: String, iconDrawable: Drawable?, button2Str: String, button2Fun: (() -> Unit)?, animJsonPath: String?) {
        // Ignores every argument passed in and always builds the same empty page: no title, an
        // UPLOAD button that runs emptyBtnUpload, the request-empty subtitle and the photos-empty
        // icon.
        super.customEmptyView(rootView, "", emptyBtnUpload, "UPLOAD",
                string(R.string.manage_photo_request_empty_sub),
                drawable(com.ralrofen.common.R.drawable.icon_photos_empty), "", null, "")
    }

    /**
     * 删除新请求
     */
    private fun deleteNewNum(userId: String) {
        // Marks the request read on the server; on success it lowers the count, publishes it under
        // "type_new_request_public_photo" and redraws all rows. Errors are ignored, so the count
        // stays as it was.
        ApiService.api.requestPhotoRead(userId)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this, {
                    newRequestedPhoto--
                    BadgeManager.getInstance().changeValueBadges(newRequestedPhoto, "type_new_request_public_photo")
                    adapter.notifyDataSetChanged()
                }, {

                }, {}))
    }

    private val emptyBtnBlock = {
        //跳转发现
        go("/main/mainTab")
        PageManger.getInstance().mainPage.value = "/discover/tabDiscover"
        PageManger.getInstance().subPage.value = "/discover/browse"
    }
    private val emptyBtnUpload = {
        jumpAddPhoto()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    /**
     * 回到顶部
     */
    fun goToTop() {
        // Position 0 is the header view when one was added.
        rvList.scrollToPosition(0)
    }
}
