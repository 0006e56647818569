/*
 * Lets the user pick a wallpaper for one chat partner and shows the choices in a two-column grid.
 * SYSTEM backgrounds come from the ChatBackgroundListManager cache or, if the cache has none, from
 * the network. backgroundAttachId holds the current selection: it is copied into three item
 * providers so they can redraw the highlight, and themeData holds the tapped item until Save reads
 * it. A SYSTEM pick is sent to the server by Save, while a LOTTIE pick is posted as an event right
 * away. Restore clears either a locally stored lottie wallpaper or the server background, then
 * closes.
 */
package com.ralrofen.message.activity

import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.common.event.CancelChatBackgroundEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.SetChatBackgroundEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.itemdecoration.decorations.GridLayoutDivider
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.ChatBackgroundListManager
import com.ralrofen.message.R
import com.ralrofen.message.adapter.theme.ChatThemeAddAdapter
import com.ralrofen.message.adapter.theme.ChatThemeCustomAdapter
import com.ralrofen.message.adapter.theme.ChatThemeOriginalAdapter
import com.ralrofen.message.adapter.theme.ChatThemeOriginalLottieProvider
import com.ralrofen.message.msgenum.MessageChatThemeType
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 *  背景列表
 *
 */
class ChatSelectOriginThemeActivity : BaseActivity() {


    private val tvSelectToUser by lazy {
        findViewById<TextView>(R.id.tvSelectToUser)
    }
    private val tvRestoreToOriginal by lazy {
        findViewById<TextView>(R.id.tvRestoreToOriginal)
    }
    private val ltBottomTip by lazy {
        findViewById<ConstraintLayout>(R.id.ltBottomTip)
    }
    private val rvChatSearchList by lazy {
        findViewById<RecyclerView>(R.id.rvChatSearchList)
    }
    private val chatThemeListAdapter by lazy {
        ChatThemeListAdapter()
    }

    private val tvSubTitle by lazy {
        findViewById<TextView>(R.id.tvSubTitle)
    }
    private val nsvRoot by lazy {
        findViewById<NestedScrollView>(R.id.nsv_root)
    }

    /**
     * chatToUserId is used both to build the per-user preference keys and as the target id in the
     * set and cancel requests.
     */
    private var chatToUserId: String? = null
    private var chatToUserName: String? = null
    /**
     * Current selection. It starts as the attach id passed in the intent and is replaced by
     * updateBackgroundId on each SYSTEM tap, or cleared by Save for non-gold users.
     */
    private var backgroundAttachId = ""
    /**
     * Attach id on entry, never changed afterwards; Save is enabled only when the tapped SYSTEM
     * item differs from it.
     */
    private var originAttachId = ""
    /**
     * Attach id of the lottie wallpaper stored in preferences for this user; a LOTTIE tap compares
     * against it.
     */
    private var lottieLocalAttachId = ""

    /**
     * Assigned in initToolBar, which initView runs before any item click can read it.
     */
    private lateinit var tvSave: TextView


    private lateinit var chatThemeOriginalAdapter: ChatThemeOriginalAdapter
    private lateinit var chatThemCustomAdapter: ChatThemeCustomAdapter
    private lateinit var chatThemeOriginalLottieProvider: ChatThemeOriginalLottieProvider

    /**
     * Both keys are made per user in initView; for id "42" they become "KEY_CHAT_THEME_LOTTIE42"
     * and "KEY_CHAT_THEME_LOTTIE42LottieJsonPath".
     */
    private var keyChatThemeLottie = "KEY_CHAT_THEME_LOTTIE"
    private var keyChatThemeLottieJsonPath = "KEY_CHAT_THEME_LOTTIE_JsonPath"

    override fun getLayoutId(): Int {
        return R.layout.activity_chat_select_theme
    }

