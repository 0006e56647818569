/*
 * Lets the user pick, add or delete custom chat wallpapers for one chat partner, and save the
 * chosen one for that chat. initView fills a two-column grid from
 * ChatBackgroundListManager.customTheme, then refreshes it when the manager's request returns.
 * Tapping a tile records it in clickThemeData; picking a usable custom tile also sets
 * selectedThemeData and the highlighted attach id, and enables Save. Adding runs from jumpAddPhoto
 * through onActivityResult and uploadPhotos to setNewBackground, with the loading indicator held
 * across that whole chain. Deleting runs through the more menu. After every change the grid is
 * rebuilt with the same placeholder rule and then re-laid out by bindSingleItemLayout.
 */
package com.ralrofen.message.activity

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SPUtils
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.badgeview.DisplayUtil
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.CustomSetNewChatBackgroundEvent
import com.ralrofen.common.event.DeleteChatBackgroundEvent
import com.ralrofen.common.event.SetChatBackgroundEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.itemdecoration.decorations.GridLayoutDivider
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.message.ChatBackgroundListManager
import com.ralrofen.message.R
import com.ralrofen.message.adapter.theme.ChatThemeAddAdapter
import com.ralrofen.message.adapter.theme.ChatThemeCustomAdapter
import com.ralrofen.message.adapter.theme.ChatThemeOriginalAdapter
import com.ralrofen.message.msgenum.MessageChatThemeType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/**
 * @Description: 聊天选择我的主题
 */
class ChatSelectCustomThemeActivity : BaseActivity() {

    /**
     * Attach id of the highlighted wallpaper. It starts from the intent extra, changes when a new
     * custom tile is picked, and is copied into both tile providers so they can mark the
     * selection.
     */
    private var backgroundAttachId: String = ""
    private val tvSelectToUser by bind<TextView>(R.id.tvSelectToUser)
    private val tvRestoreToOriginal by bind<TextView>(R.id.tvRestoreToOriginal)
    private val tvBottomTip by bind<ConstraintLayout>(R.id.ltBottomTip)
    private val tvSubTitle by bind<TextView>(R.id.tvSubTitle)
    private val rvChatSearchList by bind<RecyclerView>(R.id.rvChatSearchList)
    private val chatThemeListAdapter = ChatThemeListAdapter()
    private lateinit var chatThemeOriginalAdapter: ChatThemeOriginalAdapter
    private lateinit var chatThemeCustomAdapter: ChatThemeCustomAdapter
    /**
     * Id of the chat partner. It is sent as text with the save and upload calls, so a missing
     * extra is sent as the text "null".
     */
    private var chatToUserId: String? = null
    private var chatToUserName: String? = null
    private lateinit var tvSave: TextView
    /**
     * Last tile tapped through either child view. The delete flow acts on this value, not on the
     * selected one.
     */
    private var clickThemeData: ChatBackgroundListEntity? = null
    /**
     * Tile chosen for saving. It is set only by a successful pick, and Save does nothing while it
     * is null.
     */
    private var selectedThemeData: ChatBackgroundListEntity? = null

    override fun getLayoutId(): Int = R.layout.activity_chat_select_theme

