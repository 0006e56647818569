/*
 * Shows a list of winks and a list of the user's topic chat rooms, and passes taps on either to a
 * callback taken from WinkInterfaceManager. initView first reads the callback, the target user and
 * a snapshot of the cached chat rooms, then builds the wink list, the chat room list and the
 * expand toggle. The wink list is filtered by the user's verification and income. Choosing a wink
 * restyles the old and new rows and sends the wink id, while tapping a chat room sends a formatted
 * invite. The inner adapters read selectedItem and chatRoomIsExpand from the fragment when they
 * bind rows.
 */
package com.ralrofen.common.wink

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.WinkEntity
import com.ralrofen.common.data.entity.ChatRoomTopicListEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.manager.ItemsCacheManager
import com.ralrofen.common.manager.MyTopicChatRoomsManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible

class WinkFragment : BaseFragment() {

    private val recycler: RecyclerView by bind(R.id.recycler_wink_dialog)

    private val rvList: RecyclerView by bind(R.id.rvList)

    private val ivMoreChatRoom: ImageView by bind(R.id.iv_more_chatroom)
    private val flCustomChatRoom: View by bind(R.id.flCustomChatRoom)

    private var customWinkAdapter = CustomWinkAdapter()
    private var inviteAdapter = WinkInviteChatroomAdapter()

    private var callback: PremiumNormanWinkInterface? = null

    private var selectedItem = -1
    /**
     * A new list is filled from the cache, so the removals in winkItemFilter change this list and
     * not the cached one.
     */
    private val winkList = mutableListOf<WinkEntity>().apply { addAll(ItemsCacheManager.getInstance().winkItems) }

    private var user: ListUserEntity? = null
    private var adapter = Adapter()
    private var myTopicChatRoomList = mutableListOf<ChatRoomTopicListEntity>()
    private var chatRoomIsExpand = false

    override val layoutResId: Int
        get() = R.layout.fragment_wink

    override fun initView(root: View) {
        callback = WinkInterfaceManager.getInstance().premiumNormanWinkInterface
        // This is null when the argument is missing, and then winkItemFilter removes nothing.
        user = arguments?.getSerializable("PARAM_LIST_USER_ENTITY") as ListUserEntity?
        myTopicChatRoomList.addAll(MyTopicChatRoomsManager.getInstance().myTopicChatRoomList)

        // These steps must run after the reads above, because the filtering and the visibility
        // checks depend on user and myTopicChatRoomList.
        initWinkList()
        initList()
        initMoreChatRoom()

        if (this.boolean(R.bool.need_chat_room_topics)) {
            MyTopicChatRoomsManager.getInstance().getMyTopicChatRoomList(this)
        }

        // Per-device show counter: read, add one, store, then log. The first show logs 1.
        val popWinkTimes =
            SharedPreferenceUtil.get("Popup_Wink_Show", 0) + 1
        SharedPreferenceUtil.put("Popup_Wink_Show", popWinkTimes)
        AnalysisHelper.logEvent("Popup_Wink_Show",
            hashMapOf("Popup_Wink_Show" to popWinkTimes.toString()))
    }

    private fun initWinkList() {
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter
        // 增加item dec
        recycler.addLinearItemDecoration(false,
            24.dp2Px(), false, true)

        adapter.setList(winkItemFilter(winkList))
        // Only the rows that changed are refreshed, so convert can rebind their fonts. Choosing
        // row 2 after row 0 refreshes rows 0 and 2, while tapping row 2 again refreshes only row 2
        // and sends the wink again.
        adapter.setOnItemClickListener { _, _, position ->
            val previous = selectedItem
            selectedItem = position
            if (previous != -1 && previous != position) adapter.notifyItemChanged(previous)
            adapter.notifyItemChanged(position)
            // The position indexes the filtered data, so the id sent matches the row that was
            // shown.
            callback?.onSendWink(adapter.data[selectedItem].id)
        }
    }

    private fun initList() {
        rvList.layoutManager = LinearLayoutManager(rvList.context)
        rvList.adapter = inviteAdapter
        inviteAdapter.setList(MyTopicChatRoomsManager.getInstance().myTopicChatRoomList)
        // The container is hidden when the snapshot taken in initView is empty.
        flCustomChatRoom.visible(myTopicChatRoomList.isNotEmpty())
    }

