/*
 * MessageStickerFragment builds a chat sticker panel: a tab row above a horizontally paged
 * recycler where each page shows one content type, such as animated emoji, custom stickers, Tenor
 * GIF categories or premium winks. Tab positions and page positions line up, so a tab click
 * highlights that tab and scrolls the pager to the same index. Picking a sticker writes it to
 * SendMessageStickerModel, which is shared with the parent fragment, and the parent reads the
 * choice from there. The GIF page owns a ViewPager2 of category fragments, a search dialog and a
 * privacy consent panel. initView must run first, because it creates the adapters that the tab
 * clicks, keyBoardHide and the EventBus handler all rely on.
 */
package com.ralrofen.message.fragment

import com.ralrofen.common.extend.setCancelOnLater
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.alibaba.android.arouter.launcher.ARouter
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.penfeizhou.animation.apng.APNGDrawable
import com.github.penfeizhou.animation.loader.AssetStreamLoader
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.extend.hideSoftInput
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.CustomStickerManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.fragmentNavigation
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.router.with
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.bubbleview.BubblePopupWindow
import com.ralrofen.common.widget.bubbleview.BubbleTextView
import com.ralrofen.common.widget.bubbleview.RelativePos
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean__2
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.itemdecoration.decorations.GridLayoutDivider
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.message.ChatStickerHelper
import com.ralrofen.message.TenorGifManager
import com.ralrofen.message.adapter.DynamicWinkAdapter
import com.ralrofen.message.dialog.GifSearchDialog
import com.ralrofen.message.entity.StickerIconInfo
import com.ralrofen.message.entity.TabStickerItem
import com.ralrofen.message.msgenum.MessageTypeIdEnum.MESSAGE_TYPE_PREMIUM_WINK
import com.ralrofen.message.msgenum.MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ANIM
import com.ralrofen.message.msgenum.MessageTypeIdEnum.MESSAGE_TYPE_STICKER_CUSTOM
import com.ralrofen.message.msgenum.MessageTypeIdEnum.MESSAGE_TYPE_STICKER_ICON
import com.ralrofen.message.msgenum.MessageTypeIdEnum.MESSAGE_TYPE_TENOR_GIF
import com.ralrofen.message.viewmodel.SendMessageStickerModel
import java.util.Locale
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Must be hosted inside a parent fragment, because the sticker model is obtained from
 * requireParentFragment(); an optional CHAT_ROOM_NEED_CUSTOM_STICKER argument decides whether the
 * custom sticker tab and page are offered.
 */
class MessageStickerFragment : BaseFragment() {
    private val tabRecycler by bind<RecyclerView>(R.id.tab_recycler)
    private val recycler by bind<RecyclerView>(com.ralrofen.message.R.id.recycler)
    /**
     * Created in initView; its list of Int values is the ordered list of page view types.
     */
    private lateinit var itemAdapter: SickerItemAdapter
    private lateinit var tabAdapter: TabItemAdapter
    private lateinit var dynamicWinkAdapter: DynamicWinkAdapter
    /**
     * Kept so that onDestroyView can remove the same listener instance it added.
     */
    private var scrollListener: RecyclerView.OnScrollListener? = null
    /**
     * Assigned by SickerItemAdapter's init, so it stays null until initView has created that
     * adapter.
     */
    private var tenorGifPageAdapter: TenorGifPageAdapter? = null
    /**
     * Only counts when the chat_with_custom_sticker resource flag is also true, as checked through
     * boolean__2.
     */
    private var chatRoomNeedCustomSticker: Boolean = false
    /**
     * The model lives in the parent fragment's scope, so values posted here reach that fragment's
     * observers.
     */
    private val sendMessageStickerModel: SendMessageStickerModel by viewModels(ownerProducer = { requireParentFragment() })
    override val layoutResId: Int = R.layout.frg_photo_sticker
    /**
     * Lazy and fragment-scoped, so the same helper is attached to each new pager recycler and
     * detached in onDestroyView.
     */
    private val pagerSnapHelper by lazy { PagerSnapHelper() }
    /**
     * A single inflated bubble layout that every long-press popup reuses, so only one bubble can
     * show its text at a time.
     */
    private lateinit var rootEmojiView: View
    /**
     * The long-press popup currently shown, or null; it is dismissed on a new long press and
     * whenever the pager scrolls.
     */
    private var bubblePopupWindow: BubblePopupWindow? = null
    /**
     * Supplied by the host through setChatBottomView; it is hidden while the GIF search dialog
     * shows and restored when the dialog is dismissed.
     */
    private var chatBottomView: View? = null


