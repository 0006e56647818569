/*
 * Runs a feedback form with email, phone, topic, details, captcha and up to four photo
 * attachments, and submits it to the server. initView wires the views, loads the first captcha and
 * builds the photo grid. Pressing send runs uploadPhotos, which uploads any chosen photos before
 * postFeedback sends the form. selectedAssetList is shared by the grid adapter, the gallery result
 * handler and the upload step. A placeholder entry with path "photo_placeHolder" stands for the
 * add tile and is filtered out before the gallery is opened or files are uploaded.
 */
package com.ralrofen.setting.activity

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.FileUtils
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.HttpParam
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.setting.R
import com.ralrofen.setting.adapter.GalleryAdapter

class SuspendFeedbackActivity : BaseActivity() {

    companion object {
        /**
         * Passed as the request code when the gallery route opens, and matched again in
         * onActivityResult.
         */
        private const val feedbackRequestCode = 10001
    }

    private val emailEdit by bind<EditText>(R.id.your_email)
    private val captcha by bind<ImageView>(R.id.captcha_code)
    private val phone by bind<EditText>(R.id.phoneNumber)
    private val topic by bind<TextView>(R.id.topic)
    private val details by bind<EditText>(R.id.details)
    private val detailTitle by bind<TextView>(R.id.detail_title)
    private val captchaTitle by bind<TextView>(R.id.captcha_title)
    private val captchaInput by bind<EditText>(R.id.captcha)
    private val send by bind<Button>(R.id.send)
    private val tvTitle by bind<TextView>(R.id.tvTitle)
    private val recycler by bind<RecyclerView>(R.id.recycler)
    private val addPhotoTitle by bind<TextView>(R.id.add_photo_title)
    private val tips by bind<TextView>(R.id.tips)
    private val llRoot by bind<LinearLayout>(R.id.llRoot)
    private val reload by bind<TextView>(R.id.show_fail_code)
    private val addPhotoTips by bind<TextView>(R.id.add_photo_tips)

    private val ivPicture by bind<ImageView>(R.id.ivPicture)
    private val viewAddBackground by bind<View>(R.id.viewAddBackground)
    private val ivAddPhoto by bind<ImageView>(R.id.ivAddPhoto)
    private val ivDelete by bind<ImageView>(R.id.ivDelete)
    private val rlVerifyId by bind<RelativeLayout>(R.id.rl_verify_id)

    /**
     * Read from the "your email" intent extra; when it is null the email field starts empty.
     */
    private var feedbackEmail: String? = null
    /**
     * Holds real photos plus, while there are fewer than four, a placeholder at index 0 that
     * renders as the add tile.
     */
    private var selectedAssetList = arrayListOf<AssetEntity>()
    private lateinit var galleryAdapter: GalleryAdapter
    /**
     * Sent both to the adapter and to the gallery as the selection limit; changePhotoType sets it
     * back to 4.
     */
    private var maxPhotoCount = 4
    /**
     * Only the value "from_register" is checked; it makes getCaptcha_2 fetch an access token
     * before the captcha.
     */
    private var openForm:String?=null
    /**
     * Default topic key; showBackDialog treats this value as "topic unchanged".
     */
    private var topicSubject: Long = 5096L
    private val chooseTopic by bind<ConstraintLayout>(R.id.choose_topic)

