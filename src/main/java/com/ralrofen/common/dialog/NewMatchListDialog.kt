/*
 * Shows a full-screen dialog of newly matched users as a horizontal pager, and sends a typed
 * message to whichever user is fully visible. Swiping updates the dot indicator and the adapter's
 * selection. A successful send removes that user from the list and updates the header count. When
 * the list empties, the input is replaced with a cleared state. The dialog registers with
 * EventBusHelper in initView and unregisters in dismiss, so blocked or unmatched users reported by
 * UpdateUserStateEvent are removed while it is open.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.constraintlayout.widget.Group
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.IcebreakerEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.isAvailable
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.IcebreakerDataManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.router.provider.MessageProvider
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.SimpleCircleIndicator
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.getDp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.WindowInsetsEdge
import com.ralrofen.libs.insets.fixInsetsByMargin
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NewMatchListDialog(context: Context, private val dataList: MutableList<ListUserEntity>) : Dialog(context, R.style.MoreDialog) {
    private val ivClose by bind<View>(R.id.ivClose)
    private val tvTop by bind<TextView>(R.id.tvTop)
    private val userList by bind<RecyclerView>(R.id.user_list)//match item
    private val etInput by bind<EditText>(R.id.et_input)
    private val tvSend by bind<TextView>(R.id.tv_send)
    private val gViews by bind<Group>(R.id.gViews)
    private val llClear by bind<LinearLayout>(R.id.llClear)
    private val btSparkNow by bind<Button>(R.id.btSparkNow)
    private val iceBreakRcv by bind<RecyclerView>(R.id.ice_break_rcv)//ice breaker
    private val circleIndicator by bind<SimpleCircleIndicator>(R.id.indicator)//dot
    private val topSpace by bind<Space>(R.id.top_guideline)
    private val llNotice by bind<LinearLayout>(R.id.ll_notice)

    /**
     * Assigned in initView before EventBusHelper.register, so onUpdateUserStateEvent never sees it
     * uninitialized.
     */
    private lateinit var userAdapter: UserItemAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The content view must be set before the following steps touch any bound view.
        setContentView(UIHelper.inflate(context, R.layout.dialog_new_match_list))
        fullWindowsInset()
        initPaddingBySendView()
        initView()
    }

    private fun initPaddingBySendView() {
        // tvSend has zero width until laid out, so the padding is applied in a posted task. The
        // right padding equals the send view's measured width, keeping typed text clear of that
        // area.
        etInput.post {
            etInput.setPadding(12.dp2Px(), 28.dp2Px(), tvSend.width, 28.dp2Px())
        }
    }

    private fun fullWindowsInset() {
        // Draws edge to edge with transparent bars and light status-bar icons. The two
        // fixInsetsByMargin calls then offset the top spacer and the input by the header and
        // content insets.
        window?.let {
            WindowCompat.setDecorFitsSystemWindows(it, false)
            val windowInsetsController = WindowCompat.getInsetsController(it, it.decorView)
            windowInsetsController?.isAppearanceLightStatusBars = false
            it.navigationBarColor = Color.TRANSPARENT
            it.statusBarColor = Color.TRANSPARENT
        }
        topSpace.fixInsetsByMargin(WindowInsetsEdge.HEADER)
        etInput.fixInsetsByMargin(WindowInsetsEdge.CONTENT)
    }

    private fun initView() {
        val manager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        userAdapter = UserItemAdapter(::dismiss)
        userList.layoutManager = manager
        // PagerSnapHelper settles on one user per page, which the scroll listener and the send
        // button depend on to pick a single target.
        PagerSnapHelper().attachToRecyclerView(userList)
        userList.adapter = userAdapter
        userAdapter.setList(dataList)
        // With one user there is nothing to page through, so the dots are hidden.
        if (dataList.size == 1) gone(circleIndicator)
        circleIndicator.setPageNum(dataList.size)
        // Starts at 0 to match the first page shown. The listener only acts when the settled page
        // differs from it.
        var lastPosition = 0
        userList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // findFirstCompletelyVisibleItemPosition can be -1 when no page is fully visible,
                // and that value would also be stored and passed on here.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && manager.findFirstCompletelyVisibleItemPosition() != lastPosition) {
                    lastPosition = manager.findFirstCompletelyVisibleItemPosition()
                    userAdapter.setSelectIndex(lastPosition)
                    circleIndicator.onChange(lastPosition)
                }
            }
        })
        // The header count comes from the badge value, falling back to the list size when that is
        // absent or 0. For example, badge 0 with 3 users gives num 3, and 3 < 10 selects the
        // uncounted string. A badge of 12 shows the counted string with 12.
        var num = BadgeManager.instance.badgeLiveData.value?.newMatched ?: 0
        if (num == 0) num = dataList.size
        tvTop.text = if (num >= 10) context.getString(R.string.you_have_x_new_matches, num)
        else context.getString(R.string.you_have_new_matches)
        etInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // The send label uses the theme color only when the trimmed text is non-empty.
                // Whitespace-only input keeps the muted color.
                tvSend.setTextColor(color(context, if ((s?.trim()?.length ?: 0) > 0) R.color.text_theme else R.color.text_sub_theme))
            }
        })
        ivClose.click { dismiss() }
        tvSend.click {
            val text = etInput.text.toString().trim()
            if (text.isEmpty()) return@click
            // Only an explicit false opens the upgrade screen. A null user or a null isGold falls
            // through to sending.
            if (UserManager.instance.user?.isGold == false) {
                goUpgrade(from = "Spark_Match_Send")
                return@click
            }
            // Send message
            val checkedPosition: Int = manager.findFirstCompletelyVisibleItemPosition()
            if (checkedPosition !in userAdapter.data.indices) return@click
            // A missing message service is treated as a failed send.
            val sendMessage = MessageProvider.instance.service?.sendMessage(
                text,
                userAdapter.data[checkedPosition].userId,
                userAdapter.data[checkedPosition].roomId
            ) ?: false
            if (sendMessage) {
                etInput.text.clear()
                // The backing list is changed first, then notifyItemRemoved is called with the
                // same index, so the pager animates out the right page.
                userAdapter.data.removeAt(checkedPosition)
                // num only counts down from its start value. With a badge of 12 and 3 users, one
                // send shows 11.
                num--
                tvTop.text = context.getString(R.string.you_have_x_new_match, num)
                userAdapter.notifyItemRemoved(checkedPosition)

                ToastUtils.textToast(string(R.string.message_sent), context, ToastUtils.TOAST_LEVEL_SUCCESS)
                // After the last user is sent a message, the keyboard is hidden and the input
                // views are replaced with the cleared layout. Its button cancels the dialog, which
                // goes through dismiss and unregisters the event subscriber.
                if (userAdapter.data.isEmpty()) {
                    hiddenInputMethod(context, etInput)
                    gone(gViews)
                    llClear.visible()
                    btSparkNow.click { cancel() }
                    gone(llNotice)
                }
            } else {
                ToastUtils.textToast(string(R.string.message_not_deliverd), context, ToastUtils.TOAST_LEVEL_FAIL)
            }
        }
        EventBusHelper.register(this)
    }

    /**
     * Fills the ice-breaker strip with random contents. Tapping one copies its text into the input
     * with the cursor at the end and highlights it. Snapping to one also highlights it.
     */
    private fun initIceBreak() {
        val iceBreakerAdapter = IceItemAdapter()
        iceBreakerAdapter.setOnItemClickListener { _, _, position ->
            val value = iceBreakerAdapter.getItem(position).value
            etInput.setText(value)
            etInput.setSelection(value.length)
            iceBreakerAdapter.setSelectIndex(position)
        }
        iceBreakRcv.post {
            val iceBreakRcvWidth = iceBreakRcv.width
            // Each item gets about three quarters of the strip width using integer steps. For
            // example, 720 px gives 720/36 = 20, then 20*27 = 540.
            iceBreakerAdapter.setItemWidth(iceBreakRcvWidth.div(36)?.times(27) ?: return@post)
        }
        iceBreakRcv.addLinearItemDecoration(
            true,
            context.dimen(R.dimen.size_16dp),
            includeEnd = true
        )
        val iceRandomList = IcebreakerDataManager.instance.getRandomIcebreakerContents()
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        iceBreakRcv.layoutManager = layoutManager
        val snapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(iceBreakRcv)
        (iceBreakRcv.itemAnimator as SimpleItemAnimator?)?.supportsChangeAnimations = false
        iceBreakRcv.adapter = iceBreakerAdapter
        iceBreakerAdapter.setList(iceRandomList)
        // Highlight the snapped ice breaker once scrolling settles
        iceBreakRcv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    iceBreakerAdapter.setSelectIndex(layoutManager.findFirstCompletelyVisibleItemPosition())
                }
            }
        })
    }

    override fun show() {
        super.show()
        // Clears the "matched" badges once the dialog is on screen.
        BadgeManager.instance.deleteNewBadges(type = "matched")
        Flog.e("lifeCycle dialog", "show==${javaClass.name}")
    }

    /**
     * disAction is the dialog's dismiss, called from convert when isAvailable rejects the adapter
     * context.
     */
    private class UserItemAdapter(private val disAction: () -> Unit) :
        BaseQuickAdapter<ListUserEntity, BaseViewHolder>(R.layout.item_new_match_list_dialog) {
        private var selectIndex: Int = 0
        override fun convert(helper: BaseViewHolder, item: ListUserEntity) {
            if (isAvailable(context)) {
                val doImageView = helper.getView<ImageView>(R.id.ivHeader)
                doImageView.load(url = item.avatar)
            } else {
                disAction.invoke()
            }
            val tvInfo = helper.getView<TextView>(R.id.tvUserInfo)
            // Shows the upper-cased name and the age, for example "ANNA, 24".
            tvInfo.text = "${item.username.uppercase()}, ${item.age}"
            helper.itemView.click {
                goProfile(item.userId, from = "Matches")
            }
            helper.itemView.alpha = 1f
            // A user font scale above 1 gets a larger bottom padding (260dp instead of 220dp) on
            // the info text.
            if (UserManager.instance.userSetFontScale > 1f) {
                tvInfo.setPadding(getDp(17).toInt(), getDp(20).toInt(), getDp(17).toInt(), getDp(260).toInt())
            } else {
                tvInfo.setPadding(getDp(17).toInt(), getDp(20).toInt(), getDp(17).toInt(), getDp(220).toInt())
            }
        }

        fun setSelectIndex(position: Int) {
            selectIndex = position
            // Rebinds every row, not just the old and new positions.
            notifyDataSetChanged()
        }
    }

    private inner class IceItemAdapter : BaseQuickAdapter<IcebreakerEntity, BaseViewHolder>(R.layout.item_new_match_list_ice_break) {
        private var itemWidth: Int = 0
        private var selectIndex: Int = 0

        override fun convert(holder: BaseViewHolder, item: IcebreakerEntity) {
            // itemWidth stays 0 until the posted measurement in initIceBreak, and until then the
            // layout's own width is kept.
            if (itemWidth > 0) holder.itemView.layoutParams.width = itemWidth
            holder.getView<TextView>(R.id.text).run {
                text = item.value
                setTextColor(color(
                    this@IceItemAdapter.context,
                    if (selectIndex == holder.bindingAdapterPosition) R.color.white else R.color.white40
                ))
            }
        }

        fun setSelectIndex(position: Int) {
            // Only the previous and new positions are rebound. When both are the same, that one
            // row is refreshed twice.
            val lastIndex = selectIndex
            selectIndex = position
            notifyItemChanged(lastIndex)
            notifyItemChanged(selectIndex)
        }

        fun setItemWidth(width: Int) {
            itemWidth = width
            // Every row is rebound so each picks up the new width.
            notifyDataSetChanged()
        }
    }

    override fun dismiss() {
        // Unregistering before super.dismiss stops further events from reaching a closed dialog.
        // dismiss can also be reached through cancel and disAction.
        EventBusHelper.unregister(this)
        super.dismiss()
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Matching entries are copied into a separate list first, so removing from the adapter
        // does not disturb this iteration. Each one's index is looked up again after earlier
        // removals.
        val findUsers = userAdapter.data.filter { it.userId == event.userId }
        if (findUsers.isEmpty()) return
        findUsers.forEach {
            val indexOf = userAdapter.data.indexOf(it)
            // Only a blocked or unmatched state removes the user. If the list ends up empty, the
            // dialog closes.
            if (indexOf > -1 && (event.isBlocked == 1 || event.removeMatch == 1)) {
                userAdapter.removeAt(indexOf)
                if (userAdapter.data.isEmpty()) dismiss()
            }
        }
    }
}
