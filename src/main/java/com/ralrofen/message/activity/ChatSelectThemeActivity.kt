/*
 * Shows the chat-background choice for one conversation in a two-column grid with a header and a
 * footer. The grid holds one origin entry, one custom entry and an add entry. initView reads the
 * target user id and the currently applied attach id from the intent. It then takes the background
 * list from the ChatBackgroundListManager cache, or fetches it when the cache is empty, and pushes
 * it into the view model's LiveData; the observer attached in initDataObserve rebuilds the grid on
 * each update. Taps open the origin or custom selection screens or the gallery, and a picked photo
 * is uploaded and then registered as a new background. EventBus handlers, registered in initView
 * and unregistered in onDestroy, close the screen or update the view model when backgrounds change
 * elsewhere.
 */
package com.ralrofen.message.activity

import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CancelChatBackgroundEvent
import com.ralrofen.common.event.CustomSetNewChatBackgroundEvent
import com.ralrofen.common.event.DeleteChatBackgroundEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.event.SetChatBackgroundEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.MasonClickableSpan
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.itemdecoration.decorations.GridLayoutDivider
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.message.ChatBackgroundListManager
import com.ralrofen.message.R
import com.ralrofen.message.adapter.theme.ChatThemeAddEntranceAdapter
import com.ralrofen.message.adapter.theme.ChatThemeCustomEntranceAdapter
import com.ralrofen.message.adapter.theme.ChatThemeOriginalAdapter
import com.ralrofen.message.adapter.theme.ChatThemeOriginalLottieProvider
import com.ralrofen.message.msgenum.MessageChatThemeType
import com.ralrofen.message.viewmodel.ChatBackgroundViewModel
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChatSelectThemeActivity : BaseActivity() {
    private val rvChatSearchList: RecyclerView by bind(R.id.rvChatSearchList)
    /**
     * Filled from the intent in initView, then forwarded to the selection screens and sent with
     * the cancel and set-background requests.
     */
    private var chatToUserId: String? = null

    /**
     * Attach id of the background applied now. List entries with this id win over the fallbacks in
     * initDataObserve. It is cleared when that theme is deleted.
     */
    private var selectedBackgroundAttachId = ""

    private val chatThemeListAdapter: ChatThemeListAdapter = ChatThemeListAdapter()
    /**
     * Backing list reused on every observer run. It is cleared and refilled with at most three
     * entries: origin, custom and the blank add entry.
     */
    private val data: MutableList<ChatBackgroundListEntity> = ArrayList()

    private val chatBackgroundViewModel: ChatBackgroundViewModel by viewModels()

    override fun getLayoutId(): Int {
        return R.layout.activity_chat_select_theme_entrance
    }

    override fun initView() {
        // Header and footer are inflated first because the lateinit text views below are looked up
        // inside the header.
        llHeaderView = UIHelper.inflate(this, R.layout.layout_header_chat_theme)
        llFooterView = UIHelper.inflate(this, R.layout.layout_footer_chat_theme)
        tvSelectToUser = llHeaderView.findViewById(R.id.tvSelectToUser)
        tvRestoreToOriginal = llHeaderView.findViewById(R.id.tvRestoreToOriginal)

        // Registered before any screen is opened from here, so the events those screens post reach
        // this activity.
        EventBusHelper.register(this)
        initToolBar()
        initTvSelectToUser()
        chatToUserId = intent.getStringExtra("CHAT_USER_NAME_ID")
        // Builds per-conversation preference keys, which is why chatToUserId must be read just
        // above. For example, id "42" gives "KEY_CHAT_THEME_LOTTIE42" and
        // "KEY_CHAT_THEME_LOTTIE42LottieJsonPath".
        keyChatThemeLottie += chatToUserId
        keyChatThemeLottieJsonPath = "${keyChatThemeLottie}LottieJsonPath"
        selectedBackgroundAttachId = intent.getStringExtra("CHAT_USER_NAME_BACKGROUND_ATTACH_ID").toString()

        rvChatSearchList.layoutManager = GridLayoutManager(this, 2)
        // Each provider receives the attach id string at construction, so a later reassignment of
        // selectedBackgroundAttachId does not reach them.
        chatThemeListAdapter.addItemProvider(ChatThemeOriginalAdapter(selectedBackgroundAttachId))
        chatThemeListAdapter.addItemProvider(ChatThemeOriginalLottieProvider(selectedBackgroundAttachId))
        chatThemeListAdapter.addItemProvider(ChatThemeCustomEntranceAdapter(selectedBackgroundAttachId))
        chatThemeListAdapter.addItemProvider(ChatThemeAddEntranceAdapter(true))
        chatThemeListAdapter.setOnItemClickListener { adapter: BaseQuickAdapter<*, *>, _: View?, position: Int ->
            val item = adapter.data[position] as ChatBackgroundListEntity
            // SYSTEM and LOTTIE entries share the origin-theme screen. CUSTOM opens the custom
            // screen, and anything else is the add entry.
            when (item.type) {
                MessageChatThemeType.SYSTEM.value,
                MessageChatThemeType.LOTTIE.value,
                    -> {
                    go("/message/messageSelectOriginTheme", this) {
                        withString("CHAT_USER_NAME_BACKGROUND_ATTACH_ID", selectedBackgroundAttachId)
                        withString("CHAT_USER_NAME_ID", chatToUserId)
                    }
                }

                MessageChatThemeType.CUSTOM.value,
                    -> {
                    go("/message/messageSelectCustomTheme", this) {
                        withString("CHAT_USER_NAME_BACKGROUND_ATTACH_ID", selectedBackgroundAttachId)
                        withString("CHAT_USER_NAME_ID", chatToUserId)
                    }
                }

                else -> {
                    // The limit check is strict. With 7 custom themes a photo can still be added,
                    // while 8 or more shows the limit dialog instead.
                    if (chatBackgroundViewModel.customTheme.size > 7) {
                        CustomAlertDialog(this, content = string(R.string.add_theme_to_limit)
                            , rightText = string(com.ralrofen.common.R.string.label_ok)
                            , contentGravity = Gravity.START
                            , rightAction = {}).show()
                    } else {
                        jumpAddPhoto()
                    }
                }
            }
        }
        // Header and footer are attached before the adapter is set on the RecyclerView.
        chatThemeListAdapter.addHeaderView(llHeaderView)
        chatThemeListAdapter.addFooterView(llFooterView)
        rvChatSearchList.adapter = chatThemeListAdapter
        rvChatSearchList.addItemDecoration(genderItemDecoration)

        // The cached list is used first, and the network is hit only when the cache is empty.
        val localList = ChatBackgroundListManager.getInstance().chatBackgroundListEntity
        chatBackgroundViewModel.chatBackgroundList.value = localList
        if (localList.isEmpty()) {
            Flog.e(":chatBackgroundListEntity: --兜底，一般不会走这里")
            // Fallback fetch. On success both the cache and the LiveData receive the reply before
            // the observer is attached. On failure no observer is ever attached, so the grid shows
            // only the header and footer.
            ApiService.api.getChatListBackgroundList()
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, { result ->
                    ChatBackgroundListManager.getInstance().chatBackgroundListEntity = (result.toMutableList())
                    chatBackgroundViewModel.chatBackgroundList.value = result.toMutableList()
                    // Attached after the value is set. LiveData hands its current value to a newly
                    // active observer, so the grid is built from this reply.
                    initDataObserve()
                }, {
                    ToastUtils.textToast(it.message)
                    Flog.e(":chatBackgroundListEntity: --${it.code} ${it.message}")
                }, {
                }
                ))
        } else {
            initDataObserve()
        }
        tvRestoreToOriginal.click {
            restoreTheme()
        }
    }

    /**
     * Gold users get plain text. Everyone else gets a tappable upgrade link inside the prompt. It
     * is called again after payment or premium expiry so the prompt follows the account state.
     */
    private fun initTvSelectToUser() {
        if (UserManager.getInstance().user?.isGold == true) {
            tvSelectToUser.text = string(R.string.select_to_gold_user)
        } else {
            val text = string(R.string.select_to_user)
            val ssb = SpannableString(text)
            val start = text.indexOf("UPGRADE NOW")
            // 11 is the length of "UPGRADE NOW", so the span covers exactly that phrase.
            val end = start + 11
            val span = MasonClickableSpan(color(this, com.ralrofen.common.R.color.text_theme), true, false) {
                goUpgrade("PAYMENT_BANNER_INDEX_CHAT_WALLPAPER")
            }
            ssb.setSpan(
                span,
                start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            tvSelectToUser.run {
                this.text = ssb
                // LinkMovementMethod is what lets taps reach the clickable span.
                movementMethod = LinkMovementMethod.getInstance()
                // A transparent highlight stops a coloured box from flashing over the link when it
                // is tapped.
                highlightColor = Color.TRANSPARENT
            }
        }
    }

    /**
     * Handles three cases in order. A locally stored Lottie background is cleared from preferences
     * without a request. A server-side background is cancelled by request. With neither, the
     * screen simply closes.
     */
    private fun restoreTheme() {
        val localJsonPath = SharedPreferenceUtil.get(keyChatThemeLottie, "")
        if (localJsonPath.isNotEmpty()) {
            EventBusHelper.post(CancelChatBackgroundEvent())
            // Both per-conversation keys are emptied, so the next check finds no local Lottie
            // background.
            SharedPreferenceUtil.put(keyChatThemeLottie, "")
            SharedPreferenceUtil.put(keyChatThemeLottieJsonPath, "")
            finish()
        } else if (selectedBackgroundAttachId.isNotEmpty()) {
            ApiService.api.cancelChatBackground(chatToUserId.toString())
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(HttpResultSubscriber(this, { result ->
                    if (result.result) {
                        EventBusHelper.post(CancelChatBackgroundEvent())
                        finish()
                    } else {
                        ToastUtils.textToast(com.ralrofen.common.R.string.net_error)
                    }
                }, {
                    ToastUtils.textToast(it.message)
                }, {
                    dismissLoading()
                }))
        } else {
            finish()
        }
    }

    /**
     * Each LiveData update recomputes the origin and custom picks from the view model lists. It
     * falls back to the manager's lists when those are empty, then either refetches once or
     * rebuilds the grid.
     */
    private fun initDataObserve() {
        chatBackgroundViewModel.chatBackgroundList.observe(this) {
            originList = chatBackgroundViewModel.originTheme
            if (originList.isEmpty())
                originList = ChatBackgroundListManager.getInstance().originTheme
            // The same empty-list fallback as for originList applies to the custom themes.
            customList = chatBackgroundViewModel.customTheme
            if (customList.isEmpty())
                customList = ChatBackgroundListManager.getInstance().customTheme

            // Prefer the selected theme, otherwise fall back to the first matching one
            origin = originList.toMutableList().find {
                it.attachId == selectedBackgroundAttachId
            } ?: originList.toMutableList().find {
                it.type == MessageChatThemeType.LOTTIE.value || it.type == MessageChatThemeType.SYSTEM.value
            }

            // Custom pick works like the origin pick: the selected attach id first, otherwise the
            // first CUSTOM entry, or null if none exist.
            custom = customList.find {
                it.attachId == selectedBackgroundAttachId
            } ?: customList.find {
                it.type == MessageChatThemeType.CUSTOM.value
            }

            // Setting the LiveData value re-runs this same observer with the fresh list. The list
            // is requested only once, so a reply that still lacks an origin theme is shown as is.
            if (origin == null && !originRequested) {
                originRequested = true
                ApiService.api.getChatListBackgroundList()
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this, { result ->
                        ChatBackgroundListManager.getInstance().chatBackgroundListEntity = (result.toMutableList())
                        chatBackgroundViewModel.chatBackgroundList.value = result.toMutableList()
                    }, {
                        ToastUtils.textToast(it.message)
                        Flog.e(":chatBackgroundListEntity: --${it.code} ${it.message}")
                    }, {
                    }
                    ))
            } else {
                // For example, an origin match with no custom themes gives [origin, blank]. The
                // blank entity is appended last, and getItemType sends any type other than SYSTEM,
                // CUSTOM or LOTTIE to view type 3.
                data.clear()
                origin?.let {
                    data.add(it)
                }
                custom?.let {
                    data.add(it)
                }
                data.add(ChatBackgroundListEntity())
                chatThemeListAdapter.setList(data)
            }

        }
    }

    /**
     * Set before the refetch so the observer run triggered by that reply builds the grid instead
     * of requesting again.
     */
    private var originRequested = false
    private var origin: ChatBackgroundListEntity? = null
    private var custom: ChatBackgroundListEntity? = null
    private var originList: List<ChatBackgroundListEntity> = ArrayList()
    private var customList: List<ChatBackgroundListEntity> = ArrayList()
    /**
     * Base keys. initView extends both with the conversation id before they are used.
     */
    private var keyChatThemeLottie = "KEY_CHAT_THEME_LOTTIE"
    private var keyChatThemeLottieJsonPath = "KEY_CHAT_THEME_LOTTIE_JsonPath"
    /**
     * 10dp gaps between cells, with 15dp on the outer left and right edges.
     */
    private val genderItemDecoration: GridLayoutDivider by lazy {
        GridLayoutDivider.Builder()
            .setDividerThickness(10.dp2Px())
            .drawLREdgesDivider(true)
            .setSideDividerThickness(15.dp2Px())
            .build()
    }

    private fun initToolBar() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back)!!.click {
            finish()
        }
        // Tapping the title scrolls the grid back to the top.
        toolbar.center(string(R.string.chat_select_theme_title))!!.click {
            rvChatSearchList.scrollToPosition(0)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun setChatBackgroundEvent(event: SetChatBackgroundEvent) {
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun deleteChatBackgroundEvent(event: DeleteChatBackgroundEvent) {
        // Entries with an empty attach id are ignored here.
        if (event.themeData.attachId.isEmpty()) {
            return
        }
        chatBackgroundViewModel.remove(event.themeData)
        // Clearing the selection keeps restoreTheme from cancelling a background that no longer
        // exists.
        if (event.themeData.attachId == selectedBackgroundAttachId) {
            selectedBackgroundAttachId = ""
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun customSetNewChatBackgroundEvent(event: CustomSetNewChatBackgroundEvent) {
        if (event.themeData.attachId.isEmpty()) {
            return
        }
        // A newly added custom background goes to the front of the view model's list.
        chatBackgroundViewModel.addFirst(event.themeData)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PaySuccessEvent) {
        initTvSelectToUser()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExpireEvent(event: PremiumExpireEvent) {
        // Only a real expiry refreshes the prompt. Events with expired false are ignored.
        if (event.expired) {
            initTvSelectToUser()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    private fun jumpAddPhoto() {
        // The gallery opens only after the photo permission is granted. It is limited to one
        // selected asset and returns under request code 10001.
        PermissionHelper.requestByPhoto(this) {
            go("/common/gallery", this, 10001) {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withInt("max_selected_size", 1)
                withBoolean("review_show", false)
                withIntegerArrayList("select_type", arrayListOf(1))
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the gallery request is handled. Only the first selected
        // asset's path is used.
        if (requestCode == 10001 && resultCode == RESULT_OK) {
            val extras = data?.extras
            val assets = if (data != null && extras != null) {
                extras.getParcelableArrayList<AssetEntity>("selected_assets")
            } else {
                null
            }
            if (!assets.isNullOrEmpty()) {
                val absolutePath = assets.first().path
                uploadPhotos(absolutePath)
            }
        }
    }

    /**
     * Sends the file as a single multipart form part named "file", with a timestamp-based file
     * name. Loading stays visible on success because setNewBackground continues the flow and
     * dismisses it.
     */
    private fun uploadPhotos(filePath: String) {
        showLoading()

        val requestFiles: MutableList<MultipartBody.Part> = ArrayList()
        val multipartBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
        val file = File(filePath)
        val fileRequestBody = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
        val multipartBodyPart = "IMG_" + System.currentTimeMillis()
        multipartBodyBuilder.addFormDataPart("file", multipartBodyPart, fileRequestBody)
        // Only the built parts are passed on, because the upload call takes a list of parts rather
        // than a whole body.
        requestFiles.addAll(multipartBodyBuilder.build().parts)

        ApiService.api.uploadFile(requestFiles)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, { result ->
                if (result.isNotEmpty()) {
                    setNewBackground(result.first())
                } else {
                    // An empty upload reply ends the flow here, so loading must be dismissed
                    // manually.
                    dismissLoading()
                    ToastUtils.textToast(com.ralrofen.common.R.string.net_error)
                }
            }, {
                dismissLoading()
            }))
    }

    /**
     * Rejects a photo whose URL already matches a cached custom theme. Otherwise it registers the
     * upload as this conversation's background, and on a result of 1 stores it with type 99 at the
     * front of both the view model and the cache.
     */
    private fun setNewBackground(photoEntity: PhotoEntity) {
        ChatBackgroundListManager.getInstance().customTheme.forEach {
            if (it.url == photoEntity.url) {
                CustomAlertDialog(
                    this,
                    content = getString(R.string.chat_theme_exist),
                    rightText = getString(com.ralrofen.common.R.string.label_continue),
                    rightBtnColor = com.ralrofen.common.R.color.text_theme,
                    rightAction = {},
                ).show()
                // Loading was left open by uploadPhotos, so this early exit must close it.
                dismissLoading()
                return
            }
        }

        ApiService.api.setNewChatBackground(photoEntity.attachId, chatToUserId.toString())
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, { result ->
                if (result.result == 1) {
                    val item = ChatBackgroundListEntity().apply {
                        attachId = photoEntity.attachId
                        url = photoEntity.url
                        type = 99
                        backgroundId = result.backgroundId
                    }
                    chatBackgroundViewModel.addFirst(item)
                    ChatBackgroundListManager.getInstance().addFirst(item)
                    // After registering, the custom theme screen opens with the same ids this
                    // screen received.
                    go("/message/messageSelectCustomTheme", this) {
                        withString("CHAT_USER_NAME_BACKGROUND_ATTACH_ID", selectedBackgroundAttachId)
                        withString("CHAT_USER_NAME_ID", chatToUserId)
                    }
                } else {
                    // Any result other than 1 shows the same "already exists" dialog as the local
                    // duplicate check.
                    CustomAlertDialog(
                        this,
                        content = getString(R.string.chat_theme_exist),
                        rightText = getString(com.ralrofen.common.R.string.label_continue),
                        rightBtnColor = com.ralrofen.common.R.color.text_theme,
                        rightAction = {},
                    ).show()
                }
            }, {
                ToastUtils.textToast(it.message)
            }, {
                dismissLoading()
            }))
    }

    /**
     * Assigned at the start of initView. Reading any of these views earlier throws.
     */
    private lateinit var llHeaderView: View
    private lateinit var llFooterView: View
    private lateinit var tvSelectToUser: TextView
    private lateinit var tvRestoreToOriginal: TextView

    /**
     * Chooses which registered provider renders each row from the entry's type: SYSTEM gives 1,
     * CUSTOM gives 2, LOTTIE gives 5000, and every other type, including the blank add entry,
     * gives 3.
     */
    private inner class ChatThemeListAdapter :
        BaseProviderMultiAdapter<ChatBackgroundListEntity>() {
        override fun getItemType(data: List<ChatBackgroundListEntity>, position: Int): Int {
            val item = data[position]
            return when (item.type) {
                MessageChatThemeType.SYSTEM.value,
                    -> 1

                MessageChatThemeType.CUSTOM.value,
                    -> 2

                MessageChatThemeType.LOTTIE.value,
                    -> 5000

                else -> 3
            }
        }
    }
}
