/*
 * Sends a feedback form, in up to two requests. Picked photos are first compressed and uploaded,
 * and the attachment ids that come back go with the text, topic and email in the feedback request.
 * selectedAssetList is the grid's item list: it holds the picked photos, plus the add tile at
 * index 0 while fewer than MAX_PHOTO_COUNT are picked, and each count and upload step leaves the
 * tile out. Send runs check() before anything goes out, and the success dialog closes the screen.
 */
package com.ralrofen.setting.activity

import android.app.Activity
import android.content.Intent
import android.util.Patterns
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.FeedbackEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.HttpParam
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.CompSetting
import com.ralrofen.common.router.go
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.setting.R
import com.ralrofen.setting.adapter.GalleryAdapter
import com.ralrofen.common.R as CommonR

/**
 * Sends a message to support (route /setting/feedback): a topic ("key_default_topic" preselects
 * one), the text, up to MAX_PHOTO_COUNT screenshots and, with "key_need_input_email" (a signed-out
 * caller), the email to answer to ("key_feedback_email" fills it in); otherwise the account email
 * is sent.
 */
class FeedbackActivity : BaseActivity() {
    private val chooseTopic by bind<ConstraintLayout>(R.id.choose_topic)
    private val topic by bind<TextView>(R.id.topic)
    private val details by bind<EditText>(R.id.details)
    private val tvEmailTitle by bind<TextView>(R.id.tv_email_title)
    private val yourEmail by bind<EditText>(R.id.your_email)
    private val addPhotoTitle by bind<TextView>(R.id.add_photo_title)
    private val recycler by bind<RecyclerView>(R.id.recycler)
    private val send by bind<Button>(R.id.send)

    /**
     * Items of the photo grid. Code that counts or sends photos skips the add tile by its path.
     */
    private val selectedAssetList = ArrayList<AssetEntity>()
    private lateinit var galleryAdapter: GalleryAdapter
    /**
     * Key of the chosen topic in TypeConfig's feedback list. The topic dialog updates it, and
     * postFeedback turns it into the display value it sends.
     */
    private var topicSubject = 0L
    private var needInputEmail = false

    override fun getLayoutId(): Int = R.layout.activity_feedback

    override fun initView() {
        toolbar.left(CommonR.drawable.icon_back).click { finish() }
        toolbar.center(string(CommonR.string.feedback), CommonR.color.text_theme)
        needInputEmail = intent.getBooleanExtra(CompSetting.Feedback.KEY_NEED_INPUT_EMAIL, false)
        if (needInputEmail) {
            yourEmail.setText(intent.getStringExtra(CompSetting.Feedback.KEY_FEEDBACK_EMAIL).orEmpty())
        } else {
            tvEmailTitle.gone()
            yourEmail.gone()
        }
        val topics = TypeConfig.instance.typeFeedback
        // Without the extra, the first topic's key is used, or 0 when the topic list is empty. For
        // example, an intent carrying a topic's key preselects that topic wherever it sits in the
        // list.
        topicSubject = intent.getLongExtra(CompSetting.Feedback.KEY_DEFAULT_TOPIC, topics.data.firstOrNull()?.key ?: 0L)
        topic.text = topics.getValueByKey(topicSubject)
        chooseTopic.click {
            BottomSelectedDialog(this, topics, topicSubject, false, 1,
                title = string(CommonR.string.feedback_topic_title),
                onCancelClick = {},
                onSelectClick = {
                    topicSubject = it
                    topic.text = topics.getValueByKey(topicSubject)
                }).show()
        }
        selectedAssetList.add(AssetEntity(GalleryAdapter.PHOTO_PLACE_HOLDER))
        galleryAdapter = GalleryAdapter(MAX_PHOTO_COUNT).apply {
            setNewInstance(selectedAssetList)
            setItemClick { jumpAddPhoto() }
            // After a photo is removed, the add tile comes back if it was missing. For example,
            // with four photos and no tile, deleting one leaves three, the tile is put back at
            // index 0 and the title reads 3.
            setDeleteClick { item ->
                remove(item)
                if (selectedAssetList.none { it.path == GalleryAdapter.PHOTO_PLACE_HOLDER }) {
                    selectedAssetList.add(0, AssetEntity(GalleryAdapter.PHOTO_PLACE_HOLDER))
                    notifyDataSetChanged()
                }
                // size - 1 counts on the add tile being in the list, which the step above makes
                // sure of. For example, the tile plus two photos gives 2.
                addPhotoTitle.text = string(CommonR.string.add_photo_0_4, selectedAssetList.size - 1)
            }
        }
        recycler.layoutManager = GridLayoutManager(this, MAX_PHOTO_COUNT)
        recycler.addGridItemDecoration(10.dp2Px(), 10.dp2Px(), includeEdge = true)
        recycler.adapter = galleryAdapter
        addPhotoTitle.text = string(CommonR.string.add_photo_0_4, 0)
        send.click { if (check()) uploadPhotos() }
    }