    /**
     * The toolbar must be built first, because the click handler below writes to tvSave, which
     * initToolBar assigns.
     */
    override fun initView() {
        tvBottomTip.visible(false)
        initToolBar()
        initMoreList()

        chatToUserName = intent.getStringExtra("CHAT_USER_NAME")
        chatToUserId = intent.getStringExtra("CHAT_USER_NAME_ID")
        // toString on a missing extra gives the text "null", so this field is never null.
        backgroundAttachId =
            intent.getStringExtra("CHAT_USER_NAME_BACKGROUND_ATTACH_ID")
                .toString()

        tvRestoreToOriginal.visible(false)

        //聊天壁纸列表
        rvChatSearchList.layoutManager = GridLayoutManager(this, 2)
        // Both providers get the same starting id. Later picks assign their fields directly
        // instead of rebuilding the providers.
        chatThemeOriginalAdapter = ChatThemeOriginalAdapter(backgroundAttachId, true)
        chatThemeCustomAdapter = ChatThemeCustomAdapter(backgroundAttachId, true)
        val chatThemeAddAdapter = ChatThemeAddAdapter(true)
        chatThemeListAdapter.addItemProvider(chatThemeOriginalAdapter)
        chatThemeListAdapter.addItemProvider(chatThemeCustomAdapter)
        chatThemeListAdapter.addItemProvider(chatThemeAddAdapter)
        // Only the photo and the more icon raise child clicks. A tap elsewhere on a tile is
        // ignored.
        chatThemeListAdapter.addChildClickViewIds(R.id.iv_photo, R.id.imgMore)
        chatThemeListAdapter.setOnItemChildClickListener { adapter, view, position ->
            val item = adapter.data[position] as ChatBackgroundListEntity
            // Every tapped tile is recorded, whichever branch follows. The delete menu acts on
            // this value later.
            clickThemeData = item
            when (view.id) {
                R.id.iv_photo -> {
                    when (item.type) {
                        MessageChatThemeType.SYSTEM.value -> {

                        }

                        MessageChatThemeType.CUSTOM.value -> {
                            // A custom wallpaper is pickable only when its status is "1". Any
                            // other status shows a pending notice instead.
                            if (item.status == "1") {
                                val user = UserManager.getInstance().user
                                // Only gold users can pick a custom wallpaper. Everyone else is
                                // routed to the upgrade flow.
                                if (user?.isGold == true) {
                                    // Tapping the tile that is already highlighted changes nothing
                                    // and leaves Save as it was.
                                    if ((item.attachId != backgroundAttachId)) {
                                        backgroundAttachId = item.attachId
                                        selectedThemeData = item
                                        chatThemeOriginalAdapter.backgroundAttachId = (
                                            backgroundAttachId
                                        )
                                        chatThemeCustomAdapter.backgroundAttachId = (
                                            backgroundAttachId
                                        )
                                        // A full refresh is used because the highlight of every
                                        // visible tile may depend on the new id, not just the
                                        // tapped one.
                                        chatThemeListAdapter.notifyDataSetChanged()

                                        tvSave.isEnabled = true
                                        tvSave.setTextColor(rvChatSearchList.color(com.ralrofen.libs.R.color.text_theme))

                                    }
                                } else {
                                    // The upgrade route is tagged with this source key.
                                    goUpgrade(from = "PAYMENT_BANNER_INDEX_CHAT_WALLPAPER")
                                }
                            } else {
                                // This notice has no action on confirm, so the selection stays
                                // unchanged.
                                CustomAlertDialog(
                                    context = this,
                                    content = getString(R.string.chat_custom_theme_pending),
                                    rightText = getString(com.ralrofen.common.R.string.label_continue),
                                    rightBtnColor = com.ralrofen.common.R.color.text_theme,
                                    rightAction = {
                                    }
                                ).show()
                            }
                        }

                        else -> {
                            //添加新的背景图
                            jumpAddPhoto()
                        }
                    }
                }

                R.id.imgMore -> {
                    openMoreMenu()
                }
            }
        }
        rvChatSearchList.adapter = chatThemeListAdapter
        rvChatSearchList.addItemDecoration(genderItemDecoration)
        // An empty entity is inserted at index 0 only while there are at most 7 custom themes. Its
        // type decides which provider draws it. For example, 7 themes give 8 tiles, while 8 themes
        // give 8 tiles and no placeholder.
        val customTheme = ChatBackgroundListManager.getInstance().customTheme.toMutableList()
        if (customTheme.size <= 7) {
            customTheme.add(0, ChatBackgroundListEntity())
        }
        chatThemeListAdapter.setList(customTheme)

        // The tip text depends on the manager's list, not on the displayed list, so the
        // placeholder never counts.
        if (ChatBackgroundListManager.getInstance().customTheme.isEmpty()) {
            tvSelectToUser.text = string(R.string.select_origin_theme_top_tip_empty)
        } else {
            tvSelectToUser.text = string(R.string.select_origin_theme_top_tip)
        }

        // The cached list is shown at once. This callback then rebuilds the grid from the
        // refreshed list and adjusts its layout, which the first fill above does not do.
        ChatBackgroundListManager.getInstance().requestChatBackground(this) {
            val customThemeTmp = ChatBackgroundListManager.getInstance().customTheme.toMutableList()
            if (customThemeTmp.isEmpty()) {
                tvSelectToUser.text = string(R.string.select_origin_theme_top_tip_empty)
            } else {
                tvSelectToUser.text = string(R.string.select_origin_theme_top_tip)
            }
            if (customThemeTmp.size <= 7) {
                customThemeTmp.add(0, ChatBackgroundListEntity())
            }
            chatThemeListAdapter.setList(customThemeTmp)
            bindSingleItemLayout()
        }
    }

