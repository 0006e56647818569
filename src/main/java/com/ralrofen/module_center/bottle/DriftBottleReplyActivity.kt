/*
 * Shows one drift-bottle conversation as a chat: the bottle's own text and picture form the first
 * row, the server's replies follow, and the user can send new replies. The bottle arrives as a
 * serialized extra in initView, which then starts three requests. The comment list fills the
 * shared messages list, the profile request sets userAvailable, and the soft-keyboard listener
 * scrolls the chat. The messages list is shared with BottleMessageAdapter, so each change is
 * followed by processShowTime and notifyDataSetChanged. EventBus events about the same bottle or
 * the other user can replace draftBottleEntity or close the screen.
 */
package com.ralrofen.module_center.bottle

import android.graphics.Bitmap
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.SoftKeyBoardListener
import com.ralrofen.common.data.entity.DraftBottleEntity
import com.ralrofen.common.data.entity.DraftBottleReplyEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.DraftBottleEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.net.subscriber.HttpResultSubscriberExt
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.preview.AddPicturePreviewDialog
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.showInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.glideTransform.CustomRoundedCorners
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.module_center.R
import java.util.Date
import kotlin.math.abs
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DriftBottleReplyActivity : BaseActivity() {

    /**
     * Replaced by onEvent on an update event. The row providers read its anonymity flags and icons
     * on every bind, which is why the update is followed by a full rebind.
     */
    private lateinit var draftBottleEntity: DraftBottleEntity

    private val back: ImageView by bind(R.id.back)
    private val avatar: ImageView by bind(R.id.avatar)
    private val name: TextView by bind(R.id.name)
    private val more: ThemeImageView by bind(R.id.more)
    private val recycler: RecyclerView by bind(R.id.recycler)
    private val etInput: EditText by bind(R.id.etInput)
    private val send: TextView by bind(R.id.btnSend)
    private val tvTopTip: TextView by bind(R.id.tvTopTip)
    private val tvBottomTip: TextView by bind(R.id.tvBottomTip)
    private val llInputLayout: LinearLayout by bind(R.id.inputLayout)

    /**
     * The adapter holds this same list instance, so rows are added here directly and the adapter
     * is then notified rather than given a new list.
     */
    private val messages = mutableListOf<DraftBottleReplyEntity>()
    private val bottleMessageAdapter = BottleMessageAdapter().apply { setNewInstance(messages) }
    private lateinit var softKeyBoardListener: SoftKeyBoardListener
    private var userEntity = UserEntity()
    /**
     * Working slot for processShowTime only: it holds the message before the one being checked.
     */
    private var preEntity = DraftBottleReplyEntity()
    /**
     * Stays false until getUserProfile succeeds. It gates the report option in the picture preview
     * and is passed to the settings screen.
     */
    private var userAvailable = false

    override fun getLayoutId() = R.layout.activity_drift_reply

    override fun initView() {
        // A missing or wrong extra throws here, and a null descr on the next statements throws
        // too. The screen cannot open without a bottle.
        draftBottleEntity = intent.getSerializableExtra("key_bottle_draft") as DraftBottleEntity
        // The bottle itself becomes message 0 before any reply loads, so messages is never empty
        // and messages.size - 1 is always a valid position.
        DraftBottleReplyEntity().apply {
            picture = draftBottleEntity.bottlePicture
            descr = draftBottleEntity.descr!!
            ownerId = draftBottleEntity.ownerId
            timestamp = draftBottleEntity.timestamp
            messages.add(0, this)
        }

        back.click { finish() }

        // The header shows the other party. If the current user owns the bottle, the other side is
        // the receiver, so the receiver's anonymity flag picks between the anonymous icon and the
        // real avatar.
        if (draftBottleEntity.isSelfOwner) {
            if (draftBottleEntity.receiverAnonymous == "1") {
                avatar.setImageResource(draftBottleEntity.receiverAnonymousIcon)
            } else {
                avatar.load(draftBottleEntity.bottleIcon?.url, "option_circle")
            }
        } else {
            if (draftBottleEntity.ownerAnonymous == "1") {
                avatar.setImageResource(draftBottleEntity.ownerAnonymousIcon)
            } else {
                avatar.load(draftBottleEntity.bottleIcon?.url, "option_circle")
            }
        }

        // Profile navigation is wired only when the other party is not anonymous. The row avatars
        // forward their clicks to this header avatar, so they inherit the same rule.
        val needCheckInfo = if (draftBottleEntity.isSelfOwner) {
            draftBottleEntity.receiverAnonymous != "1"
        } else {
            draftBottleEntity.ownerAnonymous != "1"
        }
        if (needCheckInfo) {
            avatar.click {
                goProfile(userId = draftBottleEntity.otherId, from = "bottle")
            }
            name.click {
                goProfile(userId = draftBottleEntity.otherId, from = "bottle")
            }
        }

        name.text = draftBottleEntity.otherName

        // Kept disabled and greyed until getUserProfile's onComplete callback enables it, so the
        // settings screen receives a settled userAvailable.
        more.isEnabled = false
        more.setFixedColor(color(com.ralrofen.common.R.color.color_f4f4f4))
        more.click {
            go("/tabAppCenter/draftReplySetting") {
                withSerializable("key_bottle_draft", draftBottleEntity)
                withBoolean("key_user_available", userAvailable)
            }
        }

        send.click {
            postComment()
        }

        etInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The send button is enabled only for input with non-blank text. Clearing the
                // field after a send runs this again and disables the button.
                if (etInput.text.trim().isNotEmpty()) {
                    send.isEnabled = true
                    send.setTextColor(color(com.ralrofen.common.R.color.text_theme))
                } else {
                    send.isEnabled = false
                    send.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = bottleMessageAdapter

        // The three requests are independent. Replies are appended after the bottle row that was
        // already inserted at index 0.
        getCommentList()

        getUserProfile()

        initSoftKeyBordListener()

        EventBusHelper.register(this)
    }

    private fun initSoftKeyBordListener() {
        // Only the first callback acts: it scrolls to the last message. The field keeps the
        // listener referenced for the activity's lifetime.
        softKeyBoardListener = SoftKeyBoardListener(this, {
            scrollToBottom(recycler.layoutManager as LinearLayoutManager, messages.size - 1)
        }, {
        })
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Touches on etInput or send keep the keyboard open. The event is still passed on so every
        // view receives it.
        hideInputWhenTouchOtherView(
            ev,
            mutableListOf(
                etInput,
                send
            )
        )
        return super.dispatchTouchEvent(ev)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DraftBottleEvent) {
        // Events for other bottles are ignored, and so are other types with a matching id. That
        // includes the "type_draft_count" event this screen posts itself after loading.
        if (event.draftBottleEntity.relevanceId == draftBottleEntity.relevanceId) {
            if (event.type == "type_draft_delete") {
                finish()
            } else if (event.type == "type_draft_update") {
                draftBottleEntity = event.draftBottleEntity
                bottleMessageAdapter.notifyDataSetChanged()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Closes the chat when the other user becomes blocked. Other state changes for that user
        // are ignored.
        if (event.userId == draftBottleEntity.otherId && event.isBlocked == 1) {
            finish()
        }
    }

    override fun onDestroy() {
        // Pairs with the register call at the end of initView.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    inner class BottleMessageAdapter : BaseProviderMultiAdapter<DraftBottleReplyEntity>() {
        init {
            addItemProvider(BaseCommentAdapter(1, R.layout.item_drift_reply_self))
            addItemProvider(BaseCommentAdapter(2, R.layout.item_drift_reply_other))
        }

        override fun getItemType(data: List<DraftBottleReplyEntity>, position: Int): Int {
            // Rows sent by the logged-in user use type 1 (self layout), and all others use type 2.
            // With no logged-in user, no ownerId equals the null userId, so every row is type 2.
            return if (data[position].ownerId == UserManager.instance.user?.userId) 1 else 2
        }
    }

    open inner class BaseCommentAdapter(override val itemViewType: Int, @LayoutRes override val layoutId: Int) : BaseItemProvider<DraftBottleReplyEntity>() {
        /**
         * Upper bound in pixels for a picture's longer side; half of it, 300, is the lower
         * threshold used in pairWidthAndHeight.
         */
        private val imageMaxPix = 600

        override fun convert(helper: BaseViewHolder, item: DraftBottleReplyEntity) {
            helper.getView<TextView>(R.id.comment).text = item.descr
            helper.getView<TextView>(R.id.tvSystemMessage).apply {
                // The flag comes from processShowTime. Appending "000" turns the seconds string
                // into milliseconds, so "12" becomes 12000.
                if (item.showTime == 1 && item.timestamp != null) {
                    visible()
                    text = DateUtils.transformMessageTime(Date((item.timestamp + "000").toLong()))
                } else {
                    gone()
                }
            }

            if (item.picture != null) {
                helper.getView<View>(R.id.space).visible()
                helper.getView<ImageView>(R.id.image).apply {
                    visible()
                    // The computed size is applied both to the view's layout params and to the
                    // Glide override below, so the bitmap is decoded at the size it is shown.
                    var (width, height) = pairWidthAndHeight(item.picture!!.width.toInt(), item.picture!!.height.toInt())
                    layoutParams = layoutParams.apply {
                        this.width = width
                        this.height = height
                    }

                    Glide.with(this.context)
                        .load(item.picture!!.url)
                        .transform(getPhotoOption())
                        .apply(
                            RequestOptions().override(width, height)
                                .placeholder(drawable(com.ralrofen.common.R.drawable.image_upload_default))
                        )
                        .into(this)

                    // The report action is offered only for another user's picture while that user
                    // is available. The callback opens userReport and returns false.
                    click {
                        @Suppress("DEPRECATION")
                        AddPicturePreviewDialog(this@DriftBottleReplyActivity,
                            listOf(item.picture!!.url), 0, item.ownerId != UserManager.instance.user?.userId && userAvailable,
                            reportCallBack = {
                                userReport()
                                false
                            }).show()
                    }
                }
            } else {
                helper.getView<View>(R.id.space).gone()
                helper.getView<ImageView>(R.id.image).gone()
            }

            helper.getView<ImageView>(R.id.avatar).apply {
                // Type 1 rows show the current user. Which anonymity flag applies depends on role:
                // the owner flag if the user owns the bottle, otherwise the receiver flag.
                if (itemViewType == 1) {
                    if (draftBottleEntity.isSelfOwner) {
                        if (draftBottleEntity.ownerAnonymous == "1") {
                            setImageResource(draftBottleEntity.ownerAnonymousIcon)
                        } else {
                            load(UserManager.instance.user?.avatar, "option_circle")
                        }
                    } else {
                        if (draftBottleEntity.receiverAnonymous == "1") {
                            setImageResource(draftBottleEntity.receiverAnonymousIcon)
                        } else {
                            load(UserManager.instance.user?.avatar, "option_circle")
                        }
                    }
                } else {
                    // Forwards to the header avatar, which has a click handler only when the other
                    // party is not anonymous.
                    click {
                        avatar.performClick()
                    }
                    if (draftBottleEntity.isSelfOwner) {
                        if (draftBottleEntity.receiverAnonymous == "1") {
                            setImageResource(draftBottleEntity.receiverAnonymousIcon)
                        } else {
                            load(draftBottleEntity.bottleIcon?.url, "option_circle")
                        }
                    } else {
                        if (draftBottleEntity.ownerAnonymous == "1") {
                            setImageResource(draftBottleEntity.ownerAnonymousIcon)
                        } else {
                            load(draftBottleEntity.bottleIcon?.url, "option_circle")
                        }
                    }
                }
            }
        }

        // Sizes between 300 and imageMaxPix keep their longer side, all others use imageMaxPix
        private fun pairWidthAndHeight(oldWidth: Int = 0, oldHeight: Int = 0): Pair<Int, Int> {
            // Starts at 600x600, and that result is returned when either stored size is zero or
            // negative.
            var width = imageMaxPix
            var height = imageMaxPix
            if (oldWidth > 0 && oldHeight > 0) {
                // The longer side drives the result and the shorter side is scaled to keep the
                // ratio. For 400x200, width stays 400 and height = 400*200/400 = 200. For
                // 1200x800, width is 600 and height = 600*800/1200 = 400.
                if (oldWidth >= oldHeight) {
                    if (oldWidth <= imageMaxPix && oldWidth > 300) {
                        if (oldWidth < imageMaxPix / 2) {
                            width = imageMaxPix / 2
                        } else {
                            width = oldWidth
                        }
                    }
                    // Integer division truncates. For 200x100, the width falls outside the kept
                    // range and becomes 600, so height = 600*100/200 = 300, scaling the small
                    // picture up.
                    height = width * oldHeight / oldWidth
                } else {
                    if (oldHeight <= imageMaxPix && oldHeight > 300) {
                        if (oldHeight < imageMaxPix / 2) {
                            height = imageMaxPix / 2
                        } else {
                            height = oldHeight
                        }
                    }
                    // Same scaling for portrait pictures. For 300x900, height stays 600 and width
                    // = 300*600/900 = 200.
                    width = oldWidth * height / oldHeight
                }
            }
            return Pair(width, height)
        }

        private fun getPhotoOption(): MultiTransformation<Bitmap> {
            // Both shapes crop to centre first. The first of the four radius arguments is zero for
            // other users' rows and the second is zero for own rows; the rest are 6 dp.
            val round = 6.dp2Px()
            return MultiTransformation(mutableListOf<Transformation<Bitmap>>().apply {
                add(CenterCrop())
                if (itemViewType == 2) {
                    add(CustomRoundedCorners(0, round, round, round))
                } else {
                    add(CustomRoundedCorners(round, 0, round, round))
                }
            })
        }
    }

    // Timestamps are in seconds; a time label is shown when more than about three minutes passed since the previous message
    private fun processShowTime(list: MutableList<DraftBottleReplyEntity>) {
        list.forEachIndexed { index, entity ->
            if (list.size == 1) {
                entity.showTime = 1
                return@forEachIndexed
            }
            // The first row always shows a time, whatever its timestamp.
            if (index == 0) {
                preEntity = DraftBottleReplyEntity()
                entity.showTime = 1
            } else {
                preEntity = list[index - 1]
                // A missing timestamp counts as 0. If the previous one is missing, the label is
                // shown without comparing.
                val new = entity.timestamp?.toLong() ?: 0L
                val old = preEntity.timestamp?.toLong() ?: 0L
                Flog.e("||||||||||||||||||||NEW", entity.descr)
                if (old == 0L) {
                    entity.showTime = 1
                } else {
                    // Seconds are converted to milliseconds before comparing. Messages 100 s apart
                    // give 100000, so the label is hidden; messages 200 s apart give 200000, so it
                    // is shown.
                    val diff = abs(new - old) * 1000

                    if (diff > 180001L) {
                        entity.showTime = 1
                    } else {
                        entity.showTime = 0
                    }
                }
            }
        }
    }

    private fun getCommentList() {
        // On success the whole list is re-flagged. Then the bottle's unseen count is reset to "0"
        // and broadcast, so other screens can update their badge.
        ApiService.api.getBottleCommentList(id = draftBottleEntity.relevanceId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    onSuccess = {
                        messages.addAll(it)
                        processShowTime(messages)
                        bottleMessageAdapter.notifyDataSetChanged()

                        draftBottleEntity.unSeeCnt = "0"
                        EventBusHelper.post(
                            DraftBottleEvent(
                                draftBottleEntity,
                                "type_draft_count"
                            )
                        )

                        scrollToBottom(recycler.layoutManager as LinearLayoutManager, messages.size - 1)
                    },
                    onError = {
                    },
                    onComplete = {
                    }
                )
            )
    }

    /**
     * The trimmed input is read again inside onNext, before the field is cleared. Clearing first
     * would store empty text as both lastMessage and the new row's descr.
     */
    private fun postComment() {
        ApiService.api.replyBottleComment(
            id = draftBottleEntity.relevanceId,
            content = etInput.text.trim().toString()
        )
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriberExt(owner = this,
                    onNext = {
                        draftBottleEntity.lastMessage = etInput.text.trim().toString()
                        DraftBottleReplyEntity().apply {
                            descr = etInput.text.trim().toString()
                            // Throws if no user is logged in. The id is what getItemType compares
                            // against to render the row as the user's own.
                            ownerId = UserManager.instance.user!!.userId
                            // Stored in seconds as a string, matching the server replies that
                            // processShowTime and convert expect.
                            timestamp = (System.currentTimeMillis() / 1000).toString()
                            // The value delivered by the reply request is kept as this row's
                            // comment id.
                            commentId = it
                            messages.add(this)
                        }

                        etInput.text.clear()
                        processShowTime(messages)
                        bottleMessageAdapter.notifyDataSetChanged()
                        EventBusHelper.post(
                            DraftBottleEvent(
                                draftBottleEntity,
                                "type_draft_update_pin_top"
                            )
                        )

                        scrollToBottom(recycler.layoutManager as LinearLayoutManager, messages.size - 1)

                        LifecycleHandler(this).postDelayed({
                            // Delayed so focus and the keyboard return after the list update and
                            // the scroll posted just before.
                            etInput.requestFocus()
                            etInput.showInputMethod()
                        }, 200)
                    },
                    onError = {
                        ToastUtils.textToast(it.message)
                    }
                )
            )
    }

    /**
     * Only a successful profile load marks the user available. Other errors leave userAvailable
     * false and the input visible.
     */
    private fun getUserProfile() {
        ApiService.api.getProfileInfo(profId = draftBottleEntity.otherId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    onSuccess = {
                        userEntity = it
                        userAvailable = true
                    },
                    onError = {
                        if (it.code == ErrorCode.ERROR_YOU_BLOCKED.code ||
                            it.code == ErrorCode.ERROR_BLOCKED_YOU.code ||
                            it.code == ErrorCode.ERROR_UNAVAILABLE_USER.code ||
                            it.code == ErrorCode.ERROR_USER_IS_UNAVAILABLE.code) {
                            // For the four block or unavailable codes, the server message goes in
                            // the top tip, a fixed tip goes at the bottom, and the input row is
                            // hidden, so no reply can be sent.
                            userAvailable = false
                            tvTopTip.text = it.message
                            tvTopTip.visible(true)

                            tvBottomTip.text = string(R.string.bottle_user_unavailable_tips, "PositiveSingles")
                            tvBottomTip.visible(true)

                            llInputLayout.gone()
                        }
                    },
                    onComplete = {
                        more.isEnabled = true
                        more.setFixedColor(color(com.ralrofen.common.R.color.text_theme))
                    }
                ))
    }

    /**
     * Jumps to the top first, then after 200 ms scrolls so the target row sits 500 px below the
     * top. The delay lets layout and the keyboard settle.
     */
    private fun scrollToBottom(layoutManager: LinearLayoutManager, position: Int) {
        layoutManager.scrollToPositionWithOffset(0, 0)

        LifecycleHandler(this).postDelayed({
            layoutManager.scrollToPositionWithOffset(position, 500)
        }, 200)
    }

    private fun userReport() {
        // The single report entry opens the report screen for the other user. The block option is
        // hidden when that user is anonymous.
        MoreDialog.Builder(this).apply {
            addReportItem {
                go("/setting/report_feedback", this@DriftBottleReplyActivity) {
                    withString("user_id", draftBottleEntity.otherId)
                    withString("type_report", "3")
                    withBoolean("hide_block", draftBottleEntity.otherAnonymous)
                }
            }.cancelButton()
        }.build().show()
    }
}