    /**
     * Signed-out callers send the trimmed address they typed. Otherwise the account email is sent,
     * or an empty string when no user is loaded.
     */
    private fun feedbackEmail(): String =
        if (needInputEmail) yourEmail.text.toString().trim() else UserManager.instance.user?.email.orEmpty()

    /**
     * Shows a toast for the first rule that fails and returns false. It rejects text that is empty
     * or only whitespace, and then, only when the email field is shown, an address the platform
     * email pattern does not match.
     */
    private fun check(): Boolean {
        if (details.text.isBlank()) {
            ToastUtils.textToast(CommonR.string.setting_feedback_empty)
            return false
        }
        if (needInputEmail && !Patterns.EMAIL_ADDRESS.matcher(feedbackEmail()).matches()) {
            ToastUtils.textToast(CommonR.string.setting_invalid_email)
            return false
        }
        return true
    }

    /**
     * The photo permission is asked for first. The gallery then opens for a result, with the
     * current picks (tile left out) preselected and MAX_PHOTO_COUNT as the limit, and
     * onActivityResult takes the answer.
     */
    private fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(this) {
            go("/common/gallery", this, REQUEST_CODE_PHOTO) {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withBoolean("review_show", false)
                withInt("max_selected_size", MAX_PHOTO_COUNT)
                withParcelableArrayList("selected_assets",
                    ArrayList(selectedAssetList.filter { it.path != GalleryAdapter.PHOTO_PLACE_HOLDER }))
                withIntegerArrayList("select_type", arrayListOf(1))
            }
        }
    }

    /**
     * Feedback with no photos goes straight to postFeedback(null). Otherwise the photos are
     * compressed into a request body and uploaded as multipart parts, and the returned PhotoEntity
     * list is passed on.
     */
    private fun uploadPhotos() {
        val paths = selectedAssetList.filter { it.path != GalleryAdapter.PHOTO_PLACE_HOLDER }.map { it.path }
        if (paths.isEmpty()) {
            postFeedback(null)
            return
        }
        // The indicator is shown here by hand because compression runs before any request exists;
        // the error branch below hides it again.
        showLoading()
        CompressorPhoto().startByBody(this, paths) {
            ApiService.api.uploadFile(it.build().parts.toMutableList())
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber<MutableList<PhotoEntity>>(this, { photos ->
                    postFeedback(photos)
                }, {
                    dismissLoading()
                    ToastUtils.textToast(it.message)
                }))
        }
    }

    private fun postFeedback(photos: List<PhotoEntity>?) {
        // The subject is the topic's display value, not its key. attachId joins the uploaded ids
        // with commas: ids a and b give "a,b", and no photos give an empty string.
        val param = HttpParam.valueOf(
            "email" to feedbackEmail(),
            "username" to UserManager.instance.user?.username,
            "subject" to TypeConfig.instance.typeFeedback.getValueByKey(topicSubject),
            "content" to details.text.toString(),
            "attachId" to photos.orEmpty().joinToString(",") { it.attachId }
        )
        ApiService.api.feedback(param)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<FeedbackEntity>(this, {
                // The screen closes only when the user taps OK. On an error it stays open with the
                // form as typed.
                CustomAlertDialog(this,
                    title = string(CommonR.string.feedback_success_title),
                    content = string(CommonR.string.feedback_success_content),
                    rightText = string(CommonR.string.label_ok),
                    rightAction = { finish() }).show()
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CODE_PHOTO || resultCode != Activity.RESULT_OK) return
        val list = data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
        if (list.isNullOrEmpty()) return
        selectedAssetList.clear()
        selectedAssetList.addAll(list)
        addPhotoTitle.text = string(CommonR.string.add_photo_0_4, selectedAssetList.size)
        // With four photos picked, the grid is full and gets no add tile. With three, the tile
        // goes in at index 0, making four items in all.
        if (selectedAssetList.size < MAX_PHOTO_COUNT) {
            selectedAssetList.add(0, AssetEntity(GalleryAdapter.PHOTO_PLACE_HOLDER))
        }
        galleryAdapter.setList(selectedAssetList)
    }

    companion object {
        private const val REQUEST_CODE_PHOTO = 1001
        /**
         * Used as the gallery's selection limit, the grid's column count and the adapter's item
         * cap.
         */
        private const val MAX_PHOTO_COUNT = 4
    }
}