    override fun initView(root: View) {
        EventBusHelper.register(this)
        rootEmojiView = UIHelper.inflate(requireContext(), com.ralrofen.message.R.layout.simple_emoji_description_bubble)
        chatRoomNeedCustomSticker = arguments?.getBoolean("CHAT_ROOM_NEED_CUSTOM_STICKER") ?: false
        // Setup runs only while the tab recycler has no adapter, so calling initView again on the
        // same view does not rebuild the tabs.
        if (tabRecycler.adapter == null) {
            tabAdapter = TabItemAdapter().apply {
                // The tab position i is used directly as a page position in itemAdapter, so both
                // lists must hold the same types in the same order. For example, with the GIF flag
                // on and no custom sticker support, tab 1 and page 1 are both GIF.
                setOnItemClickListener { _, _, i ->
                    if (MESSAGE_TYPE_TENOR_GIF.value == itemAdapter.getItemViewType(i)) {
                        AnalysisHelper.logEvent("message_GIF_emoji_button_click")
                    }
                    val user = UserManager.instance.user
                    if (user != null && user.agreeTenorPrivacyPolicy == 1) {
                        // The reset only runs for users who accepted the Tenor privacy policy; for
                        // other users the GIF page shows its consent panel and no search state
                        // exists.
                        restGifSearch(i)
                    }
                    // The highlight moves first, then the pager jumps to the matching page without
                    // a smooth scroll.
                    setSelectIndex(i)
                    recycler.scrollToPosition(i)
                }
            }
            // Nine equal columns, so each of the at most four tabs built below takes one ninth of
            // the row.
            tabRecycler.layoutManager = GridLayoutManager(requireContext(), 9)
            tabRecycler.adapter = tabAdapter
            updateTabAdapter()
        }
        if (recycler.adapter == null) {
            itemAdapter = SickerItemAdapter()
            // Vertical scrolling is turned off, so this recycler only moves sideways between pages
            // and leaves vertical gestures to each page's inner grid.
            recycler.layoutManager = object : LinearLayoutManager(recycler.context, RecyclerView.HORIZONTAL, false) {
                override fun canScrollVertically(): Boolean = false
            }
            recycler.adapter = itemAdapter
            // The snap helper makes every fling settle on exactly one whole page.
            pagerSnapHelper.attachToRecyclerView(recycler)
            recycler.addItemDecoration(emojiItemDecoration)
//            判断是否是群组聊天
            if (chatRoomNeedCustomSticker && boolean__2(R.bool.chat_with_custom_sticker)) {
                // The custom page sits where its tab does, second.
                itemAdapter.setList(arrayListOf<Int>().apply {
                    add(MESSAGE_TYPE_STICKER_ANIM.value)
                    add(MESSAGE_TYPE_STICKER_CUSTOM.value)
                    if (boolean__2(R.bool.chat_with_tenor_gif)) {
                        add(MESSAGE_TYPE_TENOR_GIF.value)
                    }
                    add(MESSAGE_TYPE_PREMIUM_WINK.value)
                })
            } else {
                // Without custom stickers the page list leaves out the custom page, so the
                // positions match the list from systemStaticAndAnimation.
                itemAdapter.setList(arrayListOf<Int>().apply {
                    add(MESSAGE_TYPE_STICKER_ANIM.value)
                    if (boolean__2(R.bool.chat_with_tenor_gif)) {
                        add(MESSAGE_TYPE_TENOR_GIF.value)
                    }
                    add(MESSAGE_TYPE_PREMIUM_WINK.value)
                })
            }
        }

        // Any pager movement dismisses the long-press bubble, so it never points at an item that
        // has moved away.
        scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (bubblePopupWindow != null) {
                    bubblePopupWindow?.dismiss()
                }
            }
        }
        recycler.addOnScrollListener(scrollListener!!)
    }

    //    切换到非gif的tab时重置gif搜索页面
    private fun restGifSearch(i: Int) {
        // Only page types other than GIF trigger a reset, so tapping the GIF tab again keeps the
        // current search.
        if (boolean__2(R.bool.chat_with_tenor_gif)) {
            if (MESSAGE_TYPE_TENOR_GIF.value != itemAdapter.getItemViewType(i)) {
                tenorGifPageAdapter?.resetGifLayout()
            }
        }
    }

    /**
     * Picks one of three tab lists. With custom stickers enabled, the second tab's icon depends on
     * whether CustomStickerManager holds any stickers yet. Called from initView and again after
     * the add-sticker screen returns with RESULT_OK.
     */
    private fun updateTabAdapter() {
        if (chatRoomNeedCustomSticker && boolean__2(R.bool.chat_with_custom_sticker)) {
            if (CustomStickerManager.instance.customStickerList.isNotEmpty()) withDataCustomInit() else emptyCustomInit()
        } else {
            systemStaticAndAnimation()
        }
    }

    /**
     * 贴纸有自定义的贴纸，并且也注册了自定义贴纸功能
     */
    private fun withDataCustomInit() {
        tabAdapter.setList(arrayListOf<TabStickerItem>().apply {
            // TabItemAdapter.convert draws an ANIM tab from its asset path through APNGDrawable
            // and every other tab from its drawable resource.
            add(TabStickerItem(1, -1, MESSAGE_TYPE_STICKER_ANIM.value, "emoji/huaxin.png"))
            add(TabStickerItem(-1, com.ralrofen.message.R.drawable.chat_add_custom_sticker_done, MESSAGE_TYPE_STICKER_ICON.value))
            if (boolean__2(R.bool.chat_with_tenor_gif)) {
                add(TabStickerItem(-1, com.ralrofen.message.R.drawable.chat_emoji_gif, MESSAGE_TYPE_TENOR_GIF.value))
            }
            add(TabStickerItem(-1, com.ralrofen.message.R.drawable.chat_add_wink, MESSAGE_TYPE_PREMIUM_WINK.value))
        })
    }

    /**
     * 没有自定义贴纸时的tab列表
     */
    private fun emptyCustomInit() {
        tabAdapter.setList(arrayListOf<TabStickerItem>().apply {
            add(TabStickerItem(1, -1, MESSAGE_TYPE_STICKER_ANIM.value, "emoji/huaxin.png"))
            add(TabStickerItem(-1, com.ralrofen.message.R.drawable.chat_add_custom_sticker, MESSAGE_TYPE_STICKER_ICON.value))
            if (boolean__2(R.bool.chat_with_tenor_gif)) {
                add(TabStickerItem(-1, com.ralrofen.message.R.drawable.chat_emoji_gif, MESSAGE_TYPE_TENOR_GIF.value))
            }
            add(TabStickerItem(-1, com.ralrofen.message.R.drawable.chat_add_wink, MESSAGE_TYPE_PREMIUM_WINK.value))
        })
    }

    /**
     * 只有系统自带的贴纸功能
     */
    private fun systemStaticAndAnimation() {
        tabAdapter.setList(arrayListOf<TabStickerItem>().apply {
            add(TabStickerItem(1, -1, MESSAGE_TYPE_STICKER_ANIM.value, "emoji/huaxin.png"))
            if (boolean__2(R.bool.chat_with_tenor_gif)) {
                add(TabStickerItem(-1, com.ralrofen.message.R.drawable.chat_emoji_gif, MESSAGE_TYPE_TENOR_GIF.value))
            }
            add(TabStickerItem(-1, com.ralrofen.message.R.drawable.chat_add_wink, MESSAGE_TYPE_PREMIUM_WINK.value))
        })
    }

    /**
     * Forwarded to the GIF page; nothing happens when the GIF page adapter has not been created.
     */
    fun keyBoardHide() {
        tenorGifPageAdapter?.keyBoardHide()
    }

    //    tab panner展示内容的adapter类型
    inner class SickerItemAdapter : BaseProviderMultiAdapter<Int>() {
        /**
         * Registers one provider for each page type. The GIF provider and the wink provider are
         * also stored on the fragment so that keyBoardHide, restGifSearch and paySuccessEvent can
         * reach them later.
         */
        init {
            // 设置子项类型
            tenorGifPageAdapter = TenorGifPageAdapter(MESSAGE_TYPE_TENOR_GIF.value)
            addItemProvider(tenorGifPageAdapter!!)
            addItemProvider(EmojiPageAdapter(MESSAGE_TYPE_STICKER_ANIM.value))
            addItemProvider(EmojiPageAdapter(MESSAGE_TYPE_STICKER_ICON.value))
            addItemProvider(CustomSickerPageAdapter(MESSAGE_TYPE_STICKER_CUSTOM.value))
            dynamicWinkAdapter = DynamicWinkAdapter(MESSAGE_TYPE_PREMIUM_WINK.value, sendMessageStickerModel)
            addItemProvider(dynamicWinkAdapter)
        }

        /**
         * The list values are the view types themselves, so a page's type is just its entry in the
         * list.
         */
        override fun getItemType(data: List<Int>, position: Int): Int {
            return data[position]
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // 10002 is the request code that bindAdd passes to fragmentNavigation. On success,
                // both the pages and the tabs are refreshed, so the custom grid and the custom tab
                // icon show the new sticker list.
                10002 -> {
                    itemAdapter.notifyDataSetChanged()
                    updateTabAdapter()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching releases the old recycler, and scrollListener is removed for the same reason
        // before the view is dropped.
        pagerSnapHelper.attachToRecyclerView(null)
        scrollListener?.let { recycler.removeOnScrollListener(it) }
    }

    //    贴纸内容的viewHolder
    inner class EmojiPageAdapter(val type: Int) : BaseItemProvider<Int>() {
        override val itemViewType: Int
            get() = type

        override val layoutId: Int
            get() = com.ralrofen.message.R.layout.chat_bottom_emoji_item

        /**
         * Both emoji page types share one layout; the branch below chooses the column count,
         * padding, divider and data for each type.
         */
        override fun convert(helper: BaseViewHolder, item: Int) {
            val recycler: RecyclerView = helper.getView(com.ralrofen.message.R.id.item_recycler)
            // The inner adapter is created once per page view and keeps the type of the first item
            // bound. This holds because each provider has its own view type, so a holder is never
            // reused for another emoji type.
            if (recycler.adapter == null) {
                recycler.adapter = ItemEmojiItemAdapter(item)
            }
            if (item == MESSAGE_TYPE_STICKER_ICON.value) {
                // Static icons use five columns with side padding on both edges, and a bottom
                // divider below the last row.
                recycler.layoutManager = GridLayoutManager(context, 5)
                val emojiItemAdapter = recycler.adapter as ItemEmojiItemAdapter
                emojiItemAdapter.setList(ChatStickerHelper.stickerIconList)
                recycler.setPadding(8.dp2Px(), 0, 6.dp2Px(), 0)
                // The decoration is added only when the recycler has none, so rebinding the same
                // page does not stack extra gaps.
                if (recycler.itemDecorationCount == 0) recycler.addItemDecoration(
                    GridLayoutDivider.Builder()
                        .setDividerThickness(17.dp2Px())
                        .setSideDividerThickness(12.dp2Px())
                        .drawLREdgesDivider(false)
                        .drawTopEdgeDivider(false)
                        .drawBottomEdgeDivider(true).build()
                )
            } else if (item == MESSAGE_TYPE_STICKER_ANIM.value) {
                // Animated emoji use six columns with only side spacing between cells and edge
                // dividers at the top and bottom.
                recycler.layoutManager = GridLayoutManager(context, 6)
                if (recycler.itemDecorationCount == 0) recycler.addItemDecoration(
                    GridLayoutDivider.Builder()
                        .setDividerThickness(0.dp2Px())
                        .setSideDividerThickness(15.dp2Px())
                        .drawLREdgesDivider(false)
                        .drawTopEdgeDivider(true)
                        .drawBottomEdgeDivider(true).build()
                )
                val recyclerItemAdapter = recycler.adapter as ItemEmojiItemAdapter
                recyclerItemAdapter.setList(ChatStickerHelper.stickerApngList)
                recycler.setPadding(12.dp2Px(), 4.dp2Px(), 0, 0)
            } else {
                // Any other type gets an empty list.
                recycler.setPadding(12.dp2Px(), 0, 0, 0)
                val itemEmojiItemAdapter = recycler.adapter as ItemEmojiItemAdapter
                itemEmojiItemAdapter.setList(null)
            }
        }
    }

    inner class CustomSickerPageAdapter(val type: Int) : BaseItemProvider<Int>() {
        override val itemViewType: Int
            get() = type

        override val layoutId: Int
            get() = com.ralrofen.message.R.layout.chat_bottom_custom_sticker_item

        /**
         * The empty-state notice follows the inner adapter's item count, which always includes the
         * add cell.
         */
        override fun convert(helper: BaseViewHolder, item: Int) {
            val tvEmptyNotice: TextView = helper.getView(com.ralrofen.message.R.id.tvEmptyNotice)
            val recycler: RecyclerView = helper.getView(com.ralrofen.message.R.id.item_recycler)
            if (recycler.adapter == null) {
                recycler.adapter = ItemCustomStickerAdapter()
            }
            val adapter = recycler.adapter!!
            // A count of 1 means only the add cell exists. For example, 0 stickers gives a count
            // of 1 and the notice shows, while 2 stickers give 3 and the notice is hidden.
            if (adapter.itemCount > 1) {
                tvEmptyNotice.gone()
            } else {
                tvEmptyNotice.visible(true)
            }
            recycler.layoutManager = GridLayoutManager(recycler.context, 5)
            recycler.setPadding(12.dp2Px(), 0, 10.dp2Px(), 0)
        }
    }

    //    点击本地贴纸自定义的页面
    inner class ItemCustomStickerAdapter : RecyclerView.Adapter<ItemCustomStickerAdapter.StickerViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder {
            // Inflated without a parent, so the root layout params from the XML are not applied to
            // the cell.
            val view: View = LayoutInflater.from(context).inflate(com.ralrofen.message.R.layout.chat_bottom_custom_emoji_item_item, null)
            return StickerViewHolder(view)
        }

        override fun getItemCount(): Int {
            // One extra cell for the add button. For example, 3 saved stickers produce 4 cells.
            return CustomStickerManager.instance.customStickerList.size + 1
        }

        override fun onBindViewHolder(holder: StickerViewHolder, position: Int) {
            // Position 0 is always the add cell, so sticker positions are shifted by one: cell 2
            // shows customStickerList[1].
            if (position == 0) {
                holder.bindAdd()
            } else {
                holder.bindSticker(CustomStickerManager.instance.customStickerList[position - 1])
            }
        }

        inner class StickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var ivPhoto: ImageView
            var add: FrameLayout

            init {
                ivPhoto = itemView.findViewById(com.ralrofen.message.R.id.iv_photo)
                add = itemView.findViewById(com.ralrofen.message.R.id.fl_add)
            }

            /**
             * Tapping a saved sticker posts its PhotoEntity to the shared model's stickerCustom.
             */
            fun bindSticker(photoEntity: PhotoEntity) {
                add.gone()
                ivPhoto.visible()
                ivPhoto.load(photoEntity.url)
                ivPhoto.click {
                    sendMessageStickerModel.stickerCustom.value = photoEntity
                }
            }

            /**
             * The add cell hides the photo view, because holders are recycled between the add cell
             * and sticker cells.
             */
            fun bindAdd() {
                add.visible()
                ivPhoto.gone()
                // 点击添加
                add.click {
                    val postcard = ARouter.getInstance().build("/message/add_custom_sticker").with {
                    }
                    this@MessageStickerFragment.fragmentNavigation(postcard, 10002)
                }
            }
        }
    }

    /**
     * type fixes, for the whole adapter, how cells are drawn and what a tap posts.
     */
    inner class ItemEmojiItemAdapter(val type: Int) :
        BaseQuickAdapter<StickerIconInfo, BaseViewHolder>(com.ralrofen.message.R.layout.chat_bottom_emoji_item_item) {

        override fun convert(holder: BaseViewHolder, item: StickerIconInfo) {
            val icon: ImageView = holder.getView(com.ralrofen.message.R.id.icon)
            val icon2: ImageView = holder.getView(com.ralrofen.message.R.id.icon2)
            // Animated stickers are decoded from their asset path as APNG; other types show a
            // drawable resource. Each branch toggles the two image views, because cells are
            // recycled.
            if (type == MESSAGE_TYPE_STICKER_ANIM.value) {
                val assetsLoader = AssetStreamLoader(context, item.assetResource)
                icon.setImageDrawable(APNGDrawable(assetsLoader))
                icon.visible()
                icon2.gone()
            } else {
                icon.gone()
                icon2.visible()
                icon2.setImageResource(item.resource)
            }
            holder.itemView.click {
                // Static icons post the tapped item itself to stickerIcon.
                if (type == MESSAGE_TYPE_STICKER_ICON.value) {
                    sendMessageStickerModel.stickerIcon.value = item
                } else if (type == MESSAGE_TYPE_STICKER_ANIM.value) {
                    // Animated stickers post the entry from stickerApngList whose id matches;
                    // first throws if no entry matches.
                    sendMessageStickerModel.stickerJson.value = ChatStickerHelper.stickerApngList.first { s -> s.id == item.id }
                }
            }

            // A long press shows the sticker's description in a bubble above the cell and briefly
            // enlarges the cell.
            holder.itemView.setOnLongClickListener {
                if (null != bubblePopupWindow && bubblePopupWindow!!.isShowing) {
                    bubblePopupWindow!!.dismiss()
                }
                val popupEmojiBubble = rootEmojiView.findViewById<BubbleTextView>(com.ralrofen.message.R.id.popup_emoji_bubble)
                popupEmojiBubble?.let {
                    it.text = item.description
                }
                // The popup wraps the shared rootEmojiView, which is why any earlier popup is
                // dismissed before the text is replaced.
                bubblePopupWindow = BubblePopupWindow(rootEmojiView, popupEmojiBubble)
                bubblePopupWindow!!.showArrowTo(it, RelativePos(0, 1), 0, 0)
                // setCancelOnLater receives 5000, so the bubble closes by itself without any
                // further touch.
                bubblePopupWindow!!.setCancelOnLater(5000)
                // After 100 ms the cell is scaled to 1.2 and raised with translationZ 20. The
                // handler is tied to this fragment's lifecycle.
                LifecycleHandler(this@MessageStickerFragment).postDelayed({
                    it.scaleX = 1.2f
                    it.scaleY = 1.2f
                    it.translationZ = 20f
                }, 100)
                // Dismissal puts the scale back to 1 in both directions.
                bubblePopupWindow!!.setOnDismissListener {
                    it.scaleX = 1f
                    it.scaleY = 1f
                }
                if (type == MESSAGE_TYPE_STICKER_ANIM.value) {
                    AnalysisHelper.logEvent("CHAT_EMOJI_LONG_CLICK")
                } else {
                    AnalysisHelper.logEvent("CHAT_EMOJI_LONG_CLICK")
                }
                // Returning true consumes the long press, so the click action that posts the
                // sticker does not also fire.
                return@setOnLongClickListener true
            }
        }
    }

    inner class TabItemAdapter :
        BaseQuickAdapter<TabStickerItem, BaseViewHolder>(com.ralrofen.message.R.layout.chat_bottom_emoji_tab_item) {

        /**
         * Index of the highlighted tab; it starts at 0, the animated emoji tab.
         */
        private var selectIndex = 0
        fun setSelectIndex(i: Int) {
            selectIndex = i
            // The whole list is rebound, so the old tab loses its highlight and the new tab gains
            // it.
            notifyDataSetChanged()
        }

        override fun convert(holder: BaseViewHolder, item: TabStickerItem) {
            val iconView: ImageView = holder.getView(com.ralrofen.message.R.id.icon)
            if (item.type == MESSAGE_TYPE_STICKER_ANIM.value) {
                val assetsLoader = AssetStreamLoader(context, item.assetResource)
                iconView.setImageDrawable(APNGDrawable(assetsLoader))
                // The highlight is compared with bindingAdapterPosition, which is the same index
                // that setSelectIndex receives from the click listener.
                iconView.setBackgroundResource(if (selectIndex == holder.bindingAdapterPosition) com.ralrofen.message.R.drawable.shape_tab_emoji_bg else 0)
            } else {
                iconView.setImageResource(item.resource)
                iconView.setBackgroundResource(if (selectIndex == holder.bindingAdapterPosition) com.ralrofen.message.R.drawable.shape_tab_emoji_bg else 0)
                // The wink tab gets 6 dp of padding and the other drawable tabs get 3 dp; the
                // animated tab's padding is left as it is.
                if (item.type == MESSAGE_TYPE_PREMIUM_WINK.value) {
                    val padding = 6.dp.toInt()
                    iconView.setPadding(padding, padding, padding, padding)
                } else {
                    val padding = 3.dp.toInt()
                    iconView.setPadding(padding, padding, padding, padding)
                }
            }
        }
    }

    /**
     * Spacing for the outer pager recycler; it is built lazily on first use in initView.
     */
    private val emojiItemDecoration by lazy {
        GridLayoutDivider.Builder()
            .setDividerThickness(8.dp2Px())
            .setSideDividerThickness(8.dp2Px())
            .drawLREdgesDivider(false)
            .drawTopEdgeDivider(true)
            .drawBottomEdgeDivider(true).build()
    }

    fun setChatBottomView(view: View) {
        chatBottomView = view
    }

    /**
     * Pairs with the registration in initView.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    /**
     * Runs on the main thread. It marks the stored user as a member, saves the user and lets the
     * wink page refresh its state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(event: PaySuccessEvent) {
        UserManager.instance.user?.apply {
            member = 1
        }
        UserManager.instance.saveUser()
        dynamicWinkAdapter.notifyWink()
    }


    /**
     * Holds the views of the bound GIF page so that fragment-level calls such as keyBoardHide and
     * resetGifLayout can change them later.
     */
    inner class TenorGifPageAdapter(val type: Int) : BaseItemProvider<Int>() {
        private var llTensorCap: LinearLayout? = null
        private var tvTensorSearch: TextView? = null
        private var llSearchGifs: LinearLayout? = null
        private var pageChangeCallback: ViewPager2.OnPageChangeCallback? = null
        private var searchTextWatcher: TextWatcher? = null
        /**
         * The category page that currently receives search calls; it follows the selected
         * ViewPager2 page.
         */
        var searchInterface: TenorSearchInterface? = null
        /**
         * One ChatTenorFragment for each Tenor category, rebuilt on every bind, with pageTitles at
         * the same indices.
         */
        val fragments = ArrayList<BaseFragment>()
        private val pageTitles = ArrayList<String>()
        /**
         * Lazy, but the init block below reads it, so the dialog is created together with this
         * provider and needs the fragment's context.
         */
        private val searchDialog by lazy {
            GifSearchDialog(requireContext())
        }

        init {
            // The dialog swaps with the chat bottom view: showing it hides that view and
            // dismissing it restores the view. Cancelling it also collapses the search row.
            searchDialog.setOnDismissListener {
                chatBottomView?.visible()
            }
            searchDialog.setOnCancelListener {
                setSearchGifLayoutState(false)
                searchInterface?.onSearchClose()
            }
            searchDialog.setOnShowListener {
                chatBottomView?.gone()
            }
        }

        override val itemViewType: Int
            get() = type

        override val layoutId: Int
            get() = com.ralrofen.message.R.layout.chat_bottom_tenor_item

        /**
         * Called when the keyboard hides: backs out of the dialog, then collapses the search row
         * unless the current page reports searchModel as true.
         */
        fun keyBoardHide() {
            if (searchDialog.isShowing) {
                searchDialog.onBackPressed()
            }
            if (null == searchInterface || !searchInterface!!.searchModel) {
                setSearchGifLayoutState(false)
                searchInterface?.onSearchClose()
            }
        }

        /**
         * The search row and the category header are never visible together; one always shows when
         * the other hides.
         */
        private fun setSearchGifLayoutState(vis: Boolean) {
            llSearchGifs?.visible(vis)
            llTensorCap?.visible(!vis)
        }

        /**
         * Returns the page to its browsing state: header shown, search label and dialog text
         * cleared, and the current page told that search closed.
         */
        fun resetGifLayout() {
            llSearchGifs?.visible(false)
            llTensorCap?.visible(true)
            tvTensorSearch?.text = ""
            searchInterface?.onSearchClose()
            searchDialog.clearText()
        }

        /**
         * Runs each time the GIF page binds. It stores the two layouts for later toggling,
         * rebuilds the category pager and wires the search controls, replacing earlier listeners
         * where a reference is kept.
         */
        override fun convert(helper: BaseViewHolder, item: Int) {
            searchDialog.setCancelable(false)
            llTensorCap = helper.getView<LinearLayout>(com.ralrofen.message.R.id.ll_tensor_cap)
            llSearchGifs = helper.getView<LinearLayout>(com.ralrofen.message.R.id.llSearchGifs)
            val etTenorSearchGifs = helper.getView<EditText>(com.ralrofen.message.R.id.et_tenor_search_gifs)
            val llTenorPrivacy = helper.getView<NestedScrollView>(com.ralrofen.message.R.id.llTenorPrivacy)
            val ivCancelSearch = helper.getView<TextView>(com.ralrofen.message.R.id.iv_cancel_search)
            val ivTenorSearchClean = helper.getView<ImageView>(com.ralrofen.message.R.id.iv_tenor_search_clean)
            val llTensorCategories = helper.getView<LinearLayout>(com.ralrofen.message.R.id.llTensorCategories)
            val vpTenor = helper.getView<ViewPager2>(com.ralrofen.message.R.id.vp_content)
            val imgTenorEntrance = helper.getView<ImageView>(com.ralrofen.message.R.id.imgTenorEntrance)
            val tensorCategoryRecyclerIndicatorView = helper.getView<TenorCategoriesRecyclerIndicatorView>(com.ralrofen.message.R.id.ivTenorIndicator)
            ivCancelSearch.keepOriginTextSize(14f)
            vpTenor.isUserInputEnabled = true
            vpTenor.requestDisallowInterceptTouchEvent(true)
            // This call resets fragments and searchInterface, so the search calls below go to the
            // first new category page.
            initViewPager(vpTenor, tensorCategoryRecyclerIndicatorView)
            initTenorGifSearchCallBack(tvTensorSearch)
            // The new page receives the current editor text and then a close, which starts it in
            // its non-search state.
            searchInterface?.onSearchChange(etTenorSearchGifs.text.toString())
            searchInterface?.onSearchClose()

            etTenorSearchGifs.isFocusable = true
            etTenorSearchGifs.isFocusableInTouchMode = true
            etTenorSearchGifs.requestFocus()
            // Runs a search when the IME search action fires.
            etTenorSearchGifs.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val keyword = v.text.toString().trim()
                    // The keyword is trimmed first, so "  cat " searches for "cat". A blank entry
                    // consumes the action and does nothing.
                    if (keyword.length <= 0) {
                        return@OnEditorActionListener true
                    }
                    searchInterface?.onSearchChange(keyword)
                    etTenorSearchGifs.hideSoftInput()
                }
                // Returning false lets the editor also run its default handling for the action.
                false
            })
            // 有输入内容时才显示清除按钮
            searchTextWatcher?.let { etTenorSearchGifs.removeTextChangedListener(it) }
            // The watcher is stored so that the next bind can remove it before adding a new one.
            searchTextWatcher = etTenorSearchGifs.doAfterTextChanged {
                ivTenorSearchClean.visible(!it.isNullOrEmpty())
            }
            // The search entry shows the search row and tells the current page that search
            // started.
            imgTenorEntrance.click {
                searchInterface?.onSearchStart()
                setSearchGifLayoutState(true)
            }
            // Cancel clears the text, hides the keyboard and returns to the category header.
            ivCancelSearch.click {
                etTenorSearchGifs.text.clear()
                etTenorSearchGifs.hideSoftInput()
                setSearchGifLayoutState(false)
                searchInterface?.onSearchClose()
            }
            // Clear empties the field but keeps the search row open and reopens the keyboard for
            // new input.
            ivTenorSearchClean.click {
                etTenorSearchGifs.text.clear()
                tvTensorSearch?.text = ""
                searchInterface?.onSearchClean()
                this@MessageStickerFragment.showSoftInput(etTenorSearchGifs)
            }
            tvTensorSearch?.doAfterTextChanged {
                ivTenorSearchClean.visible(!it.isNullOrEmpty())
            }

            // The previous callback is removed, so rebinding leaves only one callback on the
            // pager.
            pageChangeCallback?.let { vpTenor.unregisterOnPageChangeCallback(it) }
            pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    // Every page fragment must implement TenorSearchInterface, or this cast throws
                    // when the page is selected.
                    searchInterface = fragments[position] as TenorSearchInterface
                }
            }
            vpTenor.registerOnPageChangeCallback(pageChangeCallback!!)
            // The search row starts hidden on every bind.
            llSearchGifs?.gone()
            val user = UserManager.instance.user
            // Only users whose agreeTenorPrivacyPolicy equals 1 see the categories; all others see
            // the consent panel with its policy link and agree button.
            if (user != null && user.agreeTenorPrivacyPolicy == 1) {
                llTenorPrivacy.visible(false)
                llTensorCategories.visible(true)
            } else {
                llTenorPrivacy.visible(true)
                llTensorCategories.visible(false)
                tvTenorPrivacyInit(helper)
                tvTenorPrivacyAgreeInit(helper, llTenorPrivacy, llTensorCategories)
            }
        }

        /**
         * Links the dialog to the page: a submitted term opens the search row and forwards the
         * term, a close collapses the row, and a clear empties the label.
         */
        private fun initTenorGifSearchCallBack(tvTensorSearch: TextView?) {
            searchDialog.setSearchInterface {
                setSearchGifLayoutState(true)
                tvTensorSearch?.text = it
                searchInterface?.onSearchChange(it)
            }
            searchDialog.setCloseSearchCallback {
                setSearchGifLayoutState(false)
                searchInterface?.onSearchClose()
            }
            searchDialog.setClearSearchCallback {
                tvTensorSearch?.text = ""
            }
        }

        private fun initViewPager(vpContent: ViewPager2, indicatorView: TenorCategoriesRecyclerIndicatorView) {
            initFragmentsAndTitles()
            indicatorView.setFadingEdgeLength(50)
            indicatorView.isHorizontalFadingEdgeEnabled = true
            // Binds the titles and category fragments to the pager and its indicator, using the
            // child fragment manager and the fragment's lifecycle, with a selected title text size
            // of 15.
            vpContent.bindTitle2Indicator(
                indicatorView, pageTitles, fragments, childFragmentManager, lifecycle,
                com.ralrofen.libs.R.color.text_theme, R.color.color_999999, com.ralrofen.message.R.layout.custom_tenor_catefories_title,
                selectTextSize = 15)
            // The offscreen limit of 1 is set only when category data has loaded.
            if (null != TenorGifManager.getInstance().tenorCategoriesEntity) {
                vpContent.offscreenPageLimit = 1
            }
        }

        // 按tenor类别创建页面，第一个页面作为默认的搜索对象
        private fun initFragmentsAndTitles() {
            // The lists are cleared first, so rebinding never duplicates pages. If no category
            // data exists, both lists stay empty and searchInterface keeps its previous value.
            fragments.clear()
            pageTitles.clear()
            val tenorCategoriesEntity = TenorGifManager.getInstance().tenorCategoriesEntity
            tenorCategoriesEntity?.apply {
                tags?.forEach { tag ->
                    val categories = tag.searchterm
//            字符串首字符小写需要变大写
                    val categoryFindOne = categories.replaceFirstChar {
                        // Only a lowercase first character is changed, using the default locale:
                        // "funny cats" becomes "Funny cats", while "LOL" stays the same.
                        if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
                    }
                    pageTitles.add(categoryFindOne)
                    fragments.add(ChatTenorFragment().apply {
                        // The page argument keeps the raw search term, not the capitalized title.
                        arguments = bundleOf("CHAT_TENSOR_CATEGORIES" to tag.searchterm)
                    })
                }
                if (fragments.isNotEmpty()) {
                    searchInterface = fragments[0] as TenorSearchInterface
                }
            }
        }

        private fun tvTenorPrivacyAgreeInit(
            helper: BaseViewHolder,
            llTenorPrivacy: NestedScrollView,
            llTensorCategories: LinearLayout
        ) {
            val tvTenorPrivacyAgree = helper.getView<View>(com.ralrofen.message.R.id.tvTenorPrivacyAgree)
            // Agreeing sends agreeTenorPrivacyPolicy as "1" in a profile update, composed with
            // RxUtil.ioMain and the fragment's loading wrapper.
            tvTenorPrivacyAgree.click {
                ApiService.api.updateProfile(mutableMapOf<String, String>().apply {
                    this["user[agreeTenorPrivacyPolicy]"] = "1"
                }).compose(RxUtil.ioMain())
                    .compose(this@MessageStickerFragment.withLoading()).subscribe(
                        HttpResultSubscriber(this@MessageStickerFragment, {
                            // On success the stored user is replaced by the returned one, other
                            // screens are notified through UpdateBasicInfoSuccessEvent, and the
                            // panel switches to the categories. A failure only shows the error
                            // message as a toast.
                            UserManager.instance.user = it
                            EventBusHelper.post(UpdateBasicInfoSuccessEvent())
                            llTenorPrivacy.visible(false)
                            llTensorCategories.visible(true)
                        }, {
                            ToastUtils.textToast(it.message)
                        }, {
                        })
                    )
            }
        }

        private fun tvTenorPrivacyInit(helper: BaseViewHolder) {
            val tvTenorPrivacy = helper.getView<View>(com.ralrofen.message.R.id.tvTenorPrivacy) as TextView
            val themeColor = tvTenorPrivacy.color(R.color.text_theme)
            // Builds one text from the lead-in string and the policy title. The title part is
            // drawn in the theme color and opens the policy page in the phone browser when tapped.
            tvTenorPrivacy.buildSpannableString {
                addText(string(com.ralrofen.message.R.string.by_agreeing_tenor_privacy_policy), true)
                addText(string(com.ralrofen.message.R.string.tenor_privacy_policy), true) {
                    config(themeColor, true, false) {
                        val address = "https://tenor.com/en-GB/legal-terms"
                        requireActivity().jumpPhoneBrowser(address, string(R.string.label_privacy_policy))
                    }
                }
            }
        }
    }


}
