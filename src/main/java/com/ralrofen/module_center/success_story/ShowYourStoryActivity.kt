/*
 * Lets the signed-in user write or edit a success story with a subject, content, relationship
 * status, agreement checkbox and up to five photos. initView builds the screen and loads the
 * user's existing story, which fills both the editable fields and an "old" baseline. Every edit
 * calls setRightState, which enables the save buttons only when something differs from the
 * baseline and all required fields are valid. Saving compresses and uploads any photos that are
 * files on the device, then addSuccessStory sends the fields with the attachment ids. When opened
 * from account deletion, the toolbar button becomes a skip straight to the deletion confirmation
 * screen.
 */
package com.ralrofen.module_center.success_story

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.ClipPhotoEvent
import com.ralrofen.common.event.SuccessInfoStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.picker.MediaPicker
import com.ralrofen.common.router.go
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.widget.DownArrowItem
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import com.ralrofen.module_center.morestory.MoreInfoStoryGalleryAdapter
import java.io.File
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Holds each editable value next to its baseline from the server (oldSubject, oldContent,
 * oldRelationshipStatus, oldPhotos), so setRightState can tell whether anything was changed.
 */
class ShowYourStoryActivity : BaseActivity() {
    private val etSubject by bind<EditText>(R.id.et_subject)
    private val etContent by bind<EditText>(R.id.et_content)
    private val tvProtocol by bind<TextView>(R.id.tv_protocol)//协议文本
    private val tvRelationshipStatus by bind<DownArrowItem>(R.id.tv_relationship_status)//关系状态

    private val rvPhotos by bind<RecyclerView>(R.id.photos_recycle)//photos
    /**
     * The last entry is always the "photo_placeHolder" marker for the add tile, and real photo
     * URLs or paths sit before it. Code that counts or slices photos relies on lastIndex pointing
     * at this marker.
     */
    private var photos = mutableListOf("photo_placeHolder")
    private val check by bind<ImageView>(R.id.cbAgreement)//同意协议
    private val btnSubmit by bind<Button>(R.id.btn_submit)
    private var btnDone: TextView? = null

    private var photoAdapter: MoreInfoStoryGalleryAdapter? = null

    /**
     * 0 means no status is chosen, and setRightState keeps saving disabled while it stays 0.
     */
    private var relationshipStatus: Long = 0
    private var oldPhotoNumber = 0
    private var oldPhotos = mutableListOf<String>()
    /**
     * Server attachments in the same order as the leading server URLs in photos; deleteTip removes
     * entries from here by position.
     */
    private var attachments = mutableListOf<AttachmentEntity>()

    private var isFromDeleteAccount = false
    private lateinit var password: String
    private var oldSubject = ""
    private var oldContent = ""
    private var oldRelationshipStatus: Long = 0


    override fun getLayoutId() = R.layout.activity_show_your_story

    override fun initView() {
        EventBusHelper.register(this)
        // The password is only forwarded to the deletion confirmation route; it is an empty string
        // when the extra is absent.
        isFromDeleteAccount = intent.getBooleanExtra("is_from_delete_account", false)
        password = intent.getStringExtra("account_password")?:""
        toolbar.left(CommonR.drawable.icon_back).click {
            finish()
        }
        // On the delete-account path this toolbar button is a skip action; otherwise it is the
        // save action.
        btnDone =
            if (isFromDeleteAccount) toolbar.right(string(CommonR.string.label_show_your_story_skip)) else toolbar.right(
                string(
                    CommonR.string.label_save_up
                )
            )

        // The bottom submit button is shown only on the delete-account path, where the toolbar
        // button no longer saves.
        btnSubmit.visible(isFromDeleteAccount)
        btnSubmit.click {
            uploadPhotoAndUpdate()
        }

        btnDone?.click {
            if (isFromDeleteAccount) {
                go("/setting/deleteAccountConfirmActivity") {
                    withString("disable_account_password", password)
                    withString("delete_account_reason", "I have found someone here")
                }
            } else {
                uploadPhotoAndUpdate()
            }
        }

        initEditText()
        tvRelationshipStatus.apply {
            setTitle(string(CommonR.string.label_relationship_status) + "*")
            setArrowTitle(
                TypeConfig.instance.typeRelationshipStatus.getValueByKey(
                    relationshipStatus
                )
            )
            click {
                showBottomSelectDialog(
                    relationshipStatus,
                    string(CommonR.string.label_relationship_status),
                    TypeConfig.instance.typeRelationshipStatus
                )
                // This runs right after the dialog opens, before any choice is made; the dialog's
                // own callback calls setRightState again once a status is picked.
                setRightState()
            }
        }
        check.apply {
            // The agreement starts checked, so a loaded story can be saved without tapping it
            // again.
            isSelected = true
            click {
                isSelected = !isSelected
                setRightState()
            }
        }

        tvProtocol.text =
            string(CommonR.string.label_show_your_story_agree, string(CommonR.string.app_name))

        // The adapter must exist before getMineSuccessStory returns, or the loaded photos would
        // not be shown. setRightState then sets the first button state, which depends on btnDone
        // having been assigned above.
        initPhotos()
        getMineSuccessStory()
        setRightState()
    }

