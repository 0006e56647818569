/*
 * Lets the user edit a volunteer-work story made of text and up to six photos, starting from the
 * content and photo list passed in the launching intent. photoList feeds the grid adapter and ends
 * with a "photo_placeHolder" entry while fewer than six real photos are shown; tapping an item
 * opens the gallery picker, whose result replaces the list in onActivityResult. changeSaveEnable
 * turns the toolbar save action on only when the trimmed text reaches the minimum length and the
 * text or real photos differ from the originals. Saving uploads newly picked photos first, joins
 * their returned ids with the kept original ids, and sends everything through updateVolunteerWork,
 * which updates the cached user, posts a VolunteerWorkEvent and finishes.
 */
package com.ralrofen.user.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.StoryOfCharityEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.VolunteerWorkEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.GalleryAdapter

class EditMyVolunteerWorkActivity : BaseActivity() {
    companion object {
        /**
         * Compared with the trimmed text length; below it the limit tip shows and save stays
         * disabled.
         */
        const val MIN_TEXT_COUNT = 200
        /**
         * Caps the picker selection and decides whether a placeholder is appended: with six real
         * photos none is added.
         */
        const val MAX_PHOTO_COUNT = 6
        /**
         * Category name sent with every update request.
         */
        const val CATEGORY_NAME = "storyOfCharity"
    }

    private val mPhotos by bind<RecyclerView>(R.id.photos)
    private val mPhotosTitle by bind<TextView>(R.id.photos_title)
    private val mEtVolunteer by bind<EditText>(R.id.etVolunteer)
    private val mTvVolunteerCount by bind<TextView>(R.id.tvVolunteerCount)
    private val mTipsLimitCount by bind<TextView>(R.id.tips_limit_count)

    /**
     * Backing list of the grid: real photos followed by at most one placeholder entry, which is
     * skipped wherever real photos are counted or sent.
     */
    private val photoList = arrayListOf<AssetEntity>()

    //原来的照片
    private var oldPhotoList = arrayListOf<AssetEntity>()

    //原来文案
    private var oldContent = ""

    //选中的原本照片
    private val selectOldPhotoList = arrayListOf<AssetEntity>()

    //新添加的照片
    private val addNewPhotoList = arrayListOf<AssetEntity>()

    //保存是否有效
    private var saveEnable: Boolean = false

    //上传保存按钮
    private lateinit var rightSave: TextView

    //适配器
    private lateinit var galleryAdapter: GalleryAdapter


    override fun getLayoutId() = R.layout.activity_my_volunteer_work

