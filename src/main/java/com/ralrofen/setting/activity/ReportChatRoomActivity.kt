/*
 * Hosts a screen for reporting a chat room: the user checks reasons, writes an optional
 * description, picks up to four screenshots and can attach selected chat messages. Checked reasons
 * live on the adapter's items, and checkRight recomputes the required-description marker and send
 * button state whenever a checkbox or the text changes. Sending runs check, then uploadPhotos,
 * which compresses and uploads the screenshots first when any exist and then calls sendReport with
 * the joined attachment ids. Photo picking goes out through jumpAddPhoto and returns in
 * onActivityResult. Event bus events can replace the message selection or close the screen.
 */
package com.ralrofen.setting.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.ralrofen.common.event.CloseReportEvent
import com.ralrofen.common.event.ReportChatRoomMsgEvent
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
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.addGridItemDecoration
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
import ok.WsManager
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ReportChatRoomActivity : BaseActivity() {

	/**
	 * Holds the only record of which reasons are checked, through each item's checked flag;
	 * checkRight, check, sendReport and leavePageDialog all filter its data.
	 */
	private lateinit var reasonAdapter: BaseQuickAdapter<ReportItemEntity, BaseViewHolder>
	private var rightText: TextView? = null
	private val recyclerReason by bind<RecyclerView>(R.id.recycler_reason)
	/**
	 * Seeded from the cache at construction, then reloaded and sorted in initReportReasonsList
	 * before the bottom sheet can use it.
	 */
	private var reasons: MutableList<ReportItemEntity> =
		ItemsCacheManager.getInstance().reportItems
	private val recyclerPicture by bind<RecyclerView>(R.id.recycler_picture)
	private val btnSendReport by bind<Button>(R.id.btn_send_report)
	private val etTellMore by bind<EditText>(R.id.et_tell_more)
	private val tvAddPhotoTitle by bind<TextView>(R.id.add_photo_title)
	private val chats by bind<LinearLayout>(R.id.chats)
	private val number by bind<TextView>(R.id.tv_number)
	private val descTitle by bind<TextView>(R.id.tell_more_title)
	private val tvDesRequire by bind<TextView>(R.id.tvDesRequire)
	private val chooseTopic by bind<ConstraintLayout>(R.id.choose_topic)
	private val tvTopic by bind<TextView>(R.id.topic)
	private val nsvRoot by bind<NestedScrollView>(R.id.nsv_root)
	/**
	 * A string of 30 spaces, used as the toolbar's center title so the click target that scrolls
	 * to the top has some width.
	 */
	private val emptyTopTitle by lazy { "".padEnd(30, ' ') }


	private var reportType = ""
	/**
	 * Mirrors the gallery grid, including a "photo_placeHolder" entry that acts as the add-photo
	 * tile whenever fewer than maxPhotoCount photos are chosen.
	 */
	private val selectedAssetList = arrayListOf<AssetEntity>()
	private val maxPhotoCount = 4
	private lateinit var galleryAdapter: GalleryAdapter
	/**
	 * Ids of the chat messages picked as evidence; sent joined by commas in sendReport and
	 * replaced by ReportChatRoomMsgEvent.
	 */
	private var selectItemList = mutableListOf<String>()


	private var chatRoomId = ""
	private var chatRoomTitle = ""

	override fun getLayoutId() = R.layout.activity_report_chat_room

	/**
	 * Registers for bus events first, reads the extras, and builds the lists before wiring
	 * listeners, since checkRight reads reasonAdapter and must not run before
	 * initReportReasonsList.
	 */
	override fun initView() {
		EventBusHelper.register(this)
		reportType = intent.getStringExtra("type_report").orEmpty()
		chatRoomId = intent.getStringExtra("chatroom_ID").orEmpty()
		// A missing extra becomes an empty list, so the message count starts at 0.
		selectItemList = intent.getStringArrayListExtra("itemSelectList").orEmpty().toMutableList()
		chatRoomTitle = intent.getStringExtra("chatroom_title").orEmpty()
		// The screenshot counter starts at 0 because initReportPictureList begins with just the
		// placeholder.
		tvAddPhotoTitle.text = string(com.ralrofen.common.R.string.screenshots_0_4, 0)
		number.text = string(
			com.ralrofen.common.R.string.report_select_message_number,
			selectItemList.size
		)
		initToolBar()
		initReportReasonsList()
		initReportPictureList()

		chats.click {
			// Each special group id routes to its own history screen; the topic group also passes
			// its title and id, and any other id falls back to the generic history route.
			when (chatRoomId) {
				WsManager.getDefault().anonymousGroupId -> {
					go("/message/chatRoomAnonymousReportHistory") {
						withStringArrayList("ITEM_SELECT_LIST", ArrayList(selectItemList))
					}
				}
				WsManager.getDefault().maleGroupId -> {
					go("/message/chatRoomMaleReportHistory") {
						withStringArrayList("ITEM_SELECT_LIST", ArrayList(selectItemList))
					}
				}
				WsManager.getDefault().femaleGroupId -> {
					go("/message/chatRoomFemaleReportHistory") {
						withStringArrayList("ITEM_SELECT_LIST", ArrayList(selectItemList))
					}
				}
				WsManager.getDefault().topicGroupId -> {
					go("/message/chatRoomTopicReportHistory") {
						withStringArrayList("ITEM_SELECT_LIST", ArrayList(selectItemList))
						withString("chatroom_title", chatRoomTitle)
						withString("GROUP_ID", chatRoomId)
					}
				}
				else -> {
					go("/message/chatRoomReportHistory") {
						withStringArrayList("ITEM_SELECT_LIST", ArrayList(selectItemList))
					}
				}
			}
		}

		// The sheet shares reasonAdapter, so checks made in it land on the same items; on Done the
		// checked descriptions are shown as a comma-separated label.
		chooseTopic.click {
			ReportReasonsBottomSheet(
				context = this,
				lists = reasons,
				reasonsAdapter = reasonAdapter,
				titleStr = "Reason",
				onCancel = {},
				onDone = {
					val labs = StringBuilder()

					val list =  reasonAdapter.data.filter { it.checked }

					list.forEach { l ->
						labs.append(l.descr)

						// Adds a separator after every item but the last, so checking A, B and C
						// gives "A, B, C".
						if (list.indexOf(l) != list.size - 1)
							labs.append(", ")

					}

					tvTopic.text = labs.toString()

				}
			).show()
		}
		// check only guards that some reason is checked; the "other" description rule is enforced
		// later inside uploadPhotos.
		btnSendReport.click {
			if (check()) {
				uploadPhotos()
			}
		}

		etTellMore.wrapperContent(this, {
			maxCount = 5000
			minCount = 0
			alwaysShow = true
			ignoreConstraints = true
		}) { true }

		etTellMore.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(
				s: CharSequence?,
				start: Int,
				count: Int,
				after: Int
			) {
			}

			override fun onTextChanged(
				s: CharSequence?,
				start: Int,
				before: Int,
				count: Int
			) {
			}

			override fun afterTextChanged(s: Editable?) {
				checkRight()
			}

		})
		// Lets a long description scroll inside the outer scroll view; see onTouch.
		etTellMore.setOnTouchListener { v, event ->
			onTouch(v, event)
		}
		checkRight()
	}

	/**
	 * The button is enabled when at least one reason is checked and, if one of them reads "other"
	 * (case-insensitive), the trimmed description is not empty. For example, "Spam" alone enables
	 * it, but "Spam" plus "Other" with blank text keeps it disabled and shows the required marker.
	 */
	private fun checkRight() {
		val otherList =  reasonAdapter.data.filter { it.checked }
		val any = otherList.firstOrNull { it.descr.equals("other",true) }

		if (any != null){
			descTitle.text = "${string(com.ralrofen.common.R.string.label_description)}* "
			if (etTellMore.text.trim().isNullOrEmpty()){
				tvDesRequire.visible()
			}else{
				tvDesRequire.invisible()
			}
		}else{
			descTitle.text = string(com.ralrofen.common.R.string.label_description)
			tvDesRequire.invisible()
		}

		// The early return keeps the disabled state from being overwritten by the enabled branch
		// below.
		if (otherList.isNotEmpty()) {
			if (any != null) {
				if(etTellMore.text.trim().isNullOrEmpty()){
					rightText?.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
					btnSendReport.isEnabled = false
					return
				}
			}
			rightText?.setTextColor(color(com.ralrofen.common.R.color.text_theme))
			btnSendReport.isEnabled = true
		} else {
			rightText?.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
			btnSendReport.isEnabled = false
		}
	}

	/**
	 * Shows a toast and returns false when no reason is checked.
	 */
	private fun check(): Boolean {
		reasonAdapter.data.filter { it.checked }
			.let {
				return if (it.isNotEmpty()) {
					true
				} else {
					ToastUtils.textToast(com.ralrofen.common.R.string.select_report_type)
					return false
				}
			}
	}

	/**
	 * Returns true, after a toast, only when a checked "other" reason exists and the description
	 * is blank; an empty list or no checked "other" returns false.
	 */
	private fun isOtherOnlySelectAndMoreTextEmpty(): Boolean {
		reasonAdapter.data.apply {
			if (isNotEmpty()) {
				find { it.checked && it.descr.equals("other", true) } ?: return false
				etTellMore.text.toString().run {
					return if (isBlank()) {
						ToastUtils.textToast(string(com.ralrofen.common.R.string.select_more_text_blank))
						true
					} else {
						false
					}
				}
			} else {
				return false
			}
		}
	}

	private fun isPathsNotFound(images: MutableList<String>): Boolean {
		if (images.contains("photo_placeHolder") && images.size == 1) {
			return false
		} else {
			val temp = ArrayList<String>()
			images.forEach {
				if (it != "photo_placeHolder" && !FileUtils.isFileExists(it)) {
					temp.add(it)
				}
			}
			images.removeAll(temp)
			return temp.isNotEmpty()
		}
	}

	/**
	 * Bails out before showing loading when the description rule fails, so no spinner is left
	 * behind.
	 */
	private fun uploadPhotos() {
		if (isOtherOnlySelectAndMoreTextEmpty())
			return
		showLoading()
		var attachId = ""
		// The list always holds the placeholder unless four photos are chosen, so a size above 1
		// means at least one real photo; with only the placeholder the report goes out without
		// attachments.
		if (selectedAssetList.size > 1) {
			CompressorPhoto().startByBody(this, selectedAssetList.map { m -> m.path }
				.filter {
					it != "photo_placeHolder"
				}) {
				ApiService.api.uploadFile(
					it.build().parts.toMutableList()
				).compose(RxUtil.ioMain())
					.subscribe(HttpResultSubscriber(this, { result ->
						val sb = StringBuilder()
						result.forEach {
							sb.append(it.attachId).append(",")
						}
						// Upload results with ids 11 and 12 give "11,12"; an empty result gives an
						// empty string, which sendReport turns into null.
						attachId = if (sb.isNotEmpty()) {
							sb.removeSuffix(",").toString()
						} else {
							""
						}
						sendReport(attachId)
					}, {
						dismissLoading()
					}))

			}
		} else {
			sendReport()
		}

	}

	/**
	 * Sends the checked reason ids, description, attachments and evidence message ids; empty text
	 * and empty attachId are sent as null. On success a dialog thanks the user and finishes on its
	 * button, and on failure the error message is toasted.
	 */
	private fun sendReport(attachId: String? = null) {
		val list = reasonAdapter.data.filter { it.checked }
		val text = etTellMore.text.toString()
		Flog.d(TAG, "sendReport！")
		// Reason ids joined by commas, for example "1,13" when those two are checked.
		val x = list.joinToString(",") { it.id }
		postFlurryEvent(attachId)
		ApiService.api.reportUser(
			userId = "",
			commentId = x,
			content = if (text.isEmpty()) null else text,
			attachId = if (attachId.isNullOrEmpty()) null else attachId,
			reportType = reportType, timelineId = "", reportedAttachId = "",
			messageEvidenceId = selectItemList.joinToString(separator = ","),
			charRoomID = chatRoomId
		).compose(RxUtil.ioMain())
			.compose(withLoading())
			.subscribe(
				HttpResultSubscriber<Any>(this@ReportChatRoomActivity, {
					CustomAlertDialog(
						this@ReportChatRoomActivity,
						string(R.string.report_title),
						string(com.ralrofen.common.R.string.thanks_for_reporting),
						leftText = string(R.string.label_report_continue),
						leftBtnColor = com.ralrofen.common.R.color.text_theme,
						leftAction = {
							finish()
						}
					).show()
				}, {
					ToastUtils.textToast(it.message)
				}, {})
			)
	}

	/**
	 * Logs one analytics event for each part the user filled in: screenshots, description and
	 * selected messages.
	 */
	private fun postFlurryEvent(attachId: String? = null) {
		if (!attachId.isNullOrEmpty()) {
			AnalysisHelper.logEvent("User_Profile_Screenshot_Update")
		}
		val contentText = etTellMore.text.toString()
		if (contentText.isNotEmpty()) {
			AnalysisHelper.logEvent("User_Profile_Report_Describe_Update")
		}
		if (selectItemList.isNotEmpty()) {
			AnalysisHelper.logEvent("User_Profile_Report_Chat_Update")
		}
	}

	/**
	 * Resets the list to the placeholder alone; the adapter holds the same list instance, so later
	 * changes to selectedAssetList reach the grid.
	 */
	private fun initReportPictureList() {
		selectedAssetList.clear()
		selectedAssetList.add(AssetEntity("photo_placeHolder"))
		galleryAdapter = GalleryAdapter(maxPhotoCount).also {
			it.setNewInstance(selectedAssetList)
			it.setItemClick { jumpAddPhoto() }
			// Removes the item through the adapter, then restores the add tile if it was missing
			// because the grid had been full.
			it.setDeleteClick { item ->
				it.remove(item)
				// Put the "add photo" placeholder back once a slot is free again
				selectedAssetList.find { f ->
					f.path == "photo_placeHolder"
				} ?: run {
					// Placed at index 0 so the add tile stays first, matching onActivityResult.
					selectedAssetList.add(0, AssetEntity("photo_placeHolder"))
					galleryAdapter.notifyDataSetChanged()
				}
				// Subtracts one for the placeholder; deleting one of four photos gives four items
				// including the re-added tile and shows 3.
				tvAddPhotoTitle.text =
					string(com.ralrofen.common.R.string.screenshots_0_4, selectedAssetList.size - 1)
			}
		}


		recyclerPicture.layoutManager = GridLayoutManager(this, 3)
		recyclerPicture.addGridItemDecoration(
			10.dp2Px(),
			10.dp2Px(),
			includeEdge = true
		)
		recyclerPicture.adapter = galleryAdapter
	}

	/**
	 * Reloads the cached reasons, sorts them numerically by id (ids that are not numbers give null
	 * and sort first), and shows only the whitelisted ids.
	 */
	private fun initReportReasonsList() {
		reasonAdapter = ReportReasonAdapter()
		reasons = ItemsCacheManager.getInstance().reportItems
		if (reasons.size > 1) {
			reasons.sortBy { it.id.toIntOrNull() }
		}
		val isShowId27 =
			boolean_(com.ralrofen.common.R.bool.is_mm_report_chatroom_item)
		// The flag resource decides whether id "27" is added to the shown reasons.
		val showItems = if (isShowId27) {
			setOf("27", "1", "13", "14", "15", "2", "10", "16")
		} else {
			setOf("1", "13", "14", "15", "2", "10", "16")
		}

		// The filtered result keeps the sorted order, not the order of the id set.
		val filter = reasons.filter { it.id in showItems }
		reasonAdapter.setList(filter)

		recyclerReason.layoutManager = LinearLayoutManager(this)
		recyclerReason.adapter = reasonAdapter
	}

	private fun initToolBar() {
		toolbar.left(com.ralrofen.common.R.drawable.icon_back, Rect(16, 15, 10, 15)).click {
			leavePageDialog()
		}
		// Tapping the blank title area scrolls the page back to the top.
		toolbar.center(emptyTopTitle).click {
			nsvRoot.scrollTo(0, 0)
		}
	}


	private fun leavePageDialog() {

		val hasChooseReason = reasonAdapter.data.any { it.checked }

		if (hasChooseReason) {
			finish()
		} else {
			if (galleryAdapter.itemCount > 1 || (!etTellMore.text.trim().isNullOrEmpty() || selectItemList.isNotEmpty())) {
				finish()
			} else {
				finish()
			}
		}


	}

	override fun onBackPressed() {
		leavePageDialog()
	}


	/**
	 * Opens the gallery for result code 10001 after the photo permission is granted, passing the
	 * current photos without the placeholder so they show as preselected.
	 */
	private fun jumpAddPhoto() {
		PermissionHelper.requestByPhoto(this) {
			go("/common/gallery", this, 10001) {
				withBoolean("text_show", false)
				withBoolean("show_bottom_tip", false)
				withBoolean("review_show", false)
				withInt("max_selected_size", maxPhotoCount)
				withParcelableArrayList(
					"selected_assets",
					arrayListOf<AssetEntity>().apply {
						addAll(selectedAssetList)
						removeAll { s -> s.path == "photo_placeHolder" }
					}
				)
				withIntegerArrayList(
					"select_type",
					arrayListOf(1)
				)
			}
		}
	}

	override fun onActivityResult(
		requestCode: Int,
		resultCode: Int,
		data: Intent?
	) {
		super.onActivityResult(requestCode, resultCode, data)
		// An empty or missing selection is ignored, so the current photos stay as they are.
		if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
			val selectedAssets = data?.extras?.getParcelableArrayList<AssetEntity>(
				"selected_assets"
			)
			selectedAssets?.run {
				if (isNotEmpty()) {
					selectedAssetList.clear()
					selectedAssetList.addAll(this)
					tvAddPhotoTitle.text =
						string(com.ralrofen.common.R.string.screenshots_0_4, selectedAssetList.size)
					// The counter is set before the placeholder is added, so picking 2 photos
					// shows 2 while the grid holds 3 tiles.
					if (selectedAssetList.size < 4) {
						selectedAssetList.add(
							0,
							AssetEntity("photo_placeHolder")
						)
					}
					galleryAdapter.setList(selectedAssetList)
				}
			}
		}
	}

	override fun onDestroy() {
		EventBusHelper.unregister(this)
		super.onDestroy()
	}

	/**
	 * True when the text has wrapped beyond the field's maxLines, meaning it has content to
	 * scroll.
	 */
	private fun canScroll(editText: EditText): Boolean {
		return editText.lineCount > editText.maxLines
	}

	/**
	 * Hides the keyboard on touches outside the description field, then dispatches the event as
	 * usual.
	 */
	override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
		hideInputWhenTouchOtherView(
			ev, mutableListOf(
				etTellMore
			)
		)
		return super.dispatchTouchEvent(ev)
	}

	/**
	 * While the field can scroll, the parent is told not to intercept the gesture, and this is
	 * released on ACTION_UP. Returning false leaves the event to the EditText's own handling.
	 */
	private fun onTouch(v: View, event: MotionEvent): Boolean {
		if (v.id == etTellMore.id) {
			if (canScroll(etTellMore)) {
				v.parent.requestDisallowInterceptTouchEvent(true)
				if (event.action == MotionEvent.ACTION_UP) {
					v.parent.requestDisallowInterceptTouchEvent(false)
				}
			}
		}
		return false
	}

	inner class ReportReasonAdapter : BaseQuickAdapter<ReportItemEntity, BaseViewHolder>(
		R.layout.item_report_reason
	) {

		/**
		 * The row and its checkbox both toggle the same checked flag and then call checkRight, so
		 * the send button follows each tap.
		 */
		override fun convert(holder: BaseViewHolder, item: ReportItemEntity) {

			val textView = holder.getView<TextView>(R.id.tv_label)
			val imageView = holder.getView<ImageView>(R.id.cb_check)
			// A single trailing period is dropped from the label only; descr itself is unchanged,
			// so the "other" match still sees the full text.
			if (item.descr.endsWith(".")) {
				textView.text = item.descr.substring(0, item.descr.length - 1)
			} else {
				textView.text = item.descr
			}
			imageView.isSelected = item.checked

			imageView.click {
				it.isSelected = !it.isSelected
				item.checked = it.isSelected
				checkRight()

			}
			holder.itemView.click {
				imageView.isSelected = !imageView.isSelected
				item.checked = imageView.isSelected
				checkRight()

			}
		}

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(event: CloseReportEvent) {
		finish()
	}

	/**
	 * Replaces the message selection sent back from a history screen and updates the count shown.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onEvent(event: ReportChatRoomMsgEvent) {
		selectItemList = event.itemSelectList.toMutableList()
		number.text = string(
			com.ralrofen.common.R.string.report_select_message_number,
			selectItemList.size
		)

	}

	companion object {
		const val TAG = "ReportChatRoomActivity"
	}
}