    override fun getLayoutId(): Int {
        return R.layout.activity_suspend_feedback_acivity
    }

    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        feedbackEmail = intent.getStringExtra("your email")
        //获取打开的类型来自那里
        openForm = intent.getStringExtra("open_from")
    }

     override  fun initView() {
        feedbackEmail?.let {
            emailEdit.text = Editable.Factory.getInstance().newEditable(it)
        }
        toolbar.apply {
            left(com.ralrofen.common.R.drawable.icon_back)
                .click { showBackDialog() }
            center("", com.ralrofen.common.R.color.text_theme).apply {
                isAllCaps = true
                setText(com.ralrofen.common.R.string.feedback)
            }
        }
        // Tapping a tile reopens the gallery. Deleting a tile puts a placeholder back at index 0
        // when none is left, which happens when the grid was full. The title then shows size minus
        // one: deleting one of four photos leaves three photos plus the placeholder, so the title
        // reads 3.
        galleryAdapter = GalleryAdapter(maxSelectedSize = maxPhotoCount).apply {
            setNewInstance(selectedAssetList)
            itemClick = {
                jumpAddPhoto()
            }
            deleteClick = { item ->
                remove(item)
                val position =
                    selectedAssetList.firstOrNull { it.path == "photo_placeHolder" }
                if (position == null) {
                    selectedAssetList.add(0, AssetEntity("photo_placeHolder"))
                    galleryAdapter.notifyDataSetChanged()
                }
                addPhotoTitle.text =
                    string(com.ralrofen.common.R.string.add_photo_0_4, selectedAssetList.size - 1)
            }
        }
        recycler.apply {
            // Four columns, so a full selection of four photos fills exactly one row.
            layoutManager = GridLayoutManager(this@SuspendFeedbackActivity, 4)
            addGridItemDecoration(
                dp2Px(10),
                dp2Px(10),
                includeEdge = true,
                includeBottom = true
            )
            adapter = galleryAdapter
        }
        // Must run after galleryAdapter is assigned, because it calls setList on the lateinit
        // adapter.
        changePhotoType()
        getCaptcha_2()

        //提示语
        detailTitle.text =
            getPan(string(com.ralrofen.common.R.string.suspend_feedback_detail_title))
        captchaTitle.text =
            getPan(string(com.ralrofen.common.R.string.suspend_feedback_verification_code))
        // The reload text is shown only after a failed captcha request; tapping it or the captcha
        // image requests a new one.
        reload.click {
            getCaptcha_2()
        }

        captcha.click { getCaptcha_2() }

        phone.apply {
            // Every text watcher re-evaluates check(), even though check() ignores the phone
            // field.
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    send.isEnabled = check()
                }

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
            })
        }

        details.apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    send.isEnabled = check()
                }

                override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
        }

        captchaInput.apply {
            // Rejects any inserted text that is entirely blank by returning "", so typed spaces
            // never enter the captcha. Returning null keeps the input as typed, so "a b" pasted in
            // one go is kept.
            filters = arrayOf(InputFilter { source, _, _, _, _, _ ->
                if (source.isBlank()) {
                    return@InputFilter ""
                }
                return@InputFilter null
            })
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    send.isEnabled = check()
                }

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
            })
        }

        send.apply {
            // Sets the initial state before any typing; with empty details and captcha, the button
            // starts disabled.
            isEnabled = check()
            click {
                // Whitespace-only details are rejected here with a toast, before check() is
                // consulted.
                if (details.text.trim().isEmpty()) {
                    ToastUtils.textToast(string(com.ralrofen.common.R.string.tip_feedback_description_empty))
                    return@click
                }
                if (check()) {
                    uploadPhotos()
                }
            }
        }
        // Tapping the background hides the soft keyboard.
        llRoot.click { hiddenInputMethod() }

        listOf(viewAddBackground, ivAddPhoto).clicks { jumpAddPhoto() }
        // Clears the whole shared list, placeholder included, and restores the default picture in
        // the rlVerifyId section.
        ivDelete.click {
            selectedAssetList.clear()
            ivPicture.setImageDrawable(drawable(com.ralrofen.common.R.drawable.image_profile_license))
            ivDelete.gone()
            viewAddBackground.visible()
            ivAddPhoto.visible()
        }

        // An extra value of exactly 1 replaces the title text and centres it; any other value
        // leaves the layout title as it is.
        if (intent.getIntExtra("disable_verify", 0) == 1) {
            tvTitle.text =string(com.ralrofen.common.R.string.feedback_is_highly)
            tvTitle.gravity = Gravity.CENTER
            tvTitle.letterSpacing=0.03f
        }

        // Shows the label for the default topic key.
        topic.text =TypeConfig.instance.typeFeedback.getValueByKey(topicSubject)

        chooseTopic.click {
            // Logged-out users only see topics whose label does not contain the premium label,
            // compared case-insensitively. Logged-in users see the full list.
            val list  =  if (!UserManager.instance.isLogin) {
                    TypeEntityList(TypeConfig.instance.typeFeedback.isBinary, TypeConfig.instance.typeFeedback.data
                            .filter { !it.value.contains(string(com.ralrofen.common.R.string.label_premium), true) }.toMutableList())
                } else {
                    TypeConfig.instance.typeFeedback
                }
            // The entry with key 4096 is removed in both cases, and isBinary is forced to false.
            val typeEntityList = TypeEntityList(false, list.data.filter { it.key != 4096L }.toMutableList())

            // Choosing a topic stores its key, updates the label and calls changePhotoType. That
            // call discards photos picked earlier.
            BottomSelectedDialog(this@SuspendFeedbackActivity, typeEntityList, topicSubject, false, 1,
                title = string(com.ralrofen.common.R.string.feedback_topic_title),
                onCancelClick = {},
                onSelectClick = {
                    topicSubject = it
                    topic.text = typeEntityList.getValueByKey(topicSubject)
                    changePhotoType()
                })
                .show()
        }

        tips.text = String.format(
            string(com.ralrofen.common.R.string.feedback_tip_receives),
            string(com.ralrofen.common.R.string.setting_about_copyRight_since)
        )
    }

    //获取验证码的相关操作
    private  fun getCaptcha_2() {
        // In the register flow, the token is stored in UserManager before the captcha is
        // requested, and the captcha request is only made from the token success callback. If the
        // token request fails, its handler does nothing, so the captcha and reload views stay as
        // they were.
        if (openForm == "from_register") {
            ApiService.api.getToken(HttpParam.valueOf())
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this@SuspendFeedbackActivity,{
                    UserManager.instance.accessToken = it
                    ApiService.api.getCaptcha()
                        .compose(RxUtil.ioMain())
                        .subscribe(HttpResultSubscriber(null, {
                            reload.gone()
                            captcha.visible()
                            // Uses the second comma-separated part of the captcha string as Base64
                            // image bytes.
                            val index = it.captcha.split(",")[1]
                            val decodeBytes = Base64.decode(index, Base64.DEFAULT)
                            // If the bytes are not a decodable image, BitmapFactory returns null
                            // and the ImageView is cleared.
                            val decodeBitmap = BitmapFactory.decodeByteArray(decodeBytes, 0, decodeBytes.size)
                            captcha.setImageBitmap(decodeBitmap)
                        }, {
                            // On failure the image is hidden and the tappable reload text is shown
                            // instead.
                            reload.visible()
                            captcha.gone()
                        }))
                },{}))
        } else {
            ApiService.api.getCaptcha()
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(null, {
                    reload.gone()
                    captcha.visible()
                    val index = it.captcha.split(",")[1]
                    val decodeBytes = Base64.decode(index, Base64.DEFAULT)
                    val decodeBitmap = BitmapFactory.decodeByteArray(decodeBytes, 0, decodeBytes.size)
                    captcha.setImageBitmap(decodeBitmap)
                }, {
                    reload.visible()
                    captcha.gone()
                }))
        }
    }

    private fun jumpAddPhoto() {
        // Asks for photo permission first. The gallery then opens with the current real photos
        // preselected, the same limit and select type 1, and its result comes back through
        // onActivityResult.
        PermissionHelper.requestByPhoto(this) {
            go("/common/gallery", this, feedbackRequestCode) {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withBoolean("review_show", false)
                withInt("max_selected_size", maxPhotoCount)
                withParcelableArrayList(
                    "selected_assets", ArrayList(selectedAssetList.filter {
                        it.path != "photo_placeHolder"
                    })
                )
                withIntegerArrayList("select_type", arrayListOf(1))
            }
        }
    }

    private fun getPan(text: String): SpannableStringBuilder {
        return SpannableStringBuilder(text)
    }

    /**
     * Returns false for a list holding only the placeholder. Otherwise it removes from paths every
     * non-placeholder entry whose file does not exist, and returns true if any were removed. For
     * example, ["photo_placeHolder", "/a.jpg"] with /a.jpg missing becomes ["photo_placeHolder"]
     * and the method returns true.
     */
    private fun isPathsNotFound(paths: MutableList<String>): Boolean {
        if (paths.contains("photo_placeHolder") && paths.size == 1) {
            return false
        }
        val list = arrayListOf<String>()
        paths.forEach {
            if (it == "photo_placeHolder" || FileUtils.isFileExists(it)) {
                return@forEach
            }
            list.add(it)
        }
        paths.removeAll(list)
        return list.isNotEmpty()
    }

    /**
     * Only details and captcha are required; email and phone may be blank.
     */
    private fun check(): Boolean {
        if (details.text.isNullOrBlank() || captchaInput.text.isNullOrBlank()) {
            return false
        }
        return true
    }

    /**
     * Shows loading before any request starts; a failed upload dismisses it here.
     */
    private fun uploadPhotos() {
        showLoading()
        // A size above 1 means at least one real photo. A list holding only the placeholder has
        // size 1, so postFeedback is called with no attachments.
        if (selectedAssetList.size > 1) {
            // Compresses the real photo paths, uploads the built multipart parts, and passes the
            // returned entities to postFeedback.
            CompressorPhoto().startByBody(this, selectedAssetList
                .filter {
                    it.path != "photo_placeHolder"
                }.map { it.path }) {
                ApiService.api.uploadFile(it.build().parts.toMutableList())
                    .compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(this, {
                        postFeedback(it)
                    }, {
                        dismissLoading()
                    }))
            }
        } else {
            postFeedback(null)
        }
    }

    /**
     * Joins the returned attachIds with commas and drops the trailing comma, so ids 11 and 12
     * become "11,12". With no photos it sends an empty string.
     */
    private fun postFeedback(it: List<PhotoEntity>?) {
        val attach = StringBuilder().apply {
            it?.forEach {
                append(it.attachId).append(",")
            }
        }
        // The subject sent is the visible topic label, not the topic key.
        val param = HttpParam.valueOf(
            "email" to emailEdit.text.toString(),
            "subject" to topic.text.toString(),
            "content" to details.text.toString(),
            "attachId" to if (attach.isNotEmpty()) {
                attach.removeSuffix(",").toString()
            } else {
                ""
            },
            "phone" to phone.text.toString(),
            "code" to captchaInput.text.toString()
        )
        ApiService.api.feedback(param)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // A new captcha is loaded after each success. Confirming the dialog navigates to
                // the /sign/splash route.
                getCaptcha_2()
                //反馈成功,dialog
                CustomAlertDialog(
                    this,
                    string(com.ralrofen.common.R.string.feedback_success_title),
                    string(com.ralrofen.common.R.string.feedback_success_content),
                    rightText = string(com.ralrofen.common.R.string.label_ok),
                    rightBtnColor = com.ralrofen.common.R.color.text_theme,
                    rightAction = {
                        ARouter
                            .getInstance()
                            .build("/sign/splash")
                            .navigation()
                    }
                )
                    .show()
            }, {
                // Shows the error message. Every error except code -102 also loads a new captcha.
                ToastUtils.textToast(it.message)
                if (it.code != -102) {
                    getCaptcha_2()
                }
            }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for this screen's request with RESULT_OK are handled. A null or empty
        // selection keeps the current photos.
        if (requestCode == feedbackRequestCode && resultCode == Activity.RESULT_OK) {
            val list = data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
            if (list.isNullOrEmpty()) {
                return
            }
            selectedAssetList.clear()
            selectedAssetList.addAll(list)

            // The count is set before the placeholder is added, so it shows only real photos.
            addPhotoTitle.text = string(com.ralrofen.common.R.string.add_photo_0_4, selectedAssetList.size)

            // The placeholder is added only below four photos, which hides the add tile when the
            // grid is full.
            if (selectedAssetList.size < 4) {
                selectedAssetList.add(0, AssetEntity("photo_placeHolder"))
            }
            galleryAdapter.setList(selectedAssetList)
        }
    }

    /**
     * Resets the attachment area: sets the limit back to 4, hides the rlVerifyId section, shows
     * the grid with only the placeholder, and sets the count to 0.
     */
    private fun changePhotoType() {
        maxPhotoCount = 4
        rlVerifyId.gone()
        recycler.visible()
        selectedAssetList.clear()
        selectedAssetList.add(AssetEntity("photo_placeHolder"))
        addPhotoTitle.text = string(com.ralrofen.common.R.string.add_photo_0_4, 0)
        addPhotoTips.text = string(com.ralrofen.common.R.string.suspend_feedback_attachment_tip)
        galleryAdapter.setList(selectedAssetList)
    }

    /**
     * System back goes through the same discard check as the toolbar back icon.
     */
    override fun onBackPressed() {
        showBackDialog()
    }

    /**
     * Closes immediately only when no real photo is chosen, the topic key is still 5096, and
     * details and phone are blank after trimming; email and captcha are ignored. Otherwise a
     * discard dialog asks first, and confirming it finishes the activity.
     */
    private fun showBackDialog() {
        //证件照没变，话题类型没变，内容得清空，电话得清空
        if (selectedAssetList.all { it.path == "photo_placeHolder" }
                && topicSubject == 5096L && details.text.trim().isEmpty() && phone.text.trim().isEmpty()) {
            finish()
            return
        }

        CustomAlertDialog.getDiscardDialog(this) {
            finish()
        }.show()
    }
}