    private fun initMoreChatRoom() {
        // The arrow is shown only for more than one room, because with a single room
        // getDefItemCount already shows everything.
        ivMoreChatRoom.visible(myTopicChatRoomList.size > 1)
        ivMoreChatRoom.click {
            chatRoomIsExpand = !chatRoomIsExpand
            viewMoreChange()
        }
    }

    /**
     * The full refresh is needed because the item count switches between 1 and the full size.
     */
    private fun viewMoreChange() {
        ivMoreChatRoom.visible(myTopicChatRoomList.size > 1)
        ivMoreChatRoom.setImageResource(if (chatRoomIsExpand) R.drawable.icon_choose_chatroom_arrow_up else R.drawable.icon_choose_chatroom_arrow_down)
        inviteAdapter.setIsShowAll(chatRoomIsExpand)
        inviteAdapter.notifyDataSetChanged()
    }

    private inner class Adapter :
        BaseQuickAdapter<WinkEntity, BaseViewHolder>(R.layout.item_wink_dialog) {
        override fun convert(holder: BaseViewHolder, item: WinkEntity) {
            // Unselected rows use mm_hind_medium and the selected row uses hind_medium, chosen by
            // comparing selectedItem with the row's bindingAdapterPosition.
            val font = ResourcesCompat.getFont(context, com.ralrofen.libs.R.font.mm_hind_medium)
            val fontSelected = ResourcesCompat.getFont(context, com.ralrofen.libs.R.font.hind_medium)
            holder.getView<TextView>(R.id.tv).apply {
                text = item.descr
                typeface = if (selectedItem == holder.bindingAdapterPosition) fontSelected else font
            }
        }
    }

    private inner class WinkInviteChatroomAdapter :
        BaseQuickAdapter<ChatRoomTopicListEntity, BaseViewHolder>(R.layout.item_wink_invite_chatroom) {

        private var isShowAll: Boolean = false
        fun setIsShowAll(isShowAll: Boolean) {
            this.isShowAll = isShowAll
        }


        override fun convert(holder: BaseViewHolder, item: ChatRoomTopicListEntity) {
            holder.getView<TextView>(R.id.tvContent).apply {
                // The text is the invite label followed by the room title, uppercased and in
                // quotes, bold and in the theme color.
                buildSpannableString(this) {
                    addText(string(R.string.label_profile_invite_chatroom), true)
                    addText("\"" + item.title.uppercase() + "\"", true) {
                        config(this@WinkFragment.color(R.color.text_theme), isBold = true)
                    }
                }
                click {
                    sendTopicMsgByHttp(item)
                }
            }

        }

        /**
         * The count comes from the fragment's snapshot, not from the adapter's data. With 3 rooms
         * it shows 1 collapsed and 3 expanded, and with 0 or 1 rooms it shows that size.
         */
        override fun getDefItemCount(): Int {
            return if (myTopicChatRoomList.size > 1) {
                // 多于1就要考虑切换
                if (isShowAll) myTopicChatRoomList.size else 1
            } else {
                myTopicChatRoomList.size
            }
        }
    }

    private fun sendTopicMsgByHttp(item: ChatRoomTopicListEntity) {
        // Nothing is sent when no callback was registered.
        callback?.onSendInviteSuccess(
            String.format(string(R.string.label_invite_join_chat_room), item.title), item.roomId, item.title
        )
    }


    /**
     * Removes items from the given list in place and returns that same list. With a user, verified
     * equal to 1 drops id "1", and verifiedIncome equal to 1 drops "9" and "22". Otherwise "22" is
     * dropped only when income is below 23 and the resource flag is true. Custom-type items are
     * always dropped. For example, an unverified user with income 10 and the flag on loses "22"
     * and the custom items.
     */
    private fun winkItemFilter(winkItemList: MutableList<WinkEntity>): MutableList<WinkEntity> {
        user?.run {
            if (verified == 1) {
                winkItemList.removeAll { it.id == "1" }
            }
            if (verifiedIncome == 1) {
                winkItemList.removeAll { it.id == "9" }
                winkItemList.removeAll { it.id == "22" }
            } else {
                if (this.income < 23 && boolean(R.bool.wink_income_verify_message)) {
                    winkItemList.removeAll { it.id == "22" }
                }
            }
            winkItemList.removeAll { it.isCustomType == 1 }
        }
        return winkItemList
    }

    companion object {
        private const val CHATROOM_MAX_COUNT = 1
    }
}