    /**
     * The intent extras are read before initPhotoList and initContent use them, and the text
     * watcher is attached after initContent, so setting the original text does not run it; the
     * final changeSaveEnable sets the starting state instead.
     */
    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back)
            .click { onBackPressed() }
        rightSave = toolbar.right(
            getString(R.string.label_save_up),
            padRect = Rect(0, 0, 13, 0)
        ).apply {
            this.letterSpacing = 0.07f
            this.textSize = 16f
            this.typeface = ResourcesCompat.getFont(BaseApplication.gContext, com.ralrofen.libs.R.font.mm_hind_bold)
            // saveEnable is still false here; the call to changeSaveEnable at the end of initView
            // sets the real state.
            this.isEnabled = saveEnable
        }
        rightSave.click {
            // If any real photo remains, uploadPhoto handles kept and new ones; with none left the
            // story is saved with an empty attachment id string.
            if (photoList.any { it.path != "photo_placeHolder" }) uploadPhoto() else {
                showLoading()
                updateVolunteerWork("")
            }
        }
        oldPhotoList = intent.getParcelableArrayListExtra<AssetEntity>("VOLUNTEER_PHOTO_LIST") ?: arrayListOf()
        oldContent = intent.getStringExtra("VOLUNTEER_CONTENT") ?: ""
        initPhotoList()
        initContent()
        mEtVolunteer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // The counter shows the trimmed length, so "  abc " counts as 3; changeSaveEnable
            // recomputes saveEnable, so the assignment in the short-text branch is overwritten
            // right after.
            override fun afterTextChanged(s: Editable?) {
                val len = s.toString().trim().length
                mTvVolunteerCount.text = "$len"
                val color = if (mEtVolunteer.text.length < MIN_TEXT_COUNT) color(com.ralrofen.common.R.color.text_theme) else color(com.ralrofen.common.R.color.text_theme)
                mTvVolunteerCount.setTextColor(color)
                if (s.toString().trim().length < MIN_TEXT_COUNT) {
                    mTipsLimitCount.visible()
                    saveEnable = false
                } else mTipsLimitCount.gone()
                changeSaveEnable()
            }
        })
        changeSaveEnable()
    }

    private fun changeSaveEnable() {
        val count = mEtVolunteer.text
        // Enabled only if the trimmed text has at least 200 characters and either the real photos
        // (compared in order with oldPhotoList) or the raw text differ. For example, 250 unchanged
        // characters with the same photos stay disabled; typing one more character enables save.
        saveEnable = if (count.trim().length >= MIN_TEXT_COUNT) {
            !(oldPhotoList == photoList.filter { it.path != "photo_placeHolder" } && oldContent == mEtVolunteer.text.toString())
        } else false

        if (saveEnable) rightSave.setTextColor(color(com.ralrofen.common.R.color.text_theme))
        else rightSave.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
        rightSave.isEnabled = saveEnable
    }

    /**
     * Fills the editor and counter from the original content; the counter shows "0" when there is
     * none.
     */
    private fun initContent() {
        if (oldContent.isNotEmpty()) {
            mEtVolunteer.setText(oldContent)
            mTvVolunteerCount.text = oldContent.length.toString()
        } else mTvVolunteerCount.text = "0"
        val color = if (oldContent.length < MIN_TEXT_COUNT) color(com.ralrofen.common.R.color.text_theme) else color(com.ralrofen.common.R.color.text_theme)
        mTvVolunteerCount.setTextColor(color)
    }

    /**
     * Builds the starting list in three cases: no originals gives only the placeholder and a title
     * count of 0; one to five originals get a placeholder appended, so 4 originals make 5 entries
     * with title 4; six or more are shown without a placeholder and the title counts all of them.
     */
    private fun initPhotoList() {
        photoList.clear()
        if (oldPhotoList.isEmpty()) {
            photoList.add(AssetEntity("photo_placeHolder"))
            mPhotosTitle.text = string(R.string.title_volunteer_work_photos, photoList.size - 1)
        } else if (oldPhotoList.size < MAX_PHOTO_COUNT) {
            photoList.addAll(oldPhotoList)
            photoList.add(AssetEntity("photo_placeHolder"))
            mPhotosTitle.text = string(R.string.title_volunteer_work_photos, photoList.size - 1)
        } else {
            photoList.addAll(oldPhotoList)
            mPhotosTitle.text = string(R.string.title_volunteer_work_photos, photoList.size)
        }
        // Every item tap opens the picker; deletion asks for confirmation and then refreshes the
        // title and save state.
        galleryAdapter = GalleryAdapter(MAX_PHOTO_COUNT).apply {
            setNewInstance(photoList)
            setItemClick{
                jumpAddPhoto()
            }
            //移除图片
            setDeleteClick{ asset ->
                CustomAlertDialog(
                    context,
                    "",
                    string(com.ralrofen.common.R.string.post_delete_photo_tips),
                    string(com.ralrofen.common.R.string.label_YES),
                    string(com.ralrofen.common.R.string.label_cancel),
                    rightAction = {
                        this.remove(asset)
                        //当移除图片之后，判断之前图片数量是否在6张以内，如果在6张，应添加占位图
                        if (photoList.firstOrNull { it.path == "photo_placeHolder" } == null) {
                            // Deleting from a full list of six leaves no placeholder, so one is
                            // appended to let the user add again; the list is changed directly, so
                            // the adapter is told to redraw.
                            photoList.add(AssetEntity("photo_placeHolder"))
                            galleryAdapter.notifyDataSetChanged()
                        }
                        mPhotosTitle.text =
                            string(R.string.title_volunteer_work_photos, photoList.size - 1)
                        changeSaveEnable()
                    }).show()
            }
        }
        mPhotos.apply {
            // Three-column grid with 10dp spacing in both directions.
            this.layoutManager = GridLayoutManager(this@EditMyVolunteerWorkActivity, 3)
            this.adapter = galleryAdapter
            this.addGridItemDecoration((10).dp2Px(), (10).dp2Px(), false)
        }
    }

    /**
     * Asks for photo permission, then opens the gallery with request code 10001, which
     * onActivityResult matches. The current real photos are passed as preselected, so the picker
     * returns the full new set rather than only additions.
     */
    private fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(this){
            go("/common/gallery", this, 10001) {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withBoolean("review_show", false)
                withInt("max_selected_size", MAX_PHOTO_COUNT)
                withParcelableArrayList(
                    "selected_assets",
                    photoList.filter { it.path != "photo_placeHolder" } as ArrayList<AssetEntity>
                )
                withIntegerArrayList("select_type", arrayListOf(1))
            }
        }
    }

    /**
     * Does nothing unless save is enabled. Splits photoList into kept originals, matched by id
     * against oldPhotoList, and new photos, which are all other non-placeholder entries.
     */
    private fun uploadPhoto() {
        if (!saveEnable) return
        showLoading()
        selectOldPhotoList.clear()
        addNewPhotoList.clear()

        //保留下来的原有照片
        photoList.forEach {
            oldPhotoList.forEach { item ->
                if (it.id == item.id) selectOldPhotoList.add(it)
            }
        }
        photoList.forEach {
            if (!selectOldPhotoList.contains(it))
                if (it.path != "photo_placeHolder") addNewPhotoList.add(it)
        }
        //是否有新增图片
        if (addNewPhotoList.size >= 1) {
            val photo = CompressorPhoto()
            photo.startByBody(
                this,
                addNewPhotoList.map { it.path }
            ) {
                ApiService.api.uploadFile(it.build().parts.toMutableList())
                    .compose(RxUtil.ioMain())
                    .subscribe(
                        HttpResultSubscriber(this@EditMyVolunteerWorkActivity, { uploadIds ->
                            val params = StringBuilder()
                            //原有的ids添加进去
                            if (selectOldPhotoList.size >= 1) {
                                // Kept original ids go first, each followed by a comma.
                                selectOldPhotoList.forEach { asset ->
                                    params.append(asset.id).append(",")
                                }
                            }
                            //上传返回的ids
                            var refresh = false
                            uploadIds.forEach { res ->
                                //判断ids中是否含有上传成功的id
                                if (params.split(",").contains(res.attachId)) {
                                    ToastUtils.textToast(string(R.string.label_upload_same_photo_tip))
                                } else {
                                    params.append(res.attachId).append(",")
                                    refresh = true
                                }
                            }

                            // If every returned id was a duplicate, no update is sent and only the
                            // loading view is hidden.
                            if (!refresh) dismissLoading()
                            else {
                                val ids = if (params.isNotEmpty()) params.removeSuffix(",").toString() else ""
                                updateVolunteerWork(ids)
                            }
                        }, { dismissLoading() })
                    )
            }
        } else {
            // Without new photos, an update is sent only if an original photo was removed or the
            // trimmed text changed; the ids of the kept originals may join to an empty string.
            if (selectOldPhotoList.size < oldPhotoList.size || oldContent != mEtVolunteer.text.toString().trim()) {
                val params = StringBuilder()
                //原有的ids添加进去
                selectOldPhotoList.forEach { asset ->
                    params.append(asset.id).append(",")
                }
                val ids = if (params.isNotEmpty()) params.removeSuffix(",").toString() else ""
                updateVolunteerWork(ids)
            } else dismissLoading()
        }

    }

    /**
     * Hides the keyboard when a touch lands outside the text editor.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        this.hideInputWhenTouchOtherView(
            ev, mutableListOf(mEtVolunteer)
        )
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Asks before leaving if save is enabled, the entry count differs from what initPhotoList
     * built, or the trimmed text changed. For example, 3 originals give 4 expected entries; after
     * one deletion there are 3, so the discard dialog shows.
     */
    override fun onBackPressed() {
        /*
        * 原本图片大小 + 是否等于6 ? 0 ： 1（默认有个addItem）  == 当前选中图片集合大小
        * */
        if (saveEnable || oldPhotoList.size + (if (oldPhotoList.size == MAX_PHOTO_COUNT) 0 else 1) != photoList.size ||
            oldContent != mEtVolunteer.text.toString().trim()
        )
            CustomAlertDialog.getDiscardDialog(this) {
                finish()
            }.show()
        else super.onBackPressed()

    }

    /**
     * Sends the untrimmed text and comma-separated attachment ids as form fields under the story
     * category.
     */
    private fun updateVolunteerWork(selectIds: String) {
        val map = mapOf(
            "categoryName" to CATEGORY_NAME,
            "moreInfoData[content]" to mEtVolunteer.text.toString(),
            "moreInfoData[attachIds]" to selectIds
        )
        ApiService.api.updateMoreInfo(map)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = { ret ->
                AnalysisHelper.logEvent("Update_Profile_Charity_Success")
                val reList = arrayListOf<AssetEntity>()
                ret.attachments.forEach {
                    // Server attachments become AssetEntity items with id and url for the event.
                    reList.add(AssetEntity(it.id.toLong(), it.url))
                }
                UserManager.instance.user?.apply {
                    // Updates the cached user's story with the text and the server's attachment
                    // list.
                    this.storyOfCharity = StoryOfCharityEntity(content = mEtVolunteer.text.toString(), attachments = ret.attachments)
                }
                EventBusHelper.post(VolunteerWorkEvent(reList, mEtVolunteer.text.toString().trim()))
                finish()
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
                dismissLoading()
            }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only OK results for the picker request are handled; a missing or empty selection leaves
        // the list unchanged.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            val selectedAssets: ArrayList<AssetEntity>? = data?.extras?.getParcelableArrayList("selected_assets")
            if (selectedAssets != null && selectedAssets.isNotEmpty()) {
                photoList.clear()
                photoList.addAll(selectedAssets)
                // The title is set before the placeholder is added, so it counts only real photos:
                // 2 selected give title 2 and 3 entries, while 6 selected give title 6 and no
                // placeholder.
                mPhotosTitle.text = string(R.string.title_volunteer_work_photos, photoList.size)
                if (photoList.size < MAX_PHOTO_COUNT) //根据选中图片长度添加占位图
                    photoList.add(AssetEntity("photo_placeHolder"))
                // Hands the rebuilt list to the adapter before save state is recomputed.
                galleryAdapter.setList(photoList)
                changeSaveEnable()
            }
        }
    }
}