    private fun initEditText() {
        // Subject is limited to 1–50 characters and content to 200–2000; the change callback
        // re-checks the buttons on each edit.
        etSubject.wrapperContent(this, {
            minCount = 1
            maxCount = 50
            padding = Rect(16.dp.toInt(), 8.dp.toInt(), 16.dp.toInt(), 0)
        }, {
            setRightState()
            true
        })

        etContent.wrapperContent(this, {
            minCount = 200
            maxCount = 2000
            padding = Rect(16.dp.toInt(), 8.dp.toInt(), 16.dp.toInt(), 0)
        }, {
            setRightState()
            true
        })
    }

    /**
     * 关系状态选择
     */
    private fun showBottomSelectDialog(
        defaultData: Long,
        title: String,
        valueList: TypeEntityList
    ) {
        // The confirm callback receives the chosen key, stores it and shows its display text from
        // typeRelationshipStatus.
        BottomSelectedDialog(
            this@ShowYourStoryActivity,
            valueList,
            defaultData,
            false,
            1,
            "",
            title,
            { },
            {
                relationshipStatus = it
                tvRelationshipStatus.setArrowTitle(
                    TypeConfig.instance.typeRelationshipStatus.getValueByKey(
                        relationshipStatus
                    )
                )
                setRightState()
            },
            false
        ).show()
    }

    /**
     * Disables saving when the form matches the loaded baseline exactly or fails validation.
     * Validation needs a non-blank trimmed subject, at least 200 trimmed content characters, a
     * status other than 0 and the agreement checked. For example, 199 characters of content after
     * trimming keeps both buttons disabled.
     */
    private fun setRightState() {

        val subject = etSubject.text.toString().trim()
        val content = etContent.text.toString().trim()
        // List == compares element by element, so oldPhotos (which includes the placeholder)
        // matches photos only when the same entries appear in the same order.
        if ((oldPhotos == photos
                    && subject == oldSubject
                    && content == oldContent
                    && relationshipStatus == oldRelationshipStatus
                    ) || (subject.length <= 0 || content.length < 200
                    || relationshipStatus == 0L || !check.isSelected)
        ) {
            btnDone?.isEnabled = false
            btnDone?.setTextColor(color(btnDone?.context!!, CommonR.color.color_888888))
            btnSubmit.isEnabled = false
        } else {
            btnDone?.isEnabled = true
            btnDone?.setTextColor(color(btnDone?.context!!, CommonR.color.text_theme))
            btnSubmit.isEnabled = true
        }
        // On the delete-account path the skip button stays usable whatever the form says;
        // btnSubmit still follows the checks above.
        if (isFromDeleteAccount) {
            btnDone?.isEnabled = true
            btnDone?.setTextColor(color(btnDone?.context!!, CommonR.color.text_theme))
        }
    }

    /**
     * 初始化图片
     */
    private fun initPhotos() {
        // The adapter receives the same photos list object, and later changes are pushed to it
        // again with setList.
        photoAdapter = MoreInfoStoryGalleryAdapter(MAX_SELECT_PHOTOS, true).apply {
            setList(photos)
            setAddItemClick {
                jumpAddPhoto()
            }
            setItemClick { pos ->
                val index = pos.toInt()
                // subList(0, lastIndex) drops the trailing placeholder, so the browser only gets
                // real photos.
                val morePhotos =
                    photos.subList(0, photos.lastIndex).map {
                        PhotoEntity(image = it)
                    }

                go("/common/photoBrowser") {
                    withString("photos", JsonUtil.toJson(morePhotos))
                    // A negative position is clamped to 0 before it is passed to the browser.
                    withInt("index", if (index < 0) 0 else index)
                    withString("user_entity", JsonUtil.toJson(UserManager.instance.user))
                    withBoolean("is_preview", true)
                    withString("OPEN_FROM", "open_from_more_info_edit")
                }
            }
            setDeleteClick { url, pos ->
                val index = pos.toInt()
                deleteTip(url, index)
            }
        }
        rvPhotos.layoutManager = GridLayoutManager(this, 3)
        rvPhotos.adapter = photoAdapter
        rvPhotos.addGridItemDecoration(
            5.dp2Px(),
            5.dp2Px()
        )
    }

