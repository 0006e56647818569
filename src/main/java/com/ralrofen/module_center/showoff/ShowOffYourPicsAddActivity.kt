/*
 * Lets the user pick one photo, enter brand and price text, and submit them as a new entry.
 * Picking goes through the gallery screen (request 10001) and then the edit-photo screen. Photos
 * reach photoList only through onPhotoCropEvent, which inserts each path just before the trailing
 * placeholder cell that both the adapter and checkContent rely on. Sending compresses and uploads
 * the photos, then posts the details with the first returned attachId before finishing. The
 * EventBus registration in initBeforeSetContent is paired with unregister in onDestroy.
 */
package com.ralrofen.module_center.showoff

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.ClipPhotoEvent
import com.ralrofen.common.event.UpdatePhotoListEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.widget.formattextview.FormatTextView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R
import com.ralrofen.module_center.morestory.MoreInfoStoryGalleryAdapter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ShowOffYourPicsAddActivity : BaseActivity() {
    /**
     * Created in initView, so callers use safe calls; it shares the photoList instance as its
     * data.
     */
    private var photoAdapter: MoreInfoStoryGalleryAdapter? = null
    private val etBrand by bind<EditText>(R.id.et_brand)
    private val etPrice by bind<EditText>(R.id.et_price)
    private val tvSend by bind<TextView>(R.id.tv_send)
    private val rvLuxuryPhoto by bind<RecyclerView>(R.id.rv_luxury_photo)
    // The trailing "photo_placeHolder" entry stands for the add-photo cell
    private val photoList = mutableListOf("photo_placeHolder")

    private val csMain by bind<ConstraintLayout>(R.id.cs_main)

    private val tvTip by bind<FormatTextView>(R.id.tvTip)
    private val tvUploadTip by bind<TextView>(R.id.tv_luxury_upload_tip)

    override fun getLayoutId(): Int = R.layout.activity_add_show_off_your_pics

    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        // Registered before the content is set, so onPhotoCropEvent can receive events for the
        // whole life of the screen.
        EventBusHelper.register(this)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initView() {
        getToolbar().apply {
            left(com.ralrofen.common.R.drawable.icon_back).click {
                showDiscardDialog()
            }
            center(string(R.string.title_add_collections))
        }
        // Stays disabled until checkContent sees a non-blank brand and at least one real photo.
        tvSend.isEnabled = false

        tvSend.click {
            post()
        }

        // The third lambda reruns checkContent on each brand change, so Send tracks the brand
        // text.
        etBrand.wrapperContent(this, {
            minCount = 0
            maxCount = 100
            alwaysShow = true
        }, {
            checkContent()
            true
        })
        // No change callback here, so the price never affects whether Send is enabled.
        etPrice.wrapperContent(this, {
            minCount = 0
            maxCount = 300
            alwaysShow = true
        })

        photoAdapter = MoreInfoStoryGalleryAdapter(1, true).apply {
            setList(photoList)
            setAddItemClick {
                jumpAddPhoto()
            }
            // Drops the last entry, which is the placeholder; e.g. ["a.jpg", "photo_placeHolder"]
            // gives one PhotoEntity for a.jpg, and a negative position is clamped to 0.
            setItemClick { position ->
                val preList = ArrayList(
                    photoList.subList(
                        0,
                        photoList.lastIndex
                    ).map { PhotoEntity(path = it) }
                )
                go("/common/photoBrowser") {
                    withString("photos", JsonUtil.toJson(preList))
                    withInt("index", if (position < 0) 0 else position)
                    withString("user_entity", JsonUtil.toJson(UserManager.instance.user))
                    withBoolean("is_preview", true)
                    withString("OPEN_FROM", "open_from_more_info_edit")
                }
            }

            setDeleteClick { photoUrl, _ ->
                deleteTip(photoUrl)
            }
        }

        rvLuxuryPhoto.apply {
            layoutManager = GridLayoutManager(this@ShowOffYourPicsAddActivity, 3)
            adapter = photoAdapter
            addGridItemDecoration(5.dp2Px(), 5.dp2Px())
        }

        // Tapping the background hides the keyboard for both fields and clears their focus.
        csMain.click {
            hiddenInputMethod(this, etBrand)
            hiddenInputMethod(this, etPrice)
            etBrand.clearFocus()
            etPrice.clearFocus()
        }

        etBrand.setOnTouchListener { v, event -> onTouch(v, event, etBrand) }
        etPrice.setOnTouchListener { v, event -> onTouch(v, event, etPrice) }

        // Without a user, the tip setup below is skipped and the tip views keep their layout
        // state.
        val user = UserManager.instance.user ?: return

        tvTip.buildSpannableString {
            // The upload tip and link are shown only when income is unverified and the
            // verifiedAnnualIncome status is not 1; otherwise the tip is hidden.
            if (!user.incomeVerified() && user.verifiedAnnualIncome?.status != 1) {
                tvUploadTip.visible()
                addText(string(com.ralrofen.common.R.string.label_upload_more_luxury_tip2), true)
                addText(string(com.ralrofen.common.R.string.label_upload_more_luxury_tip3), true) {
                    config(
                        color(
                            this@ShowOffYourPicsAddActivity,
                            com.ralrofen.common.R.color.text_theme
                        ),
                        true,
                        false
                    ) {
                        // Before opening verifications, the first entry is removed if it is a real
                        // photo, and Send is rechecked.
                        if (photoList.size > 0) {
                            if (photoList[0] != "photo_placeHolder") {
                                photoAdapter?.remove(photoList[0])
                                photoList.remove(photoList[0])
                                checkContent()
                            }
                        }
                        go("/user/verifications")
                    }
                }
            } else {
                tvTip.gone()
            }
        }
    }

    /**
     * If the field has more lines than maxLines, the parent is asked not to intercept, so the
     * field scrolls itself; ACTION_UP releases this. It returns false so the EditText still
     * handles the event.
     */
    private fun onTouch(v: View, event: MotionEvent, editText: EditText): Boolean {
        if (v.id == editText.id) {
            if (canScroll(editText)) {
                v.parent.requestDisallowInterceptTouchEvent(true)
                when (event.action) {
                    MotionEvent.ACTION_UP ->
                        v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        return false
    }

    private fun canScroll(editText: EditText): Boolean {
        return editText.lineCount > editText.maxLines
    }

    /**
     * Loading stays visible through both requests; it is dismissed only on a failure or when
     * postMoreInfo finishes.
     */
    private fun post() {

        showLoading()

        CompressorPhoto().startByBody(this, photoList) {
            // The form gets photoType "5" before it is built; only the first upload result's
            // attachId is used afterwards.
            it.addFormDataPart("photoType", "5")
            ApiService.getApi().uploadPicture(it.build().parts.toMutableList())
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this@ShowOffYourPicsAddActivity, { result ->
                    postMoreInfo(result[0].attachId)
                    // Posted as soon as postMoreInfo is started, without waiting for it to
                    // succeed.
                    EventBusHelper.post(UpdatePhotoListEvent(true))
                }, { error ->
                    dismissLoading()
                    ToastUtils.textToast(error.message)
                }))
        }
    }

    /**
     * Sends the attachId, the trimmed brand, "5" and the trimmed price. On success it logs,
     * notifies listeners via PostShowOffEvent and closes the screen. On failure it dismisses
     * loading and shows the error.
     */
    private fun postMoreInfo(attachId: String) {
        ApiService.getApi()
            .addPhotoMoreInfo(attachId, etBrand.text.trim().toString(), "5", etPrice.text.trim().toString())
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                AnalysisHelper.logEvent("AppCenter_Luxuries_Add_Item_Success")
                EventBusHelper.post(PostShowOffEvent())
                dismissLoading()
                finish()
            }, {
                dismissLoading()
                ToastUtils.textToast(it.message)
            }))
    }

    private fun checkContent() {
        // Placeholder entries don't count, so a list holding only "photo_placeHolder" keeps Send
        // disabled.
        tvSend.isEnabled = etBrand.text.trim().isNotEmpty() && photoList.any { it != "photo_placeHolder" }
    }

    /**
     * Only on confirmation is the path removed from both the adapter and photoList, then Send is
     * rechecked.
     */
    private fun deleteTip(path: String) {
        CustomAlertDialog(this, content = string(R.string.label_delete_photo_tip), leftText = string(com.ralrofen.common.R.string.label_cancel), rightText = string(com.ralrofen.common.R.string.label_yes),
            rightAction = {
                photoAdapter?.remove(path)
                photoList.remove(path)
                checkContent()
            }).show()
    }

    private fun jumpAddPhoto() {
        // The gallery opens only after the photo permission callback, limited to one selection of
        // select_type 1.
        PermissionHelper.requestByPhoto(this) {
            // 10001: request code for the gallery result handled in onActivityResult
            go("/common/gallery", this@ShowOffYourPicsAddActivity, 10001) {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withInt("max_selected_size", 1)
                withIntegerArrayList("select_type", arrayListOf(1))
                withBoolean("trimmable", true)
            }
        }
    }

    /**
     * Each new path goes in at lastIndex, which keeps the placeholder last; e.g.
     * ["photo_placeHolder"] plus "a.jpg" becomes ["a.jpg", "photo_placeHolder"]. A duplicate path
     * only shows a toast. The adapter is then reset with the whole list.
     */
    private fun changeSelectPhoto(list: List<String>) {
        if (list.isNotEmpty()) {
            list.forEach {
                if (photoList.contains(it)) {
                    ToastUtils.textToast(com.ralrofen.common.R.string.moment_photo_has_exist)
                } else {
                    photoList.add(photoList.lastIndex, it)
                }
            }
            photoAdapter?.setList(photoList)
            checkContent()
        }
    }

    private fun handelResult(data: Intent?) {
        // Only the first selected asset is used, and only when its type is 1; it is opened in the
        // edit-photo screen instead of being added here.
        val list = data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
        if (list.isNullOrEmpty()) return

        if (list.first().type == 1) {
            ARouter.getInstance().build("/common/editPhoto")
                .withString("edit_photo_url", list[0].path).navigation()
        }
    }

    private fun showDiscardDialog() {
        // Closes at once when nothing has been entered and no real photo exists; otherwise the
        // discard dialog's left action closes the screen.
        if (etBrand.text.trim().isEmpty() && etPrice.text.trim().isEmpty() && !photoList.any { it != "photo_placeHolder" }) {
            finish()
        } else {
            CustomAlertDialog.getDiscardDialog(this, leftAction = {
                finish()
            }).show()
        }
    }

    /**
     * Runs on the main thread, so it can update the adapter and the Send button directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoCropEvent(event: ClipPhotoEvent) {
        changeSelectPhoto(listOf(event.imageClipData.imagePath))
    }

    /**
     * The system back button takes the same discard check as the toolbar back icon.
     */
    override fun onBackPressed() {
        showDiscardDialog()
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy, matching the registration in initBeforeSetContent.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and cancelled results are ignored.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            handelResult(data)
        }
    }
}
