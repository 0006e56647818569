/*
 * Shows a form for one kind of advanced verification, chosen by an integer type passed in the
 * launching intent, and submits it in two network steps. The type picks the toolbar title and a
 * text config read from a bundled JSON asset, and that config decides which fields are visible.
 * The photos list always ends with a placeholder entry that opens the gallery, so real photos are
 * the entries before it and the displayed count is size minus one. Every edit, photo change and
 * gallery result calls checkContent to gate the confirm button. Confirming compresses and uploads
 * the photos, then sends the returned attachment ids with the field values.
 */
package com.ralrofen.user.activity

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.SoftKeyBoardListener
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.QualitySingleEvent
import com.ralrofen.common.extend.fixScrollClash
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.clickable
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.GalleryAdapter
import com.ralrofen.user.entity.QualitySingleConfig

class VerificationsQualitySingleActivity : BaseActivity() {
    private val tvActionbarTitle: TextView by bind(this, R.id.tv_actionbar_title)
    private val tvQualityTitle: TextView by bind(this, R.id.tv_quality_title)
    private val tvQualityContent: TextView by bind(this, R.id.tv_quality_content)
    private val etQualityTitle: EditText by bind(this, R.id.et_quality_title)
    private val etQualityContent: EditText by bind(this, R.id.et_quality_content)
    private val tvQualityPhoto: TextView by bind(this, R.id.tv_quality_photo)
    private val tvQualityPhotoDesc: TextView by bind(this, R.id.tv_quality_photo_desc)
    private val rvQualityPhoto: RecyclerView by bind(this, R.id.rv_quality_photo)
    private val tvQualityLink: TextView by bind(this, R.id.tv_quality_link)
    private val etQualityLink: EditText by bind(this, R.id.et_quality_link)
    private val tvConfirm: TextView by bind(this, R.id.tv_confirm)
    private val tvLinkError: TextView by bind(this, R.id.tvLinkError)
    private val scrollView: NestedScrollView by bind(this, R.id.scrollView)
    private val tvNote: TextView by bind(this, R.id.tv_note)

    /**
     * Stays -1 when the intent has no extra, which matches no config entry and no title.
     */
    private var qualitySingleType = -1

    /**
     * Shared by the adapter, the validity check, the upload and the discard check; the placeholder
     * is told apart only by its path string.
     */
    private val photos = mutableListOf<AssetEntity>()
    private val photoAdapter = GalleryAdapter(3, true)
    /**
     * Set by initDescText to the config's photo title plus a "(%s/3)" slot; it stays empty if no
     * config matched.
     */
    private var photoCountDesc = ""


    override fun getLayoutId(): Int {
        return R.layout.activity_verifications_quality_single
    }

    override fun initView() {
        qualitySingleType = intent.getIntExtra(QUALITY_SINGLE_TYPE, -1)
        val toolbar = getToolbar()
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            showDiscardDialog()
        }
        // A null title from initTitle leaves the toolbar centre untouched.
        initTitle()?.let { toolbar.center(string(it)) }
        initDescText()
        // Placeholder item that opens the gallery
        photos.add(AssetEntity("photo_placeHolder"))
        rvQualityPhoto.addGridItemDecoration(8.dp2Px(), 8.dp2Px(), false, false, true)
        rvQualityPhoto.layoutManager = GridLayoutManager(this, 3)
        photoAdapter.setList(photos)
        photoAdapter.setItemClick {
            jumpAddPhoto()
        }
        photoAdapter.setDeleteClick {
            deletePhoto(it)
        }
        rvQualityPhoto.adapter = photoAdapter