    /**
     * Switches the grid between one and two columns and centers a lone tile. It does nothing once
     * there are more than two items.
     */
    private fun bindSingleItemLayout() {
        // With three or more items, the current manager and margins are left exactly as they are.
        if (chatThemeListAdapter.data.size > 2) {
            return
        }
        // One item means a single column. Two items keep two columns with the plain margin.
        val isSingleItemLayout = if (chatThemeListAdapter.data.size == 1) {
            true
        } else false
        rvChatSearchList.layoutManager =
            if (isSingleItemLayout) GridLayoutManager(this, 1) else GridLayoutManager(this, 2)

        val marginLayoutParams: ViewGroup.MarginLayoutParams =
            rvChatSearchList.layoutParams as ViewGroup.MarginLayoutParams
        val customMargin = 16f
        val layoutCustomWidth = ScreenUtil.getScreenWidth() / 2
        val start = if (isSingleItemLayout) {
            // The lone tile is pushed in by a quarter of the screen on each side. For a 1080 px
            // screen, half is 540, and the margin is 270 px plus 16 dp.
            layoutCustomWidth / 2 + DisplayUtil.dp2px(this, customMargin)
        } else {
            DisplayUtil.dp2px(this, customMargin)
        }
        marginLayoutParams.setMargins(
            start,
            DisplayUtil.dp2px(this, 8f),
            start,
            0
        )
        // Assigning the params back is what makes the view apply the new margins.
        rvChatSearchList.layoutParams = marginLayoutParams // 回写过去
    }

    /**
     * Entries shown in the more menu, each pairing a menu item with its action. It is filled once
     * from initView.
     */
    private val morList = mutableListOf<Pair<MoreDialog.Item, () -> Unit>>()
    private fun initMoreList() {
        morList.add(itemDeleteBackground)
    }

    /**
     * A new dialog is built from morList on every call.
     */
    private fun openMoreMenu() {
        val morDialog = MoreDialog.Builder(this)
            .addItem(morList)
            .cancelButton()
            .build()
        if (morDialog.isShowing) return
        morDialog.show()
    }

    /**
     * The delete action asks for confirmation, then removes clickThemeData on the server, and on
     * success updates the manager's list and the grid.
     */
    private val itemDeleteBackground: Pair<MoreDialog.Item, () -> Unit> =
        MoreDialog.Item(
            com.ralrofen.common.R.drawable.ic_delete,
            string(R.string.message_menu_delete_chat_theme)
        ) to {
            CustomAlertDialog(
                context = this,
                content = getString(R.string.message_delete_chat_theme),
                leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
                rightText = getString(com.ralrofen.common.R.string.label_YES),
                leftAction = {
                },
                rightAction = {
                    ApiService.api.deleteChatBackground(
                        clickThemeData?.attachId.toString(),
                        clickThemeData?.backgroundId.toString()
                    )
                        .compose(RxUtil.ioMain())
                        .compose(withLoading())
                        .subscribe(HttpResultSubscriber(
                            this,
                            onSuccess = {
                                if (tvSave.isEnabled) {
                                    // Save is disabled after any successful delete, whether or not
                                    // the deleted tile was the selected one.
                                    tvSave.isEnabled = false
                                    tvSave.setTextColor(this.color(com.ralrofen.common.R.color.color_888888))
                                }
                                EventBusHelper.post(DeleteChatBackgroundEvent(clickThemeData ?: ChatBackgroundListEntity()))
                                clickThemeData?.let {
                                    // The entity is removed from the manager's full list, and
                                    // customTheme is read after the removal. The grid is then
                                    // rebuilt with the same placeholder rule and layout pass as in
                                    // initView.
                                    ChatBackgroundListManager.getInstance().chatBackgroundListEntity.remove(
                                        it
                                    )
                                    val mutableList =
                                        ChatBackgroundListManager.getInstance().customTheme.toMutableList()
                                    if (mutableList.isEmpty()) {
                                        tvSelectToUser.text =
                                            string(R.string.select_origin_theme_top_tip_empty)
                                    } else {
                                        tvSelectToUser.text =
                                            string(R.string.select_origin_theme_top_tip)
                                    }
                                    if (mutableList.size <= 7) {
                                        mutableList.add(0, ChatBackgroundListEntity())
                                    }
                                    chatThemeListAdapter.setList(mutableList)
                                    bindSingleItemLayout()
                                }
                                CustomAlertDialog(
                                    context = this,
                                    content = getString(R.string.chat_custom_theme_delete_success),
                                    rightText = getString(com.ralrofen.common.R.string.label_continue),
                                    rightBtnColor = com.ralrofen.common.R.color.text_theme,
                                    rightAction = {

                                    }
                                ).show()
                            },
                            onError = {
                                ToastUtils.textToast(it.message)
                            },
                            onComplete = {
                            }
                        ))
                }).show()
        }

