/*
 * Lets the user submit a social-media badge verification made of a profile URL and up to four
 * screenshots. initView reads the badge name, tip, type, stored URL, status and earlier
 * attachments from the intent, builds the photo grid, seeds it with earlier attachments when the
 * status is "1", and prefills the URL field. The photos list starts with a "photo_placeHolder"
 * entry that the grid shows as the add tile, and new entries are inserted before it, so
 * photos.lastIndex is the number of real photos. Gallery results and deletions edit photos and
 * then re-run checkSendEnable. Sending uploads any new local files first, then submits the URL
 * with the comma-joined attachment ids.
 */
package com.ralrofen.module_center.social_badges

import android.content.Intent
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.webkit.URLUtil
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.SocialBadgesAttachmentEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.SocialMediaCertificationEvent
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.net.ApiService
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
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R
import com.ralrofen.module_center.morestory.MoreInfoStoryGalleryAdapter
import java.io.File

class SocialMediaBadgesDetailActivity: BaseActivity() {

    private val tipContent by bind<TextView>(R.id.tv_badges_content)
    private val socialMediaUrl by bind<EditText>(R.id.et_network_content)
    private val recyclerPicture by bind<RecyclerView>(R.id.recycler_picture)
    /**
     * Working list behind the grid: earlier attachment URLs or new local file paths, followed by
     * the placeholder add tile. New entries go at lastIndex so the placeholder stays last.
     */
    private var photos = mutableListOf<String>("photo_placeHolder")
    /**
     * Snapshot of the grid after earlier attachments were loaded; checkSendEnable compares photos
     * to it to tell whether the photo set changed.
     */
    private var photosBefore = mutableListOf<String>("photo_placeHolder")
    private var photoAdapter: MoreInfoStoryGalleryAdapter? = null
    private val tvAddPhotoTitle by bind<TextView>(R.id.add_photo_title)
    private val btnSend by bind<Button>(R.id.btn_send)
    private var title = ""
    private var tip = ""
    private var itemType = ""
    /**
     * URL the badge was stored with; checkSendEnable requires the typed URL or the photos to
     * differ from this starting state.
     */
    private var itemUrl = ""
    /**
     * Status from the caller: "1" keeps and re-sends earlier attachments, "2" and "-1" submit only
     * new photos, and any other value makes the send button do nothing.
     */
    private var itemStatus = ""
    private val urlTips by bind<TextView>(R.id.url_tips)
    /**
     * Earlier attachments. deleteTip removes entries by grid index, which works because they fill
     * the first grid positions in the same order.
     */
    private var attachment = mutableListOf<SocialBadgesAttachmentEntity>()

    override fun getLayoutId(): Int = R.layout.activity_social_media_badges_detail

    override fun initView() {
        title = intent.getStringExtra("ITEM_NAME") ?: ""
        tip = intent.getStringExtra("ITEM_TIP") ?: ""
        itemType = intent.getStringExtra("ITEM_TYPE") ?: ""
        itemUrl = intent.getStringExtra("ITEM_URL") ?: ""
        itemStatus = intent.getStringExtra("ITEM_STATUS") ?: ""
        attachment = intent.getParcelableArrayListExtra<SocialBadgesAttachmentEntity>("ITEM_ATTACHMENTS") ?: mutableListOf()
        // Earlier attachments only matter when resubmitting with status "1"; otherwise they are
        // dropped, so they are neither shown nor sent.
        attachment = if (itemStatus == "1"){
            attachment
        }else mutableListOf()
        // The counter starts at 0; every later update passes photos.lastIndex, the real photo
        // count.
        tvAddPhotoTitle.text = string(com.ralrofen.common.R.string.screenshots_0_4, 0)
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        // The twitter badge gets a separate display title; every other badge shows its own name,
        // upper-cased.
        val showTitle = if (title == string(com.ralrofen.common.R.string.social_media_badges_twitter)) {
            string(com.ralrofen.common.R.string.social_media_badges_twitter_title)
        } else title
        toolbar.center(showTitle.uppercase())
        tipContent.text = tip
        // initPicture must run before initBeforePicture, whose setList goes through photoAdapter
        // and would be skipped while that field is still null.
        initPicture()
        initBeforePicture()
        initInputUrl()
        btnSend.click{ sendSocialVerify() }
    }