    /**
     * 删除二次确定文本框
     */
    private fun deleteTip(url: String, index: Int) {

        CustomAlertDialog(
            this,
            content = string(R.string.label_delete_photo_tip),
            leftText = string(CommonR.string.label_cancel),
            rightText = string(CommonR.string.label_yes),
            rightAction = {
                photoAdapter?.remove(url)
                photos.remove(url)
                if (!attachments.isNullOrEmpty() && index < attachments.size) {
                    attachments.removeAt(index)
                }
                setRightState()
            },
        ).show()
    }

    /**
     * 跳转到添加图片
     */
    private fun jumpAddPhoto() {
        val max = MAX_SELECT_PHOTOS
        // This is the count of real photos, not an index. With two photos, lastIndex is 2, so
        // needSize is 5 - 2 = 3.
        val photoSize = photos.lastIndex
        val needSize = max - photoSize

        PermissionHelper.requestByPhoto(this) {
            // Request code 10001 is the one onActivityResult checks before reading the selected
            // assets.
            go("/common/gallery", this@ShowYourStoryActivity, 10001) {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                // needSize limits how many items the gallery lets the user pick, so the total
                // stays within MAX_SELECT_PHOTOS.
                withInt("max_selected_size", needSize)
                withIntegerArrayList(
                    "select_type",
                    arrayListOf(1)
                )
                withInt("min_duration", 11)
                withInt("max_duration", 60)
                withBoolean("trimmable", true)

            }
        }

    }