    /**
     * Grid spacing of 16 dp between tiles and at the sides. It is built on first use, when
     * initView adds it.
     */
    private val genderItemDecoration by lazy {
        val builder = GridLayoutDivider.Builder()
        builder
            .setDividerThickness(16.dp2Px())
            .setSideDividerThickness(16.dp2Px())
        builder.build()
    }

    private fun initToolBar() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        val font =
            SPUtils.getInstance().getFloat("FONT_USER_SET_CONFIG", 1f)
        // When the stored font scale is above 1.2, the subtitle view is shown and no centered
        // toolbar title is set.
        if (font > 1.2) {
            tvSubTitle.visible()
        } else {
            tvSubTitle.visible(false)
            toolbar.center(string(R.string.my_themes_title))
        }
        // Save starts disabled and gray. Picking a custom tile enables it and colors it with the
        // theme color.
        tvSave = toolbar.right(string(com.ralrofen.libs.R.string.label_save))
        tvSave.isEnabled = false
        tvSave.setTextColor(tvSave.color(com.ralrofen.common.R.color.color_888888))
        tvSave.click {
            // The picked wallpaper is applied to this chat partner. On success an event carrying
            // it is posted and the screen closes.
            selectedThemeData?.let { selectTheme ->
                ApiService.api.setChatBackground(
                    selectTheme.attachId,
                    selectTheme.backgroundId,
                    chatToUserId.toString()
                )
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(
                        this,
                        onSuccess = {
                            EventBusHelper.post(SetChatBackgroundEvent(selectTheme))
                            finish()
                        },
                        onError = {
                            ToastUtils.textToast(it.message)
                        },
                        onComplete = {
                        }
                    ))
            }
        }
    }

    private inner class ChatThemeListAdapter :
        BaseProviderMultiAdapter<ChatBackgroundListEntity>() {

        /**
         * Maps SYSTEM to 1, CUSTOM to 2 and every other type, the placeholder included if its type
         * matches neither, to 3. The three registered providers are chosen by these numbers.
         */
        override fun getItemType(data: List<ChatBackgroundListEntity>, position: Int): Int {
            when (data[position].type) {
                MessageChatThemeType.SYSTEM.value -> {
                    return 1
                }

                MessageChatThemeType.CUSTOM.value -> {
                    return 2
                }

                else -> {
                    return 3
                }
            }
        }
    }

    private fun jumpAddPhoto() {
        // The gallery opens only after photo permission is granted. It allows one selection, and
        // its result returns under request code 10001.
        PermissionHelper.requestByPhoto(this) {
            go(
                "/common/gallery",
                this,
                requestCode = 10001
            ) {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withInt("max_selected_size", 1)
                withBoolean("review_show", false)
                withIntegerArrayList("select_type", arrayListOf(1))
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for the gallery request is handled. A cancel or any other code
        // is ignored.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            val list = data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
            // Only the first selected asset's path is uploaded. A null or empty list does nothing.
            list?.takeIf { it.isNotEmpty() }?.let {
                uploadPhotos(list.first().path)
            }
        }
    }

    private fun uploadPhotos(path: String) {
        showLoading()
        // The file is sent as a single form part named "file". Its file name comes from the
        // current time in milliseconds, so each upload gets a different name.
        val parts = MultipartBody.Builder().setType(MultipartBody.FORM)
        val body = File(path).asRequestBody("multipart/form-data".toMediaTypeOrNull())
        parts.addFormDataPart("file", "IMG_" + System.currentTimeMillis(), body)
        val multipart = parts.build()
        ApiService.api.uploadFile(multipart.parts.toMutableList())
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    onSuccess = {
                        if (it.isNotEmpty()) {
                            // Loading stays visible here. setNewBackground dismisses it when it
                            // finishes.
                            setNewBackground(it.first())
                        } else {
                            dismissLoading()
                            ToastUtils.textToast(com.ralrofen.common.R.string.net_error)
                        }
                    },
                    onError = {
                        ToastUtils.textToast(it.message)
                        dismissLoading()
                    }
                )
            )
    }

    /**
     * Registers an uploaded photo as a new wallpaper unless a custom theme with the same URL
     * already exists. It must dismiss the loading indicator that uploadPhotos started, on every
     * path.
     */
    private fun setNewBackground(photoEntity: PhotoEntity) {
        //判断背景图是不是重复了
        var exist = false
        val customTheme = ChatBackgroundListManager.getInstance().customTheme
        // The labeled return leaves the scan at the first URL match.
        run checkExit@{
            customTheme.forEach {
                if (it.url == photoEntity.url) {
                    exist = true
                    return@checkExit
                }
            }
        }
        // The tip is refreshed from the list as it is before any addition.
        if (customTheme.isEmpty()) {
            tvSelectToUser.text = string(R.string.select_origin_theme_top_tip_empty)
        } else {
            tvSelectToUser.text = string(R.string.select_origin_theme_top_tip)
        }
        // A duplicate URL stops here, with a notice, before any server call is made.
        if (exist) {
            CustomAlertDialog(
                context = this,
                content = getString(R.string.chat_theme_exist),
                rightText = getString(com.ralrofen.common.R.string.label_continue),
                rightBtnColor = com.ralrofen.common.R.color.text_theme,
                rightAction = {

                }).show()
            dismissLoading()
            return
        }

        // onComplete dismisses the loading indicator. A result other than 1 shows the same
        // duplicate notice and adds nothing.
        ApiService.api
            .setNewChatBackground(
                photoEntity.attachId,
                chatToUserId.toString()
            )
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                this,
                onSuccess = {
                    if (it.result == 1) {
                        // The entity is built locally from the upload's attach id and URL and the
                        // server's backgroundId, then broadcast before it is stored.
                        val backgroundEntity = ChatBackgroundListEntity()
                        backgroundEntity.attachId = photoEntity.attachId
                        backgroundEntity.url = photoEntity.url
                        backgroundEntity.type = 99
                        backgroundEntity.backgroundId = it.backgroundId
                        EventBusHelper.post(CustomSetNewChatBackgroundEvent(backgroundEntity))
                        // The new wallpaper goes to the front of the manager's list. The grid is
                        // then rebuilt with the usual placeholder rule and layout pass.
                        ChatBackgroundListManager.getInstance().addFirst(backgroundEntity)
                        tvSelectToUser.text = string(R.string.select_origin_theme_top_tip)
                        val mutableList =
                            ChatBackgroundListManager.getInstance().customTheme.toMutableList()
                        if (mutableList.size <= 7) {
                            mutableList.add(0, ChatBackgroundListEntity())
                        }
                        chatThemeListAdapter.setList(mutableList)
                        bindSingleItemLayout()
                    } else {
                        CustomAlertDialog(
                            context = this,
                            content = getString(R.string.chat_theme_exist),
                            rightText = getString(com.ralrofen.common.R.string.label_continue),
                            rightBtnColor = com.ralrofen.common.R.color.text_theme,
                            rightAction = {

                            }).show()
                    }
                },
                onError = {
                    ToastUtils.textToast(it.message)
                },
                onComplete = {
                    dismissLoading()
                })
            )
    }
}
