/*
 * A full-screen dialog that lets the user create a topic chat room, or edit one when old values
 * are passed in, with a title, a description and a cover picked from a three-column grid. The
 * title watcher, the description wrapper and cover taps all write to the shared title, description
 * and selectTopicCoverEntity fields, and then call updateSubmitCreateTopic to enable or disable
 * the submit button. Submitting cleans up whitespace and calls the create or the update API,
 * chosen by whether oldRoomId is null. On success it reports the entity through createTopicSuccess
 * and an EventBus event, then closes. The back key and the back icon both go through
 * showBackDialog, which closes at once when nothing changed and otherwise asks for confirmation.
 */
package com.ralrofen.common.topicroom

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.ChatRoomTopicCreateEntity
import com.ralrofen.common.data.entity.TopicCoverEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.TopicRoomEditEvent
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.load
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.dialog.LoadingDialog
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper

/**
 * Edit mode depends on two separate checks: a non-null oldRoomId makes submit call the update API,
 * while a non-empty oldTitle only switches the button and header texts. createTopicSuccess
 * receives the created entity, or an entity rebuilt locally after an update.
 */
@SuppressLint("NotifyDataSetChanged")
class ChatRoomCreateTopicDialog(
    context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val oldTitle: String = "",
    private val oldDescription: String = "",
    private val oldCoverId: String? = null,
    private val oldRoomId: String? = null,
    private val oldOwnerId: String? = null,
    private val createTopicSuccess: (ChatRoomTopicCreateEntity) -> Unit
) : Dialog(context, com.ralrofen.libs.R.style.fullscreen_dialog), DialogInterface.OnKeyListener {
    /**
     * Title input, capped at 20 characters and stripped of emoji by the filters set in
     * initLimitText.
     */
    private val etContent by bind<EditText>(R.id.etContent)
    private val tvLimit by bind<TextView>(R.id.tvLimit)
    private val tvTextCount by bind<TextView>(R.id.tvTextCount)
    private val tvTopicNameTip by bind<TextView>(R.id.tvTopicNameTip)

    /**
     * Description input, capped at 100 characters; submitting needs at least 50 non-blank
     * characters.
     */
    private val etDesContent by bind<EditText>(R.id.etDesContent)
    private val tvDesLimit by bind<TextView>(R.id.tvDesLimit)
    private val tvDesTextCount by bind<TextView>(R.id.tvDesTextCount)

    private val ivBack by bind<ImageView>(R.id.ivBack)
    private val tvCreateTopic by bind<TextView>(R.id.tvCreateTopic)
    private val tvCreateTopicTitle by bind<TextView>(R.id.tvCreateTopicTitle)
    private val rvCover by bind<RecyclerView>(R.id.rvCover)
    private val svChatroom by bind<NestedScrollView>(R.id.sv_create_chatroom)

    /**
     * These mirror the latest text of the two inputs and are what submit and the button check
     * read, so they must be updated whenever the EditTexts change.
     */
    private var title = ""
    private var description = ""

    /**
     * 退出提醒
     */
    private val backNoticeDlg: CustomAlertDialog by lazy {
        // Created lazily on the first back press that finds changes. leftAction closes both this
        // prompt and the dialog, discarding the edits; rightAction closes only the prompt so
        // editing continues.
        CustomAlertDialog(
            context,
            "",
            string(R.string.label_discard_your_post),
            string(R.string.label_NO),
            string(R.string.label_YES),
            rightAction = {
                backNoticeDlg.dismiss()
            },
            leftAction = {
                backNoticeDlg.dismiss()
                dismiss()
            }
        )
    }
    /**
     * Starts with the locally bundled backgrounds; updateTypeConfig replaces the list before
     * initCover hands it to the adapter, or afterwards through setList when the fetch is
     * asynchronous.
     */
    private var localTopicBackgroundData: MutableList<TopicCoverEntity> = TopicRoomBackgroundManager.getInstance().getLocalTopicRoomBackground()
    /**
     * The chosen cover, or null when none is selected; a null or empty coverId keeps submit
     * disabled.
     */
    private var selectTopicCoverEntity : TopicCoverEntity? = null

    /**
     * The getter creates the LoadingDialog on first read, so callers never see null here.
     */
    private var loadingDialog:LoadingDialog? = null
        get() {
            if (field == null) {
                field = LoadingDialog(context)
            }
            return field
        }
        set(value) {
            field = value
        }

    /**
     * Assigned in initCover, which runs last in initView; the network callback in updateTypeConfig
     * may arrive earlier or later, hence its isInitialized check.
     */
    private lateinit var topicCoverAdapter: TopicCoverAdapter
    /**
     * The layout must be set before initLimitText and initView, because the views they use come
     * from it. ADJUST_NOTHING keeps the window from being resized or panned when the keyboard
     * opens.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(UIHelper.inflate(context, R.layout.dialog_chat_room_create_topic))
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        initLimitText()
        initView()
    }

    /**
     * Touches outside the two inputs hide the keyboard before normal touch handling runs.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        hideInputWhenTouchOtherView(this, event, listOf(etContent, etDesContent))
        return super.onTouchEvent(event)
    }

    private fun initView() {
        // On the synchronous path this picks the initial cover before updateSubmitCreateTopic runs
        // below, so the button state already accounts for it.
        updateTypeConfig()
        // The text is set before the title watcher is added below, so title and the counter are
        // filled in by hand here.
        if (oldTitle.isNotEmpty()){
            etContent.setText(oldTitle)
            title = oldTitle
            tvTextCount.text = title.length.toString()
            tvCreateTopic.text = string(R.string.update_my_topic_chatroom)
            tvCreateTopicTitle.text = string(R.string.update_topic_title)
        }

        // Set before the description wrapper is attached, so the description field and the counter
        // views are updated directly.
        if (oldDescription.isNotEmpty()){
            etDesContent.setText(oldDescription)
            this.description = oldDescription
            updateDescription(oldDescription)
        }
        updateSubmitCreateTopic()
        ivBack.click {
            showBackDialog()
        }
        tvCreateTopic.click {
            this@ChatRoomCreateTopicDialog.loadingDialog?.show()
            //去掉回车、换行连续两个以上空格
            val remove1 = title.replace(Regex("\\n"), "").replace(Regex("\\s{2,}"), " ").replace(Regex("(?m)^\\s*$(\\n|\\r\\n)"), "")
            val remove2 = description.replace(Regex("\\s{2,}"), " ").replace(Regex("(?m)^\\s*$(\\n|\\r\\n)"), "")
            // No room id means a new topic; a missing cover is sent as an empty id.
            if (oldRoomId == null){
                ApiService.api
                    .createChatRoomTopicsList(remove1,
                        remove2.trim(),
                        this.selectTopicCoverEntity?.coverId ?: "")
                    .compose(RxUtil.ioMain()).subscribe(
                        HttpResultSubscriber(null, { it ->
                            if (it.coverUrl.isEmpty()){
                                // When the server returns no cover URL, the selected cover is
                                // copied in so listeners and the detail screen still have an
                                // image.
                                it.coverUrl = this.selectTopicCoverEntity?.coverUrl ?: ""
                                it.coverId = this.selectTopicCoverEntity?.coverId ?: ""
                            }
                            //1 创建成功
                            EventBusHelper.post(TopicRoomEditEvent(it,true))
                            createTopicSuccess(it)
                            // Clearing the inputs fires the watchers, which empties title and
                            // description and disables the button again.
                            etContent.setText("")
                            etDesContent.setText("")
                            // Opens the new room's detail screen, marked as a first entry just
                            // after creation, before this dialog closes.
                            go("/message/topicDetailActivity", context) {
                                withString("CHAT_ROOM_GROUP_ID", it.roomId)
                                withString("CHAT_ROOM_GROUP_TITLE", it.title)
                                //判断是创建话题后进入话题聊天室
                                withBoolean("ENTER_CHAT_SELF_TOPIC_ROOM_FIRST_CREATE", true)
                            }
                            loadingDialog?.dismiss()
                            dismiss()
                        }, { it ->
                            LogUtils.eTag(this@ChatRoomCreateTopicDialog.javaClass.name, it.message)
                            // Failures keep the dialog open with the user's input and show the
                            // error message.
                            ToastUtils.textToast(it.message)
                        }, {
                            // This third callback is where the loading dialog is closed on this
                            // path.
                            loadingDialog?.dismiss()
                        }
                    ))

            }else{
                // With no new selection, the cover id falls back to oldCoverId, so the existing
                // cover is kept.
                ApiService.api
                    .updateChatRoomTopics(oldRoomId,
                        remove1,
                        remove2.trim(),
                        this.selectTopicCoverEntity?.coverId ?: this.oldCoverId
                        ).compose(RxUtil.ioMain()).subscribe(
                        HttpResultSubscriber(null, {
                            // The entity is only built, the event posted and the dialog closed when
                            // the server reports success; otherwise the form stays open with the edits.
                            if (it.result){
                                // The update response carries no entity, so one is built from the
                                // submitted values for the callback and the event.
                                val chatRoomTopicCreateEntity = ChatRoomTopicCreateEntity()
                                chatRoomTopicCreateEntity.roomId = oldRoomId
                                chatRoomTopicCreateEntity.title = remove1
                                chatRoomTopicCreateEntity.description = remove2.trim()
                                // Calling toString on a nullable chain turns a missing selection
                                // or owner into the text "null", not an empty string.
                                chatRoomTopicCreateEntity.coverId = this.selectTopicCoverEntity?.coverId.toString()
                                chatRoomTopicCreateEntity.coverUrl = this.selectTopicCoverEntity?.coverUrl.toString()
                                chatRoomTopicCreateEntity.userId = oldOwnerId.toString()

                                createTopicSuccess(chatRoomTopicCreateEntity)
                                //4编辑成功
                                EventBusHelper.post(TopicRoomEditEvent(chatRoomTopicCreateEntity,false))
                                etContent.setText("")
                                etDesContent.setText("")
                                dismiss()
                            } else ToastUtils.textToast(R.string.net_error)
                        }, { it ->
                            LogUtils.eTag(this@ChatRoomCreateTopicDialog.javaClass.name, it.message)
                            ToastUtils.textToast(it.message)
                        },{
                            loadingDialog?.dismiss()
                        }
                    ))
            }

        }
        // Only afterTextChanged does work: it stores the text, refreshes the counter and
        // re-evaluates the submit button.
        etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }
            override fun afterTextChanged(s: Editable?) {
                this@ChatRoomCreateTopicDialog.title = s.toString()
                tvTextCount.text = title.length.toString()
                // A blank title hides the name tip; nothing in this watcher shows it again.
                if (s.toString().trim().isEmpty()){
                    tvTopicNameTip.gone()
                }
                updateSubmitCreateTopic()
            }
        })
        // The 50 and 100 counts match the 50-character minimum in updateSubmitCreateTopic and the
        // 100-character input filter. The change callback returns true after updating the
        // description and the button.
        etDesContent.wrapperContent(context, {
            minCount = 50
            maxCount = 100
            alwaysShow = true
            padding = Rect(16.dp.toInt(), 8.dp.toInt(), 16.dp.toInt(), 0)
        }, { text ->
            updateDescription(text.toString())
            updateSubmitCreateTopic()
            true
        })

        // The scroll view takes touches that would otherwise reach the dialog, so it also hides
        // the keyboard and returns the dialog's default touch result.
        svChatroom.setOnTouchListener { v, event ->
            hideInputWhenTouchOtherView(this, event, listOf(etContent, etDesContent))
            super.onTouchEvent(event)
        }

        // Routes key events to onKey so the back key can be intercepted.
        setOnKeyListener(this)

        initCover()
    }

    /**
     * Stores the text and hides both counter views of the layout for the description.
     */
    private fun updateDescription(text:String){
        this.description = text
        tvDesTextCount.gone()
        tvDesLimit.gone()
    }


    /**
     * Uses cached backgrounds when TypeConfig has any; otherwise it fetches profile options,
     * caches them and selects a cover when the response arrives. With oldCoverId "7" and covers 3,
     * 7, 9, only 7 is marked and selected. If no id matches, nothing is selected. With a null or
     * "0" oldCoverId, the first cover is selected.
     */
    private fun updateTypeConfig(){
        if (TypeConfig.getInstance().getTopicBackground().isEmpty()){
            ApiService.api
                .getProfileOption().compose(RxUtil.ioMain()).subscribe(
                    HttpResultSubscriber(null, { it ->
                        TypeConfig.getInstance().updateTypeConfig(it)
                        localTopicBackgroundData = it.topicBackground.toMutableList()
                        //获取数据判断选中
                        localTopicBackgroundData.forEachIndexed { index, topicCoverEntity ->
                            if (oldCoverId != null && oldCoverId != "0"){
                                topicCoverEntity.coverSelect = topicCoverEntity.coverId == oldCoverId
                                if (topicCoverEntity.coverId == oldCoverId){
                                    selectTopicCoverEntity = topicCoverEntity
                                }
                            }else{
                                topicCoverEntity.coverSelect = index == 0
                                selectTopicCoverEntity = localTopicBackgroundData.firstOrNull()
                            }
                        }
                        if (::topicCoverAdapter.isInitialized) {
                            topicCoverAdapter.setList(localTopicBackgroundData)
                        }
                    }
                    ))
        }else{
            localTopicBackgroundData = TypeConfig.getInstance().getTopicBackground().toMutableList()
            localTopicBackgroundData.forEachIndexed { index, topicCoverEntity ->

                if (oldCoverId != null && oldCoverId != "0"){
                    if (topicCoverEntity.coverId == oldCoverId){
                        selectTopicCoverEntity = topicCoverEntity
                    }
                    topicCoverEntity.coverSelect = topicCoverEntity.coverId == oldCoverId
                }else{
                    topicCoverEntity.coverSelect = index == 0
                    selectTopicCoverEntity = localTopicBackgroundData.firstOrNull()
                }
            }
        }

    }

    /**
     * Disabled when the title, description and cover all equal the old values, when the title is
     * blank, when the trimmed description is under 50 characters, or when no cover id is chosen.
     * E.g. a new topic with title "Hi", a 49-character description and a cover stays disabled; at
     * 50 characters it is enabled.
     */
    private fun updateSubmitCreateTopic(){
        //不能两个条件都相等才不可以点击
        if ((title.trim() == oldTitle.trim() &&
                    description.trim() == oldDescription.trim() && selectTopicCoverEntity?.coverId == oldCoverId) ||
            title.trim().isEmpty() ||
            description.trim().length < 50 ||
            selectTopicCoverEntity?.coverId.isNullOrEmpty()){
            tvCreateTopic.isEnabled = false
            tvCreateTopic.setTextColor(color(context, R.color.color_888888))
            tvCreateTopic.background = drawable(context, R.drawable.bg_input_field_frame)
        }else{
            tvCreateTopic.isEnabled = true
            tvCreateTopic.setTextColor(color(context, R.color.text_theme))
            tvCreateTopic.background = drawable(context, R.drawable.bg_black_radius2_frame)
        }
    }

    /**
     * Counter texts are set from title and description, which are still empty at this point, so
     * both start at "0".
     */
    private fun initLimitText() {
        etContent.filters = arrayOf<InputFilter>(LengthInputFilter(20), EmojiInputFilter())
        tvTextCount.text = title.length.toString()
        tvLimit.text = "/20"

        etDesContent.filters = arrayOf<InputFilter>(LengthInputFilter(100), EmojiInputFilter())
        tvDesTextCount.text = description.length.toString()
        tvDesLimit.text = "/100"
    }

    /**
     * Consuming the back key stops the dialog's default cancel, so leaving always goes through
     * showBackDialog; other keys return false and are handled normally.
     */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            showBackDialog()
            true
        }else{
            false
        }

    }

    /**
     * Current text is trimmed and stripped of newlines, while the old values only lose their
     * newlines. Unchanged input with the same cover id closes at once.
     */
    private fun showBackDialog(){
        //去掉换行后与原内容比较
        val remove1 = etContent.text.trim().replace(Regex("\n"), "")
        val remove11 = oldTitle.replace(Regex("\n"), "")
        val remove2 = etDesContent.text.trim().replace(Regex("\n"), "")
        val remove22 = oldDescription.replace(Regex("\n"), "")

        if (remove1 == remove11 &&
            remove2 == remove22 &&
            selectTopicCoverEntity?.coverId == oldCoverId){
            this@ChatRoomCreateTopicDialog.dismiss()
            return
        }

        //当所有数据都是默认的，手指放弃应该直接退出
        if (etContent.text.trim().isEmpty() &&
            etDesContent.text.trim().isEmpty() &&
            topicCoverAdapter.data.get(0).coverSelect){
            this@ChatRoomCreateTopicDialog.dismiss()
            return
        }
        backNoticeDlg.show()
    }



    /**
     * Nested scrolling is off so the grid scrolls with the surrounding NestedScrollView; cells sit
     * in three columns with 8dp gaps.
     */
    private fun initCover() {
        topicCoverAdapter = TopicCoverAdapter()
        rvCover.isNestedScrollingEnabled = false
        rvCover.layoutManager = GridLayoutManager(rvCover.context, 3)
        rvCover.addGridItemDecoration(8.dp2Px(), 8.dp2Px(), false, false, false)
        rvCover.adapter = topicCoverAdapter
    }

    /**
     * Built on the list that localTopicBackgroundData refers to when initCover runs.
     */
    private inner class TopicCoverAdapter : BaseQuickAdapter<TopicCoverEntity, BaseViewHolder>(R.layout.dialog_chat_room_create_topic_cover_item, localTopicBackgroundData) {
        override fun convert(holder: BaseViewHolder, item: TopicCoverEntity) {
            val imgTopicCover = holder.getView<ImageView>(R.id.imgTopicCover)
            // Covers without a URL show their bundled resource. Remote covers load their URL with
            // a random local background as the placeholder.
            if (item.coverUrl.isEmpty() && imgTopicCover.background == null){
                imgTopicCover.load(item.coverResource)
            }else{
                Flog.e("===========")
                imgTopicCover.load(item.coverUrl,placeholder = TopicRoomBackgroundManager.getInstance().getLocalTopicRoomBackground().random().coverResource)
            }
            val imgCoverSelect = holder.getView<ImageView>(R.id.imgCoverSelect)
            if (item.coverSelect){
                imgCoverSelect.setImageDrawable(drawable(context, R.drawable.icon_topic_cover_select))
            }else{
                imgCoverSelect.setImageDrawable(drawable(context, R.drawable.icon_topic_cover_unselect))
            }
            imgTopicCover.click {
                // With no selection yet, the first cover counts as selected, so tapping it does
                // nothing.
                if (selectTopicCoverEntity == null){
                    selectTopicCoverEntity = localTopicBackgroundData.first()
                }

                if (selectTopicCoverEntity?.coverId == item.coverId){
                    return@click
                }
                // Clears every selected flag and remembers the last cleared index, then toggles
                // the tapped cover. E.g. with A selected, tapping C clears A at index 0, selects C
                // and makes C the current cover.
                var selectPosition = -1
                val selected = item.coverSelect
                this.data.forEachIndexed { index, topicCoverEntity ->
                    if (topicCoverEntity.coverSelect){
                        topicCoverEntity.coverSelect = false
                        selectPosition = index
                    }
                }
                item.coverSelect = !selected

                selectTopicCoverEntity = if (item.coverSelect){
                    item
                }else{
                    null
                }
                // Redraws the old selection, re-checks the button, then refreshes the whole grid.
                if (selectPosition >= 0){
                    notifyItemChanged(selectPosition)
                }
                updateSubmitCreateTopic()
                notifyDataSetChanged()
            }
        }
    }
}
