/*
 * Builds a report screen where the user checks one or more reasons and can add up to four
 * screenshots, a free-text description, flagged chat messages and a block toggle before sending
 * the report. The checked state of each reason is stored on its ReportItemEntity, so checkRight,
 * check, sendReport and leavePageDialog all re-read reasonAdapter.data rather than keeping their
 * own copy. Pictures live in selectedAssetList, where a "photo_placeHolder" entry stands for the
 * add tile; it is filtered out before opening the gallery and before compressing. Sending goes
 * through uploadPhotos, which uploads compressed photos first when there are any and hands the
 * returned attach ids to sendReport. Chat selections arrive through an EventBus
 * ReportHistorySelectEvent, so the activity registers in initView and unregisters in onDestroy.
 */
package com.ralrofen.setting.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.FileUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.ReportItemEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.ReportHistorySelectEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.ItemsCacheManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.setting.R
import com.ralrofen.setting.adapter.GalleryAdapter
import com.ralrofen.setting.dialog.ReportReasonsBottomSheet
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ReportActivity : BaseActivity(){

    companion object{
        const val TAG = "ReportActivity"
    }

    /**
     * When true, both the block switch and its label are hidden.
     */
    private var hideBlock = false
    private var isShowChats = false
    /**
     * Only affects how the reason with id "15" is labelled in ReportReasonAdapter.
     */
    private var isVideo: Boolean = false

    private lateinit var galleryAdapter: GalleryAdapter

    // 举报原因列表
    private lateinit var reasonAdapter: BaseQuickAdapter<ReportItemEntity , BaseViewHolder>

    private val recyclerReason: RecyclerView by bind(R.id.recycler_reason)

    /**
     * Starts from the cached report items and is read again in initReportReasonsList, which then
     * sorts it and gives it to the reason adapter.
     */
    private var reasons: MutableList<ReportItemEntity> = ItemsCacheManager.instance.reportItems

    // 举报照片列表
    private val recyclerPicture: RecyclerView by bind(R.id.recycler_picture)

    private val btnSendReport: Button by bind(R.id.btn_send_report)

    private var rightText: TextView? = null

    // 举报更多文本
    private val etTellMore: EditText by bind(R.id.et_tell_more)

    // Block Abuser View
    private val sbBlock: Switch by bind(R.id.sb_block)
    private val tvBlockLabel: TextView by bind(R.id.tv_block_label)

    private val tvAddPhotoTitle: TextView by bind(R.id.add_photo_title)

    // Flag text chat history
    private val chats: LinearLayout by bind(R.id.chats)

    private val number: TextView by bind(R.id.tv_number)

    // report more
    private val descTitle: TextView  by bind(R.id.tell_more_title)
    private val tvDesRequire: TextView  by bind(R.id.tvDesRequire)

    private val chooseTopic: ConstraintLayout by bind(R.id.choose_topic)

    private val tvTopic: TextView by bind(R.id.topic)

    // 滚动到顶部专用
    private val nsvRoot by bind<NestedScrollView>(R.id.nsv_root)

    /**
     * Thirty spaces give the toolbar centre a tappable area with no visible title; tapping it
     * scrolls the page to the top.
     */
    private val emptyTopTitle = " ".repeat(30)

    private lateinit var userId: String
    private var userInfo: String = " "
    private var timeLineId: String = ""
    private var blogId: String = ""
    private var reportType: String = ""
    private var reportAttachId: String = ""
    private var companionId: String = ""

    /**
     * Holds the chosen photos plus at most one "photo_placeHolder" entry at index 0 that renders
     * as the add tile; the placeholder is present whenever fewer than four photos are chosen.
     */
    private var selectedAssetList = ArrayList<AssetEntity>()

    /**
     * Passed both to GalleryAdapter and to the gallery screen as its selection limit.
     */
    private val maxPhotoCount = 4

    /**
     * Ids of chat messages picked on the history screen; it is replaced by onEvent and sent as
     * messageEvidenceId.
     */
    private var selectItemList: List<String> = ArrayList()

    override fun getLayoutId() = R.layout.activity_report

    override fun initView() {
        EventBusHelper.register(this)
        // Every missing string extra becomes an empty string, so later code never sees null ids.
        reportType = intent.getStringExtra("type_report") ?: ""
        timeLineId = intent.getStringExtra("moment_id") ?: ""
        blogId = intent.getStringExtra("blog_id") ?: ""
        isVideo = intent.getBooleanExtra("is_video", false)
        companionId = intent.getStringExtra("companion_id") ?: ""
        userId = intent.getStringExtra("user_id") ?: ""
        userInfo = intent.getStringExtra("user_info") ?: ""
        hideBlock = intent.getBooleanExtra("hide_block", false)
        reportAttachId = intent.getStringExtra("report_attach_id") ?: ""

        isShowChats = intent.getBooleanExtra("is_show_chats", false)

        // The screenshot counter starts at zero because initReportPictureList begins with the
        // placeholder alone.
        tvAddPhotoTitle.text = string(com.ralrofen.common.R.string.screenshots_0_4, 0)
        number.text = selectItemList.size.toString()

        if (isShowChats) {
            AnalysisHelper.logEvent("User_Profile_Report_View")
        }

        initToolBar()

        initReportReasonsList()

        initReportPictureList()

        chats.visible(isShowChats)
        chats.click {
            // The current chat selection is sent as a comma-joined string so the history screen
            // can show it already checked; the result comes back as a ReportHistorySelectEvent.
            go(
                "/message/messageHistoryReport",
                params = {
                    withString("user_INFO", userInfo)
                    withString("item_select_list", selectItemList.joinToString(separator = ","))
                }
            )
        }

        chooseTopic.click {
            ReportReasonsBottomSheet(
                this@ReportActivity,
                reasons,
                reasonAdapter,
                "Reason",
                onCancel = {},
                onDone = {
                    val result = StringBuilder()
                    val checkedList = reasonAdapter.data.filter { it.checked }
                    checkedList.forEach { reasonItem ->
                        result.append(reasonItem.descr)
                        if (checkedList.indexOf(reasonItem) != checkedList.size - 1) {
                            result.append(", ")
                        }
                    }
                    tvTopic.text = result.toString()
                }
            ).show()

        }

        tvBlockLabel.visible(!hideBlock)
        // Tapping the label flips the switch, which fires the same change listener as tapping the
        // switch itself.
        tvBlockLabel.click {
            sbBlock.isChecked = !sbBlock.isChecked
        }
        sbBlock.visible(!hideBlock)
        // The confirmation dialog appears only when switching on; cancelling it or pressing its
        // left button switches the block off again.
        sbBlock.setOnCheckedChangeListener { it, isChecked ->
            if (isChecked) {
                val title = string(com.ralrofen.common.R.string.block_user_dialog_title)
                val content = string(com.ralrofen.common.R.string.block_user_dialog_content)
                val cancel = string(com.ralrofen.libs.R.string.label_CANCEL)
                val confirm = string(com.ralrofen.common.R.string.label_ok)
                CustomAlertDialog(
                    context = it.context,
                    title = title,
                    content = content,
                    leftText = cancel,
                    rightText = confirm,
                    leftAction = { sbBlock.isChecked = false },
                    cancelAction = { sbBlock.isChecked = false }
                ).show()
            }
        }

        btnSendReport.click {

            // check only verifies that at least one reason is checked; the rule that "other" needs
            // a description is applied later inside uploadPhotos.
            if (!check()){
                return@click
            }
            uploadPhotos()
        }

        etTellMore.wrapperContent(this, {
            maxCount = 5000
            minCount = 0
            alwaysShow = true
            ignoreConstraints = true
        }, { true })
        etTellMore.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
                // Re-evaluated on every edit because whether the report may be sent depends on the
                // description when "other" is checked.
                checkRight()
            }

        })
        etTellMore.setOnTouchListener { view, event ->
            this.onTouch(view, event)
        }
        // Run once after setup so the send button starts disabled while no reason is checked.
        checkRight()
    }

    /**
     * Derives the description label, the required marker and the send button's enabled state from
     * the checked reasons. Sending is enabled only when at least one reason is checked and, if any
     * checked reason reads "other" (case-insensitive), the trimmed description is not empty. For
     * example, only "Other" checked with text "  " disables the button and shows the required
     * marker; adding any visible character enables it.
     */
    private fun checkRight() {
        val data = reasonAdapter.data
        val checkedList = data.filter { it.checked }
        val flagIsOther = checkedList.find { it.descr.equals("other", true) }
        if (flagIsOther != null) {
            descTitle.text = string(com.ralrofen.common.R.string.label_description_must)
            if (etTellMore.text.trim().isEmpty()) {
                tvDesRequire.visible()
            } else {
                tvDesRequire.invisible()
            }
        } else {
            descTitle.text = string(com.ralrofen.common.R.string.label_description)
            tvDesRequire.invisible()
        }

        if (checkedList.isNotEmpty()) {
            if (flagIsOther != null && etTellMore.text.trim().isEmpty()) {
                rightText?.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
                btnSendReport.isEnabled = false
            } else {
                rightText?.setTextColor(color(com.ralrofen.common.R.color.text_theme))
                btnSendReport.isEnabled = true
            }
        } else {
            rightText?.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
            btnSendReport.isEnabled = false
        }
    }

    private fun check(): Boolean {

        val checkedList = reasonAdapter.data.filter { it.checked }

        // Shows a toast and returns false when no reason is checked; otherwise returns true.
        return if (checkedList.isEmpty()) {
            ToastUtils.textToast(com.ralrofen.common.R.string.select_report_type)
            return false
        } else {
           true
        }

    }

    /**
     * Returns true, after showing a toast, only when a checked reason reads "other" and the
     * description is blank; with no "other" checked it returns false without looking at the text.
     */
    private fun isOtherOnlySelectAndMoreTextEmpty() : Boolean {
        if (reasonAdapter.data.none { it.checked && it.descr.equals("other", true) }) return false
        if (etTellMore.text.toString().isBlank()) {
            ToastUtils.textToast(string(com.ralrofen.common.R.string.select_more_text_blank))
            return true
        }
        return false
    }

    /**
     * 移除找不到文件的路径
     *
     * @param paths 要检查的路径列表
     * @return 如果有路径找不到文件，返回 true，否则返回 false
     */
    private fun isPathsNotFound(paths: MutableList<String>): Boolean {
        // A list holding only the placeholder means no photo was chosen, which counts as nothing
        // missing.
        if (paths.contains("photo_placeHolder") && paths.size == 1) return false // 未选择任何图片
        val notFoundPaths = mutableListOf<String>()

        // 检查每个路径是否存在
        paths.forEach { path ->
            if (path != "photo_placeHolder" && !FileUtils.isFileExists(path)) {
                notFoundPaths.add(path)
            }
        }

        // Removes the missing paths from the caller's list in place, so the caller's list changes
        // as well as getting the result.
        paths.removeAll(notFoundPaths)

        return notFoundPaths.isNotEmpty()
    }

    private fun uploadPhotos() {

        // Stops here, before any loading indicator is shown, so the blank-description case leaves
        // the screen untouched.
        if (isOtherOnlySelectAndMoreTextEmpty()) return

        showLoading()

        // A size above one means at least one real photo, since with fewer than four photos the
        // list also holds the placeholder.
        if (selectedAssetList.size > 1) {
            CompressorPhoto().startByBody(
                this@ReportActivity,
                selectedAssetList.filter { it.path != "photo_placeHolder" }.map { it.path }
            ) { builder ->
                ApiService.api.uploadFile(builder.build().parts.toMutableList())
                    .compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(this@ReportActivity,
                        {
                             // Joins the attach ids returned by the upload; for ids "a1" and "a2"
                             // the builder holds "a1,a2," and the trailing comma is removed to
                             // give "a1,a2", while an empty result gives "" which sendReport turns
                             // into null.
                             sendReport(StringBuilder().apply {
                                it.forEach { entity ->
                                    append(entity.attachId)
                                    append(",")
                                }
                            }.run {
                                if (isNotEmpty())
                                    removeSuffix(",").toString()
                                else ""
                            })
                        },
                        { dismissLoading() })
                    )
            }
        } else {
            // No photos, so the report is sent straight away with no attach ids.
            sendReport()
        }


    }

    private fun sendReport(attachIds: String? = null) {
        val checkedList = reasonAdapter.data.filter { it.checked }
        // Read once before the request so the block event after success matches what was sent,
        // even if the switch changes while the request runs.
        val sbBlockSelect = sbBlock.isChecked
        Flog.d(TAG, "sendReport！")
        // 选中的原因ID列表
        val selectedIdList: String = checkedList.joinToString(separator = ",") { it.id }

        // flurry
        postFlurryEvent(attachIds)

        // Empty description, attach ids and blog id are sent as null; block is sent as 1 or 0;
        // chat evidence ids are comma-joined.
        ApiService.api.reportUser(
            userId = userId,
            commentId = selectedIdList,
            content = etTellMore.text.toString().ifEmpty { null },
            attachId = attachIds?.ifEmpty { null },
            block = if (sbBlockSelect) 1 else 0,
            reportType = reportType,
            timelineId = timeLineId,// moment id
            reportedAttachId = reportAttachId,
            blogId = blogId.ifEmpty { null },
            messageEvidenceId = selectItemList.joinToString(separator = ","),
            companionId = companionId
        )
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(this@ReportActivity, {
                    // The dialog's right button finishes the activity, so the screen stays open
                    // until the user confirms.
                    CustomAlertDialog(
                        context = this@ReportActivity,
                        title = string(R.string.report_title),
                        content = string(com.ralrofen.common.R.string.thanks_for_reporting),
                        rightText = string(R.string.label_report_continue),
                        rightBtnColor = com.ralrofen.common.R.color.text_theme,
                        rightAction = { finish() },
                    ).show()
                    // Tells other screens that this user is now blocked, but only when the block
                    // switch was on when the report was sent.
                    if (sbBlockSelect) {
                        EventBusHelper.post(UpdateUserStateEvent(userId, isBlocked = 1))
                    }
                }, { ToastUtils.textToast(it.message) }, {})
            )

    }

    //Flurry埋点
    private fun postFlurryEvent(attachIds: String? = null){
        //1、上传了截图 User_Profile_Screenshot_Update
        if (attachIds.isNullOrEmpty().not()) {
            // Logged only when a non-empty attach id string was passed in, that is when at least
            // one upload id came back.
            AnalysisHelper.logEvent("User_Profile_Screenshot_Update")
        }
        //2、Describe对象更新文本 User_Profile_Report_Describe_Update
        if (etTellMore.text.toString().isNotEmpty()) {
            AnalysisHelper.logEvent("User_Profile_Report_Describe_Update")
        }
        //3、上传了chat记录 User_Profile_Report_Chat_Update
        if (selectItemList.isNotEmpty()) AnalysisHelper.logEvent("User_Profile_Report_Chat_Update")
    }

    /**
     * 初始化举报照片列表
     */
    private fun initReportPictureList() {
        // The placeholder tile opens the gallery picker.
        val itemClick: () -> Unit = {
            jumpAddPhoto()
        }

        // Removing a photo puts the placeholder back at index 0 if it is missing, so removing from
        // a full set of four brings the add tile back.
        val deleteClick: (item: AssetEntity) -> Unit = { it ->
            galleryAdapter.remove(it)

            val pTemp = selectedAssetList.find { it.path == "photo_placeHolder" }
            if (null == pTemp) {
                val ass = AssetEntity("photo_placeHolder")
                selectedAssetList.add(0, ass)
                galleryAdapter.notifyDataSetChanged()
            }

            tvAddPhotoTitle.text = string(com.ralrofen.common.R.string.screenshots_0_4, selectedAssetList.size - 1)
        }

        galleryAdapter = GalleryAdapter(maxPhotoCount).apply {
            // Resets the list so the grid always starts with only the add tile.
            selectedAssetList.clear()

            val ass = AssetEntity("photo_placeHolder")

            selectedAssetList.add(ass)

            setNewInstance(selectedAssetList)
            setItemClick(itemClick)
            setDeleteClick(deleteClick)
        }

        recyclerPicture.layoutManager = GridLayoutManager(this, 3)
        recyclerPicture.addGridItemDecoration(10.dp2Px(), 10.dp2Px(), includeEdge = true, includeTop = true)
        recyclerPicture.adapter = galleryAdapter
    }


    // 初始化举报原因列表
    private fun initReportReasonsList() {
        reasonAdapter = ReportReasonAdapter()
        reasons = ItemsCacheManager.instance.reportItems

        // "other" 排在最后
        reasons.sortBy { it.descr.equals("other", true) }
        reasonAdapter.setList(reasons)

        recyclerReason.layoutManager = LinearLayoutManager(this)
        recyclerReason.adapter = reasonAdapter
    }


    // 初始化顶部ToolBar
    private fun initToolBar() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back, Rect(16, 15, 10, 15)).click {
            leavePageDialog()
        }
        toolbar.center(emptyTopTitle).click {
            nsvRoot.scrollTo(0, 0)
        }

    }

    // -------------------------- 页面离开事件--------------------------

    // 离开页面
    private fun leavePageDialog() {
        // Each check leads to finish, so leaving always closes the screen whatever the user has
        // entered.
        val checkedList = reasonAdapter.data.filter { it.checked }

        if (checkedList.isNotEmpty()) {
            finish()
            return
        }

        // More than one grid item means at least one photo is shown next to the add tile.
        if (galleryAdapter.itemCount > 1) {
            finish()
            return
        }

        if (!TextUtils.isEmpty(etTellMore.text.trim())) {
            finish()
            return
        }

        if (selectItemList.isNotEmpty()) {
            finish()
            return
        }

        if (sbBlock.isChecked) {
            finish()
            return
        }

        finish()
    }

    /**
     * Back presses go through the same leave handling as the toolbar back icon.
     */
    override fun onBackPressed() {
        leavePageDialog()
    }

    // -------------------------- 点击事件--------------------------

    // 跳转到选择照片页面
    private fun jumpAddPhoto() {
        // The gallery opens only after the photo permission helper runs its callback.
        PermissionHelper.requestByPhoto(this) {

            // Request code 10001 is the one onActivityResult checks; the current photos are passed
            // without the placeholder so the gallery can show them as already chosen.
            go(

                "/common/gallery",

                this@ReportActivity,

                10001,

                params = {
                    withBoolean("text_show", false)
                    withBoolean("show_bottom_tip", false)
                    withBoolean("review_show", false)
                    withInt("max_selected_size", maxPhotoCount)
                    withParcelableArrayList("selected_assets", selectedAssetList.filter { it.path != "photo_placeHolder" } as ArrayList<AssetEntity>)
                    withIntegerArrayList(
                        "select_type",
                        arrayListOf(1)
                    )
                }
            )
        }
    }
    // -------------------------- 调用下一级页面回调--------------------------

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Replaces the whole selection with what the gallery returns; an empty or missing result
        // leaves the current photos as they are.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            val assets =
                data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
            if (!assets.isNullOrEmpty()) {
                selectedAssetList.clear()
                selectedAssetList.addAll(assets)
                // The count is taken before the placeholder is added, so it shows real photos
                // only.
                tvAddPhotoTitle.text = string(com.ralrofen.common.R.string.screenshots_0_4, selectedAssetList.size)

                // With fewer than four photos the placeholder goes first; for example, two chosen
                // photos give [placeholder, a, b], while four give no add tile.
                if (selectedAssetList.size < 4) {
                    val ass = AssetEntity("photo_placeHolder")
                    selectedAssetList.add(0, ass)
                }

                galleryAdapter.setList(selectedAssetList)
            }
        }
    }
    // -------------------------- 触摸事件--------------------------
    private fun onTouch(v: View, event: MotionEvent): Boolean {
        if (v.id == etTellMore.id) {
            if (canScroll(etTellMore)) {
                v.parent.requestDisallowInterceptTouchEvent(true)
                if (event.action == MotionEvent.ACTION_UP) v.parent.requestDisallowInterceptTouchEvent(false)
            }
        }
        return false
    }

    private fun canScroll(editText: EditText): Boolean {
        // True when the text has more lines than the field shows at once.
        return editText.lineCount > editText.maxLines
    }

    // 触摸别的地方时隐藏键盘
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Hides the keyboard when a touch lands outside the description field, then dispatches the
        // touch as usual.
        hideInputWhenTouchOtherView(ev, mutableListOf(etTellMore))
        return super.dispatchTouchEvent(ev)
    }

    // -------------------------- 生命周期--------------------------

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ReportHistorySelectEvent) {
        // Replaces the selection completely, so clearing it on the history screen brings the count
        // back to zero.
        selectItemList = event.itemSelectList
        number.text = selectItemList.size.toString()
    }

    inner class ReportReasonAdapter : BaseQuickAdapter<ReportItemEntity , BaseViewHolder>(R.layout.item_report_reason){
        override fun convert(holder: BaseViewHolder, item: ReportItemEntity) {
            val description = holder.getView<TextView>(R.id.tv_label)
            val selectCheck = holder.getView<ImageView>(R.id.cb_check)
            // A trailing period is dropped from the shown label, for example "Spam." shows as
            // "Spam".
            if (item.descr.isNotEmpty() && item.descr.endsWith(".")){
                val desc = item.descr.substring(0, item.descr.length - 1)
                description.text = desc
            } else {
                description.text = item.descr
            }
            // In video reports the reason with id "15" gets " / videos" appended unless its text
            // already contains "videos"; this label is built from the trimmed original text, not
            // the one with the period dropped.
            if (isVideo && item.id == "15" && !item.descr.trim().contains("videos")) {
                description.text = "${item.descr.trim()} / videos"
            }
            selectCheck.isSelected = item.checked
            // The checked state is written back to the item so it survives rebinding and is seen
            // by checkRight, check and sendReport.
            selectCheck.click {
                it.isSelected = !it.isSelected
                item.checked = it.isSelected
                checkRight()
            }
            // Tapping anywhere on the row toggles the same check as tapping the icon.
            holder.itemView.click {
                selectCheck.isSelected = !selectCheck.isSelected
                item.checked = selectCheck.isSelected
                checkRight()
            }
        }
    }

}
