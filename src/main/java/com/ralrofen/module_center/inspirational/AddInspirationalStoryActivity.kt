/*
 * Lets the user write a story with a title, a condition text, optional advice, a chosen
 * disability, an anonymous flag and up to five photos, then posts it. Text watchers and the
 * disability dialog fill completeFieldList and disabilityValue, and checkButtonEnable uses them to
 * enable submit. Submitting first compresses and uploads local photos, then sends the form map
 * with the returned attach ids through addStdStory. On success it posts a TreatmentStoryEvent and
 * finishes. Photo picks come back as SelectedMutablePhotoEvent through EventBus into the photos
 * list, which the adapter also displays with a trailing placeholder entry.
 */
package com.ralrofen.module_center.inspirational

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.internal.LinkedTreeMap
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.StdTreatmentSortManager
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.BottomSingleChooseDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.event.TreatmentStoryEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.widget.DownArrowItem
import com.ralrofen.common.widget.SolveEditTextScrollClash
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R

import java.io.File

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AddInspirationalStoryActivity : BaseActivity() {
    private val livingWith by bind<DownArrowItem>(R.id.livingWIth)
    private val etTitle by bind<EditText>(R.id.etTitleStory)
    private val etMyCondition by bind<EditText>(R.id.etMyCondition)
    private val etAdvice by bind<EditText>(R.id.etAdvice)
    private val btSubmit by bind<Button>(R.id.btSubmit)
    private val tvAnonymously by bind<TextView>(R.id.tvAnonymously)
    private val svRoot by bind<ScrollView>(R.id.sv_root)
    /**
     * Holds the ids of EditTexts whose trimmed text has reached its minimum. Only etMyCondition is
     * registered, so a size of 1 means the condition text is long enough.
     */
    private val completeFieldList = linkedSetOf<Int>()
    /**
     * -1 means nothing is chosen yet. It indexes the dialog's records, which skip the first entry
     * of the sort list.
     */
    private var selectedLivingIndex = -1
    private val rvPhotos by bind<RecyclerView>(R.id.rv_photos)
    /**
     * The placeholder string is always kept as the last entry; real paths are inserted before it,
     * so real photos number size - 1.
     */
    private val photos = mutableListOf<String>().apply {
        add("photo_placeHolder")
    } //本身的图片路径
    private val attachments = mutableListOf<AttachmentEntity>()
    private var photoAdapter: StdStoryAttachAdapter? = null
    /**
     * Requires a logged-in user when the activity is constructed; the !! throws otherwise.
     */
    private val userInfo: UserEntity = UserManager.getInstance().user!!
    /**
     * Stays empty until a disability is chosen, and while empty it keeps submit disabled.
     */
    private var disabilityValue = ""

    override fun getLayoutId() = R.layout.activity_add_inspirational_story

    override fun initView() {
        toolbar.left(CommonR.drawable.icon_back).click {
            showBackDialog()
        }
        // Tapping the toolbar title scrolls the form back to the top.
        toolbar.center(string(R.string.label_inspirational_stories),CommonR.color.text_theme).click {
            svRoot.scrollTo(0,0)
        }
        initEditText()
        btSubmit.click {
            uploadPhotoAndUpdate()
        }
        tvAnonymously.click {
            tvAnonymously.isSelected = !tvAnonymously.isSelected
        }
        livingWith.click{
            showLivingDialog()
        }
        initPhotos()
        // Must run so that onEvent receives the photo picker's results.
        registerEventBus()
    }

    /**
     * Sends hardware back through the same discard check as the toolbar arrow.
     */
    override fun onBackPressed() {
        showBackDialog()
    }

    private fun initEditText() {
        etMyCondition.wrapperContent(this, {
            minCount = 200
            maxCount = 2000
        })
        // The 200 threshold matches minCount above: 199 trimmed characters remove the field's id,
        // and 200 add it.
        addEditListener(etMyCondition, 200)
        etMyCondition.keepOriginTextSize(14F)
        etAdvice.keepOriginTextSize(14F)
        // The title only needs to be non-blank, so each keystroke just rechecks the button.
        etTitle.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                checkButtonEnable()
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
    }

    private fun addEditListener(input: EditText, minCount: Int) {
        // A field counts as complete once its trimmed text reaches minCount characters
        input.doAfterTextChanged {
            if ((it?.trim()?.length ?: 0) >= minCount) {
                completeFieldList.add(input.id)
            } else {
                completeFieldList.remove(input.id)
            }
            checkButtonEnable()
        }
        input.setOnTouchListener(SolveEditTextScrollClash(input))
    }

    internal fun checkButtonEnable() {
        // For example, 250 condition characters, a chosen disability and the title "Hi" enable the
        // button. Clearing the title disables it again.
        btSubmit.isEnabled =
            completeFieldList.size == 1 && disabilityValue.isNotEmpty() && etTitle.text.trim().isNotEmpty()
    }

    /**
     * attachList is null when no files were uploaded. Otherwise each photo's attachId becomes
     * attaches[0], attaches[1] and so on. Advice and anonymous are left out of the map when empty
     * or unselected.
     */
    private fun submitStory(attachList: List<PhotoEntity>? = null) {
        val map = mutableMapOf<String, String>().apply {
            put("story[subject]", etTitle.text.trim().toString())
            put("story[disability]", disabilityValue)
            put("story[text]", etMyCondition.text.trim().toString())
            if (etAdvice.text.trim().isNotEmpty()) {
                put("story[advice]", etAdvice.text.trim().toString())
            }
            if (tvAnonymously.isSelected) {
                put("story[anonymous]", "1")
            }
            if (null != attachList) {
                attachList.forEachIndexed { index, photoEntity ->
                    put("attaches[$index]", photoEntity.attachId)
                }
            }
        }
        // The response body is read as a LinkedTreeMap. The screen only closes when it holds
        // storyId; otherwise it stays open with the form intact.
        ApiService.api.addStdStory(map).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(HttpResultSubscriber(onSuccess = {
            AnalysisHelper.logEvent("AppCenter_STDStories_Add_Item_Success")
            val content = it as LinkedTreeMap<*, *>
            if (content.containsKey("storyId")) {
                val storyId = content["storyId"] as String
                // isRefresh = true tells subscribers of TreatmentStoryEvent about the new story id
                // before this screen closes.
                EventBusHelper.post(
                    TreatmentStoryEvent(
                        storyId,
                        isRefresh = true,
                    )
                )
                finish()
            }
        },onError = {
            Flog.e(it.message)
        }))
    }

    private fun showLivingDialog() {
        val list = StdTreatmentSortManager.getInstance().getStdDisabilitySortSortList()
        val records = list.map {
            it.key
        }.toMutableList()
        // The first sort entry is dropped from the choices, so dialog index i maps to list[i + 1].
        // For example, picking 0 stores list[1].value.
        records.removeAt(0)
        BottomSingleChooseDialog(this, records, selectedLivingIndex, "LIVING WITH") {
            selectedLivingIndex = it
            val entity = list[it + 1]
            disabilityValue = entity.value
            livingWith.setArrowTitle(entity.key)
            checkButtonEnable()
        }.show()
    }


    private fun showBackDialog(){
        // Counts only real paths that still exist as files, skipping the placeholder.
        val attachList = photos.filter {
            it != "photo_placeHolder" && File(it).isFile
        }
        // Any entered text, chosen option or photo asks for confirmation. CANCEL does nothing and
        // keeps the user on the form.
        if (completeFieldList.size > 0 || disabilityValue.isNotBlank() || etTitle.text.isNotBlank() || etMyCondition.text.isNotBlank() ||
            tvAnonymously.isSelected || etAdvice.text.isNotBlank() || attachList.isNotEmpty()){
            CustomAlertDialog(
                this,
                content = "DISCARD YOUR POST?",
                leftText = "CANCEL",
                rightText = "DISCARD",
                leftAction = {},
                rightAction = {
                    finish()
                }
            ).show()
        }else{
            finish()
        }
    }


    private fun initPhotos() {
        rvPhotos.visible()
        photoAdapter = StdStoryAttachAdapter(5, true).apply {
            setNewInstance(photos)
            setAddItemClick {
                jumpAddPhoto()
            }

            setItemClick { position ->
                val list = photos.subList(0, photos.lastIndex).map {
                    PhotoEntity(truePath = it)
                }.toMutableList()
                go("/common/photoBrowser") {
                    withString("photos", JsonUtil.toJson(list))
                    withInt("index", if (position < 0) 0 else position)
                    withString("user_entity", JsonUtil.toJson(UserManager.getInstance().user))
                    withBoolean("is_preview", true)
                    withString("OPEN_FROM", "open_from_more_info_edit")
                }
            }

            setDeleteClick { item, position ->
                photoAdapter?.remove(item)
                // The bounds check keeps removeAt from going past the end of attachments.
                if (attachments.isNotEmpty() && position < attachments.size) {
                    attachments.removeAt(position)
                }
            }
        }
        rvPhotos.apply {
            layoutManager = GridLayoutManager(this@AddInspirationalStoryActivity, 3)
            adapter = photoAdapter
            addGridItemDecoration(5.dp2Px(), 5.dp2Px())
        }
    }

    private fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(this) {
            // Subtracts the placeholder. For example, two photos give size 3, currentPhotoSize 2,
            // and the picker allows 3 more.
            val currentPhotoSize = photos.size - 1
            val selectSurplusCount = 5 - currentPhotoSize
            go("/common/addPhoto") {
                withBoolean("support_mutable", true)
                // 800 tags this request so that onEvent accepts only these results.
                withInt("photo_type", 800)
                withInt("max_selected_size", selectSurplusCount)
                withBoolean("show_bottom_tip", false)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectedMutablePhotoEvent) {
        // Results with any other photo type are ignored.
        if (event.photoType == 800) {
            //判断是否 重复
            event.photos.forEach { photoModel ->
                if (photos.contains(photoModel.truePath)) {
                    ToastUtils.textToast(CommonR.string.moment_photo_has_exist)
                } else {
                    photoModel.truePath?.let { truePath ->
                        photos.add(photos.size - 1, truePath)
                    }
                }
            }
            // Refreshes the grid with the updated list, including the placeholder.
            photoAdapter?.setList(photos)
        }
    }

    private fun uploadPhotoAndUpdate() {
        val attachList = photos.filter {
            it != "photo_placeHolder" && File(it).isFile
        }
        // Photos are compressed and uploaded first, and the returned PhotoEntity list supplies the
        // attach ids. On upload error the loading indicator is dismissed and the story is not
        // submitted.
        if (photos.isNotEmpty() && attachList.isNotEmpty()) {
            showLoading()
            CompressorPhoto().startByBody(this, attachList) {
                ApiService.api.uploadFile(it.build().parts.toMutableList()).compose(RxUtil.ioMain())
                    .subscribe(
                        HttpResultSubscriber(this@AddInspirationalStoryActivity, onSuccess = { list ->
                            dismissLoading()
                            submitStory(list)
                        }, onError = {
                            dismissLoading()
                        }))
            }
        } else {
            // With no existing photo files, the story is posted without attachments.
            submitStory()
        }
    }
}