        tvConfirm.click {
            startAdvancedVerify()
        }
    }

    /**
     * Returns the toolbar title resource for the current type, or null for type 1, which shows its
     * own action bar title view instead, and for unknown types. Type 4 also fills the note text as
     * a side effect.
     */
    @StringRes
    private fun initTitle(): Int? {
        return when (qualitySingleType) {
            1 -> {
                tvActionbarTitle.visible()
                tvActionbarTitle.setText(R.string.label_quality_single_professional_licenses)
                null
            }
            2 -> {
                R.string.label_quality_single_work_experience
            }
            3 -> {
                R.string.label_quality_single_academic_degree
            }
            4 -> {
                initNoteContent()
                R.string.label_quality_single_credit_score
            }
            else -> {
                null
            }
        }
    }

    /**
     * Loads the per-type text config from the asset and applies it to the views. If parsing fails
     * or no entry has a matching categoryId, nothing here runs and the fields keep their layout
     * defaults.
     */
    private fun initDescText() {
        val text = BaseApplication.gContext.assets.open("quality_single_text.json").bufferedReader().use {
            it.readText()
        }
        val data = JsonUtil.fromJson<ArrayList<QualitySingleConfig>>(text,
                object : TypeToken<ArrayList<QualitySingleConfig>>() {}.type)
        val item = data?.firstOrNull { it.categoryId == qualitySingleType }
        item?.also { config ->
            tvQualityTitle.text = config.titleName
            etQualityTitle.hint = config.titleHint
            // Title input allows 1 to 40 characters, with no error shown while empty; every change
            // revalidates the form.
            etQualityTitle.wrapperContent(this, {
                minCount = 1
                maxCount = 40
                emptyContentShowError = false
            }, {
                checkContent()
                true
            })
            etQualityTitle.fixScrollClash()
            // Each optional section is shown only when its config text is non-empty, and
            // checkContent and requestAdvancedVerify read that visibility to decide whether the
            // field counts.
            if (config.contentName?.isNotEmpty() == true) {
                tvQualityContent.visible()
                tvQualityContent.text = config.contentName
            } else {
                tvQualityContent.gone()
            }
            if (config.contentHint?.isNotEmpty() == true) {
                etQualityContent.visible()
                etQualityContent.hint = config.contentHint
                etQualityContent.wrapperContent(this, {
                    minCount = 1
                    maxCount = 100
                }, {
                    checkContent()
                    true
                })
                etQualityContent.fixScrollClash()
            } else {
                etQualityContent.gone()
            }
            photoCountDesc = "${config.photoTitle} (%s/3)"
            // Starts at 0 because the list holds only the placeholder here; e.g. a photo title
            // "Photos" shows "Photos (0/3)".
            tvQualityPhoto.text = String.format(photoCountDesc, 0)
            if (config.photoDesc?.isNotEmpty() == true) {
                tvQualityPhotoDesc.visible()
                tvQualityPhotoDesc.text = config.photoDesc
            } else {
                tvQualityPhotoDesc.gone()
            }
            if (config.linkTitle?.isNotEmpty() == true) {
                tvQualityLink.visible()
                etQualityLink.visible()
                tvQualityLink.text = config.linkTitle
                etQualityLink.hint = config.linkHint
                // Only afterTextChanged is used, so the link error and confirm state update after
                // every edit of the link.
                etQualityLink.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

                    }

                    override fun afterTextChanged(s: Editable?) {
                        checkContent()
                    }
                })
            } else {
                tvQualityLink.gone()
                etQualityLink.gone()
            }

            // When the first callback fires while the link field has focus, the scroll waits 200
            // ms, presumably so the layout can shrink for the keyboard first, then scrolls to the
            // bottom to keep the field in view.
            SoftKeyBoardListener(this, {
                if (etQualityLink.isFocused) {
                    LifecycleHandler(this).postDelayed({
                        scrollView.fullScroll(View.FOCUS_DOWN)
                    }, 200)
                }
            }, {
            })
            // Font scales above 1.25 double the text boxes from 120 dp to 240 dp.
            if (UserManager.instance.userSetFontScale > 1.25f) {
                etQualityTitle.layoutParams.height = 240.dp2Px()
                etQualityContent.layoutParams.height = 240.dp2Px()
            } else {
                etQualityTitle.layoutParams.height = 120.dp2Px()
                etQualityContent.layoutParams.height = 120.dp2Px()
            }
        }
    }

    /**
     * Enables confirm only when the title is non-blank, the content is non-blank or hidden, the
     * link is hidden, empty or a network URL, and at least one real photo exists. The link error
     * label follows the link check alone.
     */
    private fun checkContent() {
        val titleCon = etQualityTitle.text.toString().trim()
        val isContentEnable = if (etQualityContent.visibility != View.VISIBLE) true
        else etQualityContent.text.toString().trim().isNotEmpty()
        val isLinkUrlEnable = if (etQualityLink.visibility != View.VISIBLE) true
        else {
            val url = etQualityLink.text.toString().trim()
            if (url.isEmpty()) {
                true
            } else {
                // A non-empty link must pass URLUtil.isNetworkUrl, which accepts http and https
                // addresses.
                URLUtil.isNetworkUrl(url)
            }
        }
        if (isLinkUrlEnable) {
            tvLinkError.gone()
        } else {
            tvLinkError.visible()
        }
        val isEnable = titleCon.isNotEmpty() &&
                isContentEnable && isLinkUrlEnable && photos.any { it.path != "photo_placeHolder" }
        tvConfirm.isEnabled = isEnable
        tvConfirm.setTextColor(
                if (isEnable) color(this, com.ralrofen.common.R.color.text_theme)
                else color(this, com.ralrofen.common.R.color.button_disable_bg)
        )
    }

    /**
     * Step one of submitting: compresses the real photo paths into a multipart body, adds a
     * "protect" field and uploads it. On success the returned attachIds are joined with
     * joinToString's default ", " separator and handed to requestAdvancedVerify; on failure
     * loading ends and the error message is toasted.
     */
    private fun startAdvancedVerify() {
        showLoading()
        val pathList = photos.filter { it.path != "photo_placeHolder" }.map { it.path }

        CompressorPhoto().startByBody(this, pathList) {
            it.addFormDataPart("protect", "1")
            ApiService.getApi().uploadFile(it.build().parts.toMutableList()).compose(RxUtil.ioMain()).subscribe(
                    HttpResultSubscriber(
                            this,
                            {
                                requestAdvancedVerify(it.joinToString(transform = {
                                    it.attachId
                                }))
                            },
                            {
                                dismissLoading()
                                ToastUtils.textToast(it.message)
                            })
            )
        }
    }

    /**
     * Step two: sends the joined ids, the trimmed title, and the content and link only when their
     * fields are visible, plus the type. Success posts a QualitySingleEvent with the type and 0,
     * then closes the screen.
     */
    private fun requestAdvancedVerify(attachIds: String) {
        val param = mutableMapOf<String, String>()
        param["data[proofAttachIds]"] = attachIds
        param["data[verifyDescr]"] = etQualityTitle.text.toString().trim()
        if (etQualityContent.visibility == View.VISIBLE) {
            param["data[verifyDetails]"] = etQualityContent.text.toString().trim()
        }
        if (etQualityLink.visibility == View.VISIBLE) {
            param["data[linkedinUrl]"] = etQualityLink.text.toString().trim()
        }
        param["data[verifyType]"] = qualitySingleType.toString()
        ApiService.getApi().applyAdvancedVerify(param).compose(RxUtil.ioMain()).subscribe(
                HttpResultSubscriber(null, {
                    EventBusHelper.post(QualitySingleEvent(qualitySingleType, 0))
                    dismissLoading()
                    finish()
                }, {
                    dismissLoading()
                    ToastUtils.textToast(it.message)
                })
        )
    }

    /**
     * After confirmation removes the photo from both the adapter and the list, then recounts
     * without the placeholder; e.g. three photos plus placeholder minus one gives size 3 and shows
     * 2.
     */
    private fun deletePhoto(photo: AssetEntity) {
        CustomAlertDialog(this@VerificationsQualitySingleActivity,
                "",
                string(com.ralrofen.common.R.string.post_delete_photo_tips),
                string(com.ralrofen.common.R.string.label_yes),
                string(com.ralrofen.common.R.string.label_cancel),
                rightAction = {
                    photoAdapter.remove(photo)
                    photos.remove(photo)
                    tvQualityPhoto.text = String.format(photoCountDesc, photos.size - 1)
                    checkContent()
                }).show()
    }

    /**
     * Opens the gallery with request code 10001, which onActivityResult matches. It passes the
     * current real photos as preselected, caps the selection at 3, and allows only type 1 assets.
     */
    private fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(this) {
            go("/common/gallery", this, 10001) {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withInt("max_selected_size", 3)
                withParcelableArrayList("selected_assets", ArrayList(photos.filter { it.path != "photo_placeHolder" }))
                withIntegerArrayList("select_type", arrayListOf(1))
                withBoolean("trimmable", true)
            }
        }
    }

    /**
     * Replaces the photos with the gallery's selection when it is non-empty and its first item has
     * type 1. After clear plus placeholder, lastIndex is 0, so addAll inserts before the
     * placeholder: two picks give [a, b, placeholder] and a count of 2. Other results keep the old
     * list but still recount and revalidate.
     */
    private fun handelResult(data: Intent?) {
        data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")?.also {
            if (it.isNotEmpty() && it.first().type == 1) {
                photos.clear()
                photos.add(AssetEntity("photo_placeHolder"))
                photos.addAll(photos.lastIndex, it)
                photoAdapter.setList(photos)
            }
        }
        tvQualityPhoto.text = String.format(photoCountDesc, photos.size - 1)
        checkContent()
    }

    /**
     * Leaves at once when the title, the visible content and the photos are all empty; otherwise
     * asks before exiting. The link field is not part of this check.
     */
    private fun showDiscardDialog() {
        val isContentEmpty = if (etQualityContent.visibility != View.VISIBLE) {
            true
        } else {
            etQualityContent.text.toString().trim().isEmpty()
        }
        if (etQualityTitle.text.toString().trim().isEmpty()
                && isContentEmpty && photos.all { it.path == "photo_placeHolder" }) {
            finish()
        } else {
            CustomAlertDialog(this,
                    "ARE YOU SURE YOU WANT TO QUIT?",
                    "You're almost there!" +
                            " lf you stop now, you won't be certified and will" +
                            " have to start the process all over again later.",
                    "CANCEL",
                    "EXIT ANYWAY",
                    leftAction = {
                    },
                    rightAction = {
                        finish()
                    }).show()
        }
    }

    /**
     * Builds the note for type 4: a formatted notice followed by two tappable phrases, one opening
     * a privacy page in the phone browser and one routing to an in-app settings page.
     * LinkMovementMethod is set so the clickable spans receive taps.
     */
    private fun initNoteContent() {
        tvNote.movementMethod = LinkMovementMethod.getInstance()
        val spannableStr = SpannableStringBuilder()
        spannableStr.append(
                string(R.string.new_tips_info_verify_id_1,
                        string(com.ralrofen.common.R.string.setting_about_copyRight_since)
                )
        )
        spannableStr.append(" ").clickable(string(com.ralrofen.common.R.string.label_privacy_policy)) {
            jumpPhoneBrowser("https://www.app-site.example/${string(com.ralrofen.common.R.string.privacyPolicy_url)}",
                    string(com.ralrofen.common.R.string.label_privacy_policy))
        }
        spannableStr.append(" and ").clickable(string(com.ralrofen.common.R.string.privacyPolicy_title)) {
            go("/setting/privacy_safe_guarder")
        }
        spannableStr.append(".\n")
        tvNote.text = SpannedString(spannableStr)
    }

    /**
     * Back goes through the same discard check as the toolbar back icon.
     */
    override fun onBackPressed() {
        showDiscardDialog()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only 10001 with RESULT_OK is handled, so a cancelled gallery leaves the photos
        // untouched.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            handelResult(data)
        }
    }

    companion object {
        /**
         * Intent extra key for the verification type read in initView.
         */
        const val QUALITY_SINGLE_TYPE = "QUALITY_SINGLE_TYPE"
    }
}