    override fun initView() {
        ltBottomTip.visible(false)
        EventBusHelper.register(this)
        initToolBar()
        chatToUserName = intent.getStringExtra("CHAT_USER_NAME")
        chatToUserId = intent.getStringExtra("CHAT_USER_NAME_ID")
        // Order matters: the suffix needs chatToUserId already read, and the JSON-path key is
        // built from the suffixed key. A null id appends the text "null".
        keyChatThemeLottie += chatToUserId
        keyChatThemeLottieJsonPath = "$keyChatThemeLottie"+"LottieJsonPath"
        backgroundAttachId =
            intent.getStringExtra("CHAT_USER_NAME_BACKGROUND_ATTACH_ID").toString()
        originAttachId = intent.getStringExtra("CHAT_USER_NAME_BACKGROUND_ATTACH_ID").toString()
        // Read after the key has its suffix, so it holds this partner's lottie attach id or "" if
        // none is stored.
        lottieLocalAttachId = SharedPreferenceUtil.get(keyChatThemeLottie, "")
        refreshUserState()

        tvSelectToUser.text = getString(R.string.select_origin_theme_top_tip)
        tvSelectToUser.gone()
        // Restore is offered only when a background was passed in.
        tvRestoreToOriginal.visible(backgroundAttachId.isNotEmpty())
        tvRestoreToOriginal.click {
            restoreTheme()
        }
        rvChatSearchList.layoutManager = GridLayoutManager(this, 2)
        // Each provider starts with the same selected id and is kept in a field so
        // updateBackgroundId can update it later.
        chatThemeListAdapter.addItemProvider(ChatThemeOriginalAdapter(backgroundAttachId, true).apply {
            chatThemeOriginalAdapter=this
        })
        chatThemeListAdapter.addItemProvider(ChatThemeCustomAdapter(backgroundAttachId, true).apply {
            chatThemCustomAdapter=this
        })
        chatThemeListAdapter.addItemProvider(ChatThemeOriginalLottieProvider(backgroundAttachId, true).apply {
            chatThemeOriginalLottieProvider=this
        })
        chatThemeListAdapter.addItemProvider(ChatThemeAddAdapter(false))
        //item点击事件
        chatThemeListAdapter.setOnItemClickListener { adapter, view, position ->
            themeData = adapter.data[position] as ChatBackgroundListEntity
            themeData?.let {
                // A SYSTEM tap only selects the item locally; nothing is applied until Save. For
                // example, on entry with "a1", tapping "a2" enables Save and tapping "a1" again
                // disables it.
                if(it.type == MessageChatThemeType.SYSTEM.value){
                    updateBackgroundId(it.attachId)
                    if (it.attachId != originAttachId) {
                        tvSave.isEnabled = true
                        tvSave.setTextColor(rvChatSearchList.color(com.ralrofen.libs.R.color.text_theme))
                    } else {
                        tvSave.isEnabled = false
                        tvSave.setTextColor(rvChatSearchList.color(com.ralrofen.common.R.color.color_888888))
                    }

                }else if(it.type == MessageChatThemeType.LOTTIE.value){
                    // A LOTTIE tap needs gold. It skips the server, posts the choice together with
                    // whether it matches the stored lottie id, and closes.
                    if(UserManager.getInstance().user?.isGold == true){
                        EventBusHelper.post(SetChatBackgroundEvent(it, it.attachId == lottieLocalAttachId))
                        finish()
                    }else{
                        goUpgrade(from = "PAYMENT_BANNER_INDEX_CHAT_WALLPAPER")
                    }

                }
            }

        }
        rvChatSearchList.adapter = chatThemeListAdapter
        rvChatSearchList.addItemDecoration(genderItemDecoration)
        // Only SYSTEM entries from the cache are shown; an empty result falls back to a network
        // load behind a loading view.
        var chatBackgroundListEntityList = ChatBackgroundListManager.getInstance().chatBackgroundListEntity.filter { chat->
            chat.type == MessageChatThemeType.SYSTEM.value
        }.toMutableList()

        if(chatBackgroundListEntityList.isEmpty()){
            showLoading()
            requestChatBackground()
        }else {
            chatThemeListAdapter.setList(chatBackgroundListEntityList)
        }

    }

    /**
     * Maps each entry's type to a view type: SYSTEM 1, CUSTOM 2, LOTTIE 5000, anything else 3. The
     * adapter routes each row to the provider whose item type matches.
     */
    private inner class ChatThemeListAdapter : BaseProviderMultiAdapter<ChatBackgroundListEntity>() {

        override fun getItemType(data: List<ChatBackgroundListEntity>, position: Int): Int {
            return if (data[position].type == MessageChatThemeType.SYSTEM.value) {
                1
            } else if (data[position].type == MessageChatThemeType.CUSTOM.value) {
                2
            }else if (data[position].type == MessageChatThemeType.LOTTIE.value) {
                5000
            } else {
                3
            }
        }

    }

    /**
     * Pushes the new id into all three providers and rebinds every row, so the highlight moves to
     * the new tile.
     */
    private fun updateBackgroundId(backgroundId:String){
        backgroundAttachId = backgroundId
        chatThemeOriginalAdapter.backgroundAttachId = (backgroundAttachId)
        chatThemCustomAdapter.backgroundAttachId = (backgroundAttachId)
        chatThemeOriginalLottieProvider.backgroundAttachId = (backgroundAttachId)
        chatThemeListAdapter.notifyDataSetChanged()
    }