    /**
     * 获取个人故事
     */
    private fun getMineSuccessStory() {
        // Only the first story in the response is used; if the list is empty, the form stays blank
        // and the baselines stay at their defaults.
        ApiService.api.getSuccessStoryList(5, 1, "me")
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(this, {
                    if (it.isNotEmpty()) {
                        val entity = it.first()
                        // Server URLs are inserted at index 0 so the placeholder stays last:
                        // [placeholder] becomes [u1, u2, placeholder].
                        photos.addAll(0, entity.attachments.map { entity ->
                            entity.url
                        })
                        // The baseline is copied after the insert, so it includes the placeholder
                        // and matches photos until the user edits them.
                        oldPhotos.addAll(photos)
                        oldPhotoNumber = photos.size

                        attachments.addAll(entity.attachments)

                        photoAdapter?.setList(photos)

                        tvRelationshipStatus.setArrowTitle(entity.relationship)
                        // The server sends the relationship as display text, so its key is found
                        // by matching value. An unknown text gives 0, which keeps saving disabled.
                        val key = TypeConfig.instance.typeRelationshipStatus.data.find { value ->
                            value.value == entity.relationship
                        }?.key ?: 0L
                        oldRelationshipStatus = key
                        relationshipStatus = key

                        oldSubject = entity.subject
                        oldContent = entity.content
                        etContent.setText(oldContent)
                        etSubject.setText(oldSubject)
                        setRightState()
                    }
                })
            )
    }

    /**
     * 更新故事
     */
    private fun uploadPhotoAndUpdate() {
        // Keeps only entries that are files on the device. Server URLs and the placeholder are
        // dropped, so only new local photos are uploaded.
        val networkPhotos = photos.filter {
            it != "photo_placeHolder"
                    && File(it).isFile
        }

        // With nothing local to upload, the story is sent with only the existing attachment ids.
        if (photos.isNullOrEmpty() || networkPhotos.isEmpty()) {
            // 没有本地图片,不需要上传图片
            addSuccessStory(null)
        } else {
            showLoading()
            // The loading indicator is dismissed on both success and failure of the upload before
            // moving on.
            CompressorPhoto()
                .startByBody(this, networkPhotos) { multipartBody ->
                    ApiService.api.uploadFile(multipartBody.build().parts.toMutableList())
                        .compose(RxUtil.ioMain())
                        .subscribe(
                            HttpResultSubscriber(this@ShowYourStoryActivity, {
                                dismissLoading()
                                addSuccessStory(it)
                            }, {
                                dismissLoading()
                            })
                        )
                }
        }

    }

    /**
     * 更新
     */
    private fun addSuccessStory(photoList: List<PhotoEntity>?) {
        // Existing attachments with a non-empty id come first and uploaded ids are appended after
        // them. For example, existing a, b plus uploaded c are sent as "a,b,c".
        val newAttachIds = attachments.filter { it.id.isNotEmpty() }.map { it.id }
        val attachIds = mutableListOf<String>()
        if (photoList != null && photoList.isNotEmpty()) {
            val uploadIds = photoList.map { it.attachId }
            attachIds.addAll(newAttachIds)
            attachIds.addAll(uploadIds)
        } else {
            attachIds.addAll(newAttachIds)
        }

        ApiService.api.addSuccessStory(
            mapOf(
                "data[subject]" to etSubject.text.toString(),
                "data[content]" to etContent.text.toString(),
                "data[relationship]" to relationshipStatus.toString(),
                "data[anonymous]" to "0",
                "data[attachIds]" to attachIds.joinToString(separator = ",")
            )
        )
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(this, {
                    // Other screens are told a story was added before this one navigates away or
                    // closes.
                    EventBusHelper.post(SuccessInfoStateEvent(null, "add"))

                    // After saving on the delete-account path, the flow goes on to the
                    // confirmation screen with show_rate_us set instead of finishing.
                    if (isFromDeleteAccount) {
                        go("/setting/deleteAccountConfirmActivity") {
                            withString("disable_account_password", password)
                            withString(
                                "delete_account_reason",
                                "I have found someone here"
                            )
                            withBoolean("show_rate_us", true)
                        }
                    } else {
                        finish()
                    }
                }, {
                    ToastUtils.textToast(it.message)
                })
            )
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoCropEvent(event: ClipPhotoEvent) {
        // Each crop event adds one image path through the same insert-and-dedupe path as
        // multi-photo edits.
        event.imageClipData.let {
            changeSelectVideoPhoto(listOf(it.imagePath))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            handelResult(data)
        }
    }


    /**
     * Only results whose first asset has type 1 are handled. A single pick opens the photo editor
     * route and reads nothing back here. Several picks go through MediaPicker, whose callback adds
     * the edited paths.
     */
    private fun handelResult(data: Intent?) {
        val mList = data?.run {
            extras?.getParcelableArrayList<AssetEntity>("selected_assets")
        }
        if (!mList.isNullOrEmpty()) {
            if (mList.first().type == 1) {
                if (mList.size == 1) {
                    ARouter.getInstance().build("/common/editPhoto")
                        .withString("edit_photo_url", mList[0].path)
                        .navigation()
                } else {
                    val newList = mList.map {
                        it.path
                    }
                    goNewEditPhoto(newList)
                }

            }
        }
    }

    private fun goNewEditPhoto(choosePhotos: List<String>) {
        MediaPicker.with(this, this)
            .byEdit()
            .setImagePathList(choosePhotos)
            .onResult {
                changeSelectVideoPhoto(it.map { data ->
                    data.imagePath
                })
            }
            .launch()
    }

    /**
     * 获取裁剪图
     */
    private fun changeSelectVideoPhoto(
        photoPathList: List<String>?,
        isInit: Boolean = false
    ) {
        //新图片插入到占位图之前
        photoPathList?.let {
            // Each new path goes just before the placeholder: [u1, placeholder] plus p becomes
            // [u1, p, placeholder]. A path already in photos is skipped with a toast.
            it.forEach {
                if (!photos.contains(it)) {
                    photos.add(photos.lastIndex, it)
                    setRightState()
                } else {
                    ToastUtils.textToast(CommonR.string.moment_photo_has_exist)
                }
            }
        }
        // The adapter is refreshed once after all inserts, even when every path was a duplicate.
        photoAdapter?.setList(photos)
        setRightState()
    }

    companion object {
        /**
         * Upper limit on photos; jumpAddPhoto subtracts the current photo count from it to limit
         * further picks.
         */
        const val MAX_SELECT_PHOTOS = 5
    }
}