    private fun initInputUrl(){
        socialMediaUrl.apply {
            // The hint follows the badge name; names matching none of the listed strings get the
            // generic hint built from the lower-cased title.
            hint = when(title){
                string(com.ralrofen.common.R.string.social_media_badges_other) -> {
                    string(com.ralrofen.common.R.string.social_media_badges_detail_url_hint,"xxx","xxx")
                }
                string(com.ralrofen.common.R.string.social_media_badges_tiktok) -> {
                    string(com.ralrofen.common.R.string.social_media_badges_detail_url_hint,title.lowercase(), "@xxx")
                }
                string(com.ralrofen.common.R.string.social_media_badges_twitter) -> {
                    "example: https://x.com/ xxx"
                }
                else -> {
                    string(com.ralrofen.common.R.string.social_media_badges_detail_url_hint,title.lowercase(),"xxx")
                }
            }
            // Blocks emoji and caps the URL at 300 characters.
            filters = arrayOf(EmojiInputFilter(),InputFilter.LengthFilter(300))
            addTextChangedListener(object : TextWatcher {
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
                    urlTips.visible((s == null || s.isNotEmpty()) && (!checkInputUrl(s.toString()) || !URLUtil.isNetworkUrl(s.toString())))
                    checkSendEnable()
                }
            })
            // The watcher is attached before this setText, so prefilling also runs
            // checkSendEnable. The stored URL is prefilled only when it starts with this badge's
            // prefix, and the button stays disabled until the URL or the photos change.
            if (itemStatus == "1" && checkBeforeUrl()){
                setText(subStringUrlAfter(itemUrl))
            }
            keepOriginTextSize(14f)
        }
    }

    /**
     * For status "1", inserts each earlier attachment URL before the placeholder in both photos
     * and photosBefore, so the two lists stay equal until the user edits the grid. For example,
     * two attachments give [a, b, placeholder] and a counter of 2.
     */
    private fun initBeforePicture(){
        if (itemStatus == "1" && attachment.isNotEmpty()){
            // Insert before the trailing add-photo placeholder
            attachment.forEach {
                photos.add(photos.lastIndex,it.url)
                photosBefore.add(photosBefore.lastIndex,it.url)
            }
            photoAdapter?.setList(photos)
            tvAddPhotoTitle.text = string(com.ralrofen.common.R.string.screenshots_0_4, photos.lastIndex)
        }
    }

    private fun sendSocialVerify(){
        when(itemStatus){
            "1" ->{
                // Keeps only entries that are existing local files. Earlier attachment URLs and
                // the placeholder drop out here, because those attachments are sent by id instead.
                val lastRegexPhoto = photos.filter {
                    val file = File(it)
                    return@filter file.isFile
                }
                val uploadPhoto = lastRegexPhoto.filter {
                    it != "photo_placeHolder" && File(it).isFile
                }
                // With no new local files nothing is uploaded, and only the kept earlier
                // attachments are submitted.
                if (photos.isEmpty() || uploadPhoto.isEmpty()){
                    sendCertification(null, attachment)
                }else{
                    showLoading()
                    // Compresses the new files, builds the multipart body and uploads its parts.
                    // The returned PhotoEntity list is then submitted together with the earlier
                    // attachments; on failure the error is toasted and nothing is submitted.
                    CompressorPhoto().startByBody(this, uploadPhoto){
                        ApiService.getApi().uploadFile(it.build().parts.toMutableList()).compose(RxUtil.ioMain())
                                .subscribe(HttpResultSubscriber(this@SocialMediaBadgesDetailActivity, {
                                    dismissLoading()
                                    sendCertification(it, attachment)
                                }, {
                                    ToastUtils.textToast(it.message)
                                    dismissLoading()
                                }))
                    }
                }
            }
            "2","-1" -> {
                // Statuses "2" and "-1" are fresh submissions, so no earlier attachments are
                // passed along.
                val uploadPhoto = photos.filter { it != "photo_placeHolder" && File(it).isFile }
                if (photos.isEmpty() || uploadPhoto.isEmpty()){
                    sendCertification(null,null)
                }else{
                    showLoading()
                    CompressorPhoto().startByBody(this, uploadPhoto){
                        ApiService.getApi().uploadFile(it.build().parts.toMutableList()).compose(RxUtil.ioMain())
                                .subscribe(HttpResultSubscriber(this@SocialMediaBadgesDetailActivity, {
                                    dismissLoading()
                                    sendCertification(it, null)
                                }, {
                                    ToastUtils.textToast(it.message)
                                    dismissLoading()
                                }))
                    }
                }
            }
        }
    }

    /**
     * Builds the comma-joined id string with new upload ids first and earlier attachment ids
     * after; for example, uploads 7 and 8 plus earlier 3 give "7,8,3", and with neither list the
     * string is empty. On success it posts SocialMediaCertificationEvent so listeners can refresh,
     * then closes the screen; on failure it only toasts and stays open.
     */
    private fun sendCertification(photoEntity: List<PhotoEntity>?, beforeAttachmentEntity: List<SocialBadgesAttachmentEntity>?){
        val list = mutableListOf<Any>()
        if(photoEntity != null && photoEntity.isNotEmpty()){
            val tempResult = photoEntity.map { it.attachId }
            list.addAll(tempResult)
        }
        if (beforeAttachmentEntity != null && beforeAttachmentEntity.isNotEmpty()){
            val tempResult = beforeAttachmentEntity.map { it.attach_id }
            list.addAll(tempResult)
        }
        val photoId = list.joinToString(",")
        // The URL is trimmed, matching what checkSendEnable validated.
        ApiService.getApi().submitSocialBadges(socialMediaUrl.text.trim().toString(),photoId,itemType).compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(HttpResultSubscriber(null, {
                    EventBusHelper.post(SocialMediaCertificationEvent())
                    finish()
                }, {
                    ToastUtils.textToast(it.message)
                }))

    }

    private fun checkSendEnable(){
        socialMediaUrl.text.trim().toString().let {
            // Enabled only when something changed against the starting state and the trimmed URL
            // is a non-empty http/https URL that passes the badge's prefix check. Adding a photo
            // and then deleting it makes the lists equal again, which disables the button.
            btnSend.isEnabled = (itemUrl != it || photos != photosBefore) && it.isNotEmpty() && URLUtil.isNetworkUrl(it) && checkInputUrl(it)
        }
    }

    /**
     * True when the stored URL starts with the prefix for this badge's name; an unlisted name
     * gives false, so no stored URL is prefilled.
     */
    private fun checkBeforeUrl():Boolean{
        when(title){
            string(com.ralrofen.common.R.string.social_media_badges_tiktok) -> {
                if (itemUrl.startsWith(TIKTOK_URL_PREFIX))
                    return true
            }
            string(com.ralrofen.common.R.string.social_media_badges_facebook) -> {
                if (itemUrl.startsWith(FACEBOOK_URL_PREFIX))
                    return true
            }
            string(com.ralrofen.common.R.string.social_media_badges_youtube) -> {
                if (itemUrl.startsWith(YOUTUBE_URL_PREFIX))
                    return true
            }
            string(com.ralrofen.common.R.string.social_media_badges_twitter) -> {
                if (itemUrl.startsWith(X_URL_PREFIX))
                    return true
            }
            string(com.ralrofen.common.R.string.social_media_badges_instagram) -> {
                if (itemUrl.startsWith(INSTAGRAM_URL_PREFIX))
                    return true
            }
            string(com.ralrofen.common.R.string.social_media_badges_other) -> {
                if (itemUrl.startsWith(BASE_URL_PREFIX))
                    return true
            }
        }
        return false
    }

    private fun checkInputUrl(url: String):Boolean{
        when(title){
            string(com.ralrofen.common.R.string.social_media_badges_tiktok) -> {
                if (url.startsWith(TIKTOK_URL_PREFIX) && url.length > 23)
                    return true
            }
            string(com.ralrofen.common.R.string.social_media_badges_facebook) -> {
                if (url.startsWith(FACEBOOK_URL_PREFIX) && url.length > 25)
                    return true
            }
            string(com.ralrofen.common.R.string.social_media_badges_youtube) -> {
                if (url.startsWith(YOUTUBE_URL_PREFIX) && url.length > 24)
                    return true
            }
            string(com.ralrofen.common.R.string.social_media_badges_twitter) -> {
                if (url.startsWith(X_URL_PREFIX) && url.length > 14)
                    return true
            }
            string(com.ralrofen.common.R.string.social_media_badges_instagram) -> {
                if (url.startsWith(INSTAGRAM_URL_PREFIX) && url.length > 26)
                    return true
            }
            string(com.ralrofen.common.R.string.social_media_badges_other) -> {
                if (url.startsWith(BASE_URL_PREFIX) && url.length > 12)
                    return true
            }
        }
        return false
    }

    /**
     * Returns the URL unchanged when it starts with this badge's prefix and an empty string
     * otherwise. It only runs after checkBeforeUrl has passed the same test, so initInputUrl gets
     * the full stored URL.
     */
    private fun subStringUrlAfter(url: String): String {
        when(title){
            string(com.ralrofen.common.R.string.social_media_badges_tiktok) -> {
                if (url.startsWith(TIKTOK_URL_PREFIX))
                    return url
            }
            string(com.ralrofen.common.R.string.social_media_badges_facebook) -> {
                if (url.startsWith(FACEBOOK_URL_PREFIX))
                    return url
            }
            string(com.ralrofen.common.R.string.social_media_badges_youtube) -> {
                if (url.startsWith(YOUTUBE_URL_PREFIX))
                    return url
            }
            string(com.ralrofen.common.R.string.social_media_badges_twitter) -> {
                if (url.startsWith(X_URL_PREFIX))
                    return url
            }
            string(com.ralrofen.common.R.string.social_media_badges_instagram) -> {
                if (url.startsWith(INSTAGRAM_URL_PREFIX))
                    return url
            }
            string(com.ralrofen.common.R.string.social_media_badges_other) -> {
                if (url.startsWith(BASE_URL_PREFIX))
                    return url
            }
        }
        return ""
    }

    private fun initPicture(){
        // The adapter is capped at MAX_SELECT_PHOTOS and is given photos with the placeholder
        // included; add taps open the gallery and delete taps ask for confirmation.
        val photoAdapter = MoreInfoStoryGalleryAdapter(MAX_SELECT_PHOTOS,true).apply {
            setList(photos)
            setAddItemClick { jumpAddPhoto() }
            setDeleteClick { path, position -> deleteTip(path,position) }
        }
        this.photoAdapter = photoAdapter
        recyclerPicture.apply {
            // Three-column grid with 10dp gaps between items.
            layoutManager = GridLayoutManager(this@SocialMediaBadgesDetailActivity, 3)
            adapter = photoAdapter
            addGridItemDecoration(10.dp2Px(), 10.dp2Px())
        }
    }

    private fun jumpAddPhoto() {
        // Remaining slots: with 1 photo, lastIndex is 1, so the gallery may pick up to 3.
        val maxSelectSize = MAX_SELECT_PHOTOS - photos.lastIndex
        // The gallery opens only after photo permission is granted, with select_type 1. Its result
        // comes back through onActivityResult with request code 10001.
        PermissionHelper.requestByPhoto(this) {
            "/common/gallery".go(this, 10001) {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withInt("max_selected_size", maxSelectSize)
                withIntegerArrayList("select_type", arrayListOf(1))
                withBoolean("trimmable", true)
            }
        }
    }

    /**
     * Asks for confirmation, then removes the entry by path from both the adapter and photos, and
     * refreshes the counter and the send button.
     */
    private fun deleteTip(path: String,index: Int){
        CustomAlertDialog(
                this,
                "",
                string(R.string.label_delete_photo_tip),
                string(com.ralrofen.common.R.string.label_yes),
                string(com.ralrofen.common.R.string.label_cancel),
                rightAction = {
                    if (itemStatus != "1") {
                        photoAdapter?.remove(path)
                        photos.remove(path)
                    }
                    when(itemStatus){
                        "1" -> {
                            // index is read from photos before removal. Earlier attachments fill
                            // the first grid positions in attachment order, so a non-file entry at
                            // index i is attachment[i] and is dropped from the attachments sent
                            // later; a local file is only removed from the grid.
                            if (attachment.isNotEmpty()){
                                if (File(photos[index]).isFile){
                                    photoAdapter?.remove(path)
                                    photos.remove(path)
                                }else{
                                    photoAdapter?.remove(path)
                                    photos.remove(path)
                                    attachment.removeAt(index)
                                }
                            }else{
                                photoAdapter?.remove(path)
                                photos.remove(path)
                            }
                        }
                        else -> {
                            photoAdapter?.remove(path)
                            photos.remove(path)
                        }
                    }
                    tvAddPhotoTitle.text = string(com.ralrofen.common.R.string.screenshots_0_4, photos.lastIndex)
                    checkSendEnable()
                },
                canceledOutSide = false
        ).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results from the gallery request started in jumpAddPhoto are handled.
        if (requestCode == 10001 && resultCode == RESULT_OK) {
            data.handelResult()
        }
    }

    /**
     * Reads the picked assets; a null intent or a missing list ends here. A list is applied only
     * when its first asset has type 1. Each path already in photos is toasted and skipped, the
     * rest are inserted before the placeholder, and then the counter and the send button are
     * refreshed.
     */
    private fun Intent?.handelResult() {
        val result = this
                ?.extras
                ?.getParcelableArrayList<AssetEntity>("selected_assets") ?: return
        if (result.isNotEmpty() && result[0].type == 1) {
            result.map {
                if (photos.contains(it.path)) {
                    ToastUtils.textToast(com.ralrofen.common.R.string.moment_photo_has_exist)
                }else
                    photos.add(photos.lastIndex, it.path)
                photoAdapter?.setList(photos)
            }
            photoAdapter?.setList(photos)
            tvAddPhotoTitle.text = string(com.ralrofen.common.R.string.screenshots_0_4, photos.lastIndex)
            checkSendEnable()
        }
    }

    /**
     * URL prefixes matched against the badge name in checkBeforeUrl, checkInputUrl and
     * subStringUrlAfter; BASE_URL_PREFIX serves the "other" badge.
     */
    companion object{
        const val FACEBOOK_URL_PREFIX = "https://www.facebook.com/"
        const val TIKTOK_URL_PREFIX = "https://www.tiktok.com/"
        const val YOUTUBE_URL_PREFIX = "https://www.youtube.com/"
        const val X_URL_PREFIX = "https://x.com/"
        const val INSTAGRAM_URL_PREFIX = "https://www.instagram.com/"
        const val BASE_URL_PREFIX = "https://www."
        /**
         * Maximum screenshots per submission, used both as the adapter cap and to compute the
         * gallery's remaining slots.
         */
        const val MAX_SELECT_PHOTOS = 4
    }
}