    /**
     * After a purchase the subtitle switches from the upgrade prompt to the gold tip.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PaySuccessEvent) {
        refreshUserState()
    }

    private fun refreshUserState() {
        // Only an explicit false counts as non-gold; a null user falls through to the gold tip.
        if(UserManager.getInstance().user?.isGold == false){
            tvSubTitle.buildSpannableString {
                val string=getString(R.string.tips_select_wallpaper)
                string.apply {
                    // Assumes the tip string contains "UPGRADE"; end adds its 7 characters so only
                    // that word becomes the clickable link to the upgrade screen.
                    val start=indexOf("UPGRADE")
                    val end=start+7
                    addTextByIndex(string,start,end,false) {
                        config(color(com.ralrofen.common.R.color.text_theme), useUnderLine = false) {
                            goUpgrade(from = "PAYMENT_BANNER_INDEX_CHAT_WALLPAPER")
                        }
                    }
                }
            }
        }else{
            tvSubTitle.text = getString(R.string.tips_select_wallpaper_tip)
        }
    }

    /**
     * Applies the same SYSTEM-only filter as the cache path; the loading view is closed in
     * onComplete.
     */
    private fun requestChatBackground() {
        ApiService.api.getChatListBackgroundList()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                val backgroundList = it.filter { chat->
                    chat.type == MessageChatThemeType.SYSTEM.value
                }.toMutableList()
                chatThemeListAdapter.setList(backgroundList)
            }, onComplete = {
                dismissLoading()
            }))
    }

    /**
     * Set by an item click and read by Save; while it is null, Save does nothing for gold users.
     */
    private var themeData: ChatBackgroundListEntity? = null

    /**
     * Adds 16dp gaps between grid cells and along the outer sides.
     */
    private val genderItemDecoration: GridLayoutDivider by lazy {
        GridLayoutDivider.Builder()
            .setDividerThickness(16.dp2Px())
            .setSideDividerThickness(16.dp2Px()).build()
    }

    private fun initToolBar() {
        toolbar.run {
            left(com.ralrofen.common.R.drawable.icon_back).click {
                finish()
            }
            // Save starts disabled and grey, and only a SYSTEM tap that differs from the entry id
            // enables it.
            tvSave = right(getString(com.ralrofen.libs.R.string.label_save)).apply {
                isEnabled = false
                setTextColor(color(com.ralrofen.common.R.color.color_888888))
                keepOriginTextSize(16f)
                click {
                    //根据会员状态获取数据
                    if(UserManager.getInstance().user?.isGold == false){
                        // A non-gold user loses the pending pick: the selection is cleared so no
                        // tile is highlighted, Save is disabled again, and the upgrade screen
                        // opens. A null user takes the save branch.
                        themeData = null
                        updateBackgroundId("")
                        tvSave.isEnabled = false
                        tvSave.setTextColor(color(com.ralrofen.common.R.color.color_888888))
                        goUpgrade(from = "PAYMENT_BANNER_INDEX_CHAT_WALLPAPER")
                    }else{
                        // The event is posted and the screen closed only after the server accepts
                        // the background; a failure shows the error message in a toast.
                        themeData?.let { bean->
                            ApiService.api.setChatBackground(
                                bean.attachId, bean.backgroundId, chatToUserId.toString(),
                            ).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(
                                HttpResultSubscriber(this@ChatSelectOriginThemeActivity, {
                                    EventBusHelper.post(SetChatBackgroundEvent(bean))
                                    finish()
                                }, onError = {
                                    ToastUtils.textToast(it.message)
                                }, onComplete = {
                                })
                            )

                        }
                    }


                }
            }
            center(getString(R.string.chat_select_theme_title)).apply {
                keepOriginTextSize(16f)
                click {
                    // Tapping the title scrolls the page back to the top.
                    nsvRoot.scrollTo(0, 0)
                }
            }
        }
    }

    /**
     * Checks in order: a stored lottie wallpaper is cleared locally without a request, then a
     * server background is cancelled, and otherwise the screen simply closes.
     */
    private fun restoreTheme() {
        if (SharedPreferenceUtil.get(keyChatThemeLottie, "").isNotEmpty()) {
            EventBusHelper.post(CancelChatBackgroundEvent())
            // Both per-user keys are emptied so the lottie and its JSON path are no longer found
            // for this partner.
            SharedPreferenceUtil.put(keyChatThemeLottie, "")
            SharedPreferenceUtil.put(keyChatThemeLottieJsonPath, "")
            finish()
        } else if (backgroundAttachId.isNotEmpty()) {
            ApiService.api.cancelChatBackground(chatToUserId.toString()).compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(
                    HttpResultSubscriber(
                        this@ChatSelectOriginThemeActivity,
                        onSuccess = {
                            if (it.result) {
                                // Only a true result counts as cancelled; anything else shows a
                                // network-error toast and the screen stays open.
                                EventBusHelper.post(CancelChatBackgroundEvent())
                                finish()
                            } else {
                                ToastUtils.textToast(com.ralrofen.common.R.string.net_error)
                            }
                        },
                        onError = {
                            ToastUtils.textToast(it.message)
                        },
                        onComplete = {
                            dismissLoading()
                        }
                    )
                )
        } else {
            // Neither a local lottie nor a server background exists, so there is nothing to
            // restore.
            finish()
        }
    }
}
