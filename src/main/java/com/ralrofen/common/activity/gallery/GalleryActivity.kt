/*
 * An Android screen shows a paged grid of on-device images and videos, lets the user pick some up
 * to a limit, and hands the picks back to the caller. initView reads the launch extras, sets the
 * toolbar and builds the grid, which starts with two fixed camera and folder cells ahead of the
 * loaded assets; each load-more appends another page. Taps route by item type to the selection
 * toggles, a capture screen or a folder screen, and those screens' results are merged in
 * onActivityResult. The selects list is shared with the inner adapter, which reads it to draw
 * badges and masks, so each change to it is followed by a full redraw. Upload either returns the
 * selection at once or first sends an over-long video to a trim screen.
 */
package com.ralrofen.common.activity.gallery

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hjq.permissions.OnPermissionCallback
import com.ralrofen.common.R
import com.ralrofen.common.dialog.CustomAlertDialog2
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.picker.MediaPickerHelper
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.yes
import com.ralrofen.libs.gallery.GallerySource
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.permission.PermissionFactor
import com.scwang.smart.refresh.layout.SmartRefreshLayout

class GalleryActivity : BaseActivity() {

    companion object {
        /**
         * Number of assets asked for per page; a page that comes back shorter than this turns
         * load-more off.
         */
        const val pageSize = 50
        /**
         * Used both as the grid item type of the fixed cells and as request codes for the screens
         * they open. The values are kept apart from the asset types 1 (image) and 2 (video).
         */
        const val typeCamera = 100002
        const val typeFolder = 100001
        /**
         * Request code for the trim screen, matched in onActivityResult.
         */
        private const val trimVideo = 100003
    }

    private val titleTv by bind<TextView>(R.id.title)
    private val recycler by bind<RecyclerView>(R.id.recycler)
    private val refreshLayout by bind<SmartRefreshLayout>(R.id.refresh_layout)
    private val uploadBtn by bind<TextView>(R.id.upload)

    /**
     * Zero-based page index passed to loadAssetEntity and advanced after each delivered page.
     */
    private var page = 0

    /**
     * Asset types that may be listed and picked, where 1 is image and 2 is video; replaced in
     * initArgs, with both types as the fallback.
     */
    private var selectTypes = arrayListOf<Int>()
    /**
     * The same list object becomes the adapter's data, so index 0 is the camera cell, index 1 the
     * folder cell, and loaded assets follow.
     */
    private val assets: MutableList<AssetEntity> = arrayListOf()

    /**
     * Ordered selection; the adapter shows each picked item's position in it as a 1-based badge
     * number.
     */
    var selects = arrayListOf<AssetEntity>()
    var maxSelectNum: Int = 1

    private var openFromChat = false

    /**
     * Duration limits are in seconds here, while asset durations are compared after dividing by
     * 1000.
     */
    var maxDurationSeconds = 30
    var minDurationSeconds = 10

    private var showtext: Boolean = true
    private var title = ""
    private var useIdCamera = false

    private var trimmable: Boolean = false

    /**
     * Created lazily on first access in initRecyclerView, which runs after initArgs, so the
     * adapter receives the list from the extras rather than the empty initial one.
     */
    private val galleryAdapter by lazy {
        GalleryAdapter(selectTypes).apply {
            setOnItemClickListener { _, _, position ->
                when (getItem(position).type) {
                    1 -> {
                        selectImage(assets[position])
                    }

                    2 -> {
                        selectVideo(assets[position])
                    }

                    typeCamera -> {
                        if (useIdCamera) {
                            takeIDCapture()
                        } else {
                            takeCapture()
                        }
                    }

                    typeFolder -> {
                        // The folder screen gets the current limits and selection, and its pick
                        // comes back under the typeFolder request code as "folder_result".
                        go("/common/albumFolder", this@GalleryActivity, typeFolder) {
                            withInt("max_selected_size", maxSelectNum)
                            withParcelableArrayList("selected_assets", selects)
                            withIntegerArrayList("select_type", selectTypes)
                            withInt("min_duration", minDurationSeconds)
                            withInt("max_duration", maxDurationSeconds)
                            withString("gallery_title", title)
                            // Chat mode passes the same 200 minimum image size strings that
                            // loadPhotos uses for its own query.
                            if (openFromChat) {
                                withString("minImageHeight", "200")
                                withString("minImageWidth", "200")
                            }
                        }
                    }
                }
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_add_gallery

    override fun initView() {
        initArgs()
        initToolBar()
        initRecyclerView()

        // Does nothing while the selection is empty. A single picked video longer than the maximum
        // goes to the trim screen first; for example a duration of 45000 gives 45, which exceeds
        // 30. Integer division means 30999 gives 30, so that video is returned without trimming.
        uploadBtn.click {
            if (selects.isNotEmpty()) {
                if (trimmable && selects[0].type == 2 && selects[0].duration / 1000 > maxDurationSeconds) {
                    // The trim screen gets its maximum in milliseconds (30 becomes 30000) but its
                    // minimum in seconds.
                    go("/recordVideo/edit", this@GalleryActivity, trimVideo) {
                        withString("video_path", selects[0].path)
                        withBoolean("by_result", true)
                        withInt("min_duration", minDurationSeconds)
                        withInt("max_duration", maxDurationSeconds * 1000)
                    }
                } else {
                    // The selection is delivered twice, as the activity result and through the
                    // MediaPickerHelper singleton, before the screen closes.
                    val intent = Intent()
                    intent.putParcelableArrayListExtra("selected_assets", selects)
                    setResult(Activity.RESULT_OK, intent)
                    MediaPickerHelper.getInstance().setMediaChooseResult(selects)
                    finish()
                }
            }
        }
    }

    /**
     * Must run before the toolbar and grid are built, since both read these fields. Each value
     * falls back when there are no extras at all or when the key is absent.
     */
    private fun initArgs() {
        showtext = intent.extras?.getBoolean("text_show", false) ?: false
        maxSelectNum = intent.extras?.getInt("max_selected_size", 1) ?: 1
        selects = intent.extras?.getParcelableArrayList("selected_assets") ?: arrayListOf()
        selectTypes = intent.extras?.getIntegerArrayList("select_type") ?: arrayListOf(1, 2)
        useIdCamera = intent.extras?.getBoolean("use_id_camera", false) ?: false
        // The fallbacks of 10 and 30 apply when there are no extras or the keys are missing.
        minDurationSeconds = intent.extras?.getInt("min_duration", 10) ?: 10
        maxDurationSeconds = intent.extras?.getInt("max_duration", 30) ?: 30
        openFromChat = intent.extras?.getBoolean("open_from_chat", false) ?: false
        title = intent.extras?.getString("gallery_title", "") ?: ""
        trimmable = intent.extras?.getBoolean("trimmable", false) ?: false
    }

    private fun initToolBar() {
        getToolbar().left(R.drawable.icon_back).click { finish() }

        // An explicit title wins; otherwise the text depends on whether video is allowed, then on
        // whether more than one pick is allowed.
        titleTv.text = when {
            title.isNotEmpty() -> title

            selectTypes.contains(2) ->
                string(R.string.title_add_photos_or_video)

            maxSelectNum > 1 -> string(R.string.title_add_photos)
            else -> string(R.string.label_add_photo)
        }

        updateUploadState()
    }

    /**
     * The button is enabled and shown in white only while something is selected. The denominator
     * drops to 1 once a video is picked; for example, with a limit of 9 and one video selected it
     * reads "UPLOAD ( 1 / 1 )".
     */
    private fun updateUploadState() {
        if (selects.isNotEmpty()) {
            uploadBtn.setTextColor(color(this, R.color.white))
            uploadBtn.isEnabled = true
        } else {
            uploadBtn.isEnabled = false
            uploadBtn.setTextColor(color(this, R.color.text_theme))
        }
        uploadBtn.isEnabled = selects.isNotEmpty()
        val maxNum = if (isSelectedVideo()) 1 else maxSelectNum
        if (openFromChat) {
            uploadBtn.text = "SEND ( ${selects.size} / $maxNum )"
        } else {
            uploadBtn.text = "UPLOAD ( ${selects.size} / $maxNum )"
        }
    }

    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "INVISIBLE_SETTER")
    private fun initRecyclerView() {
        // A four-column grid with 10 dp spacing. The fixed cells are added before the data is
        // attached so that they come before any loaded asset.
        recycler.addGridItemDecoration(10.dp2Px(), 10.dp2Px(), true, true, true)
        recycler.layoutManager = GridLayoutManager(recycler.context, 4)
        recycler.adapter = galleryAdapter
        loadBaseStart()
        // The optional notice header is added only when the "text_show" extra is set.
        showtext.yes {
            val inflate = LayoutInflater.from(this).inflate(R.layout.item_photo_attention, null)
            galleryAdapter.addHeaderView(inflate, 0, 1)
        }
        // An empty 200 dp footer leaves space below the last row of thumbnails.
        galleryAdapter.addFooterView(View(this).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200.dp2Px()) })

        // Pull-to-refresh is off; only load-more at the bottom fetches further pages.
        refreshLayout.setEnableRefresh(false)
        refreshLayout.setOnLoadMoreListener {
            loadPhotos()
            refreshLayout.finishLoadMore()
        }
        // Attaches the shared assets list as the adapter data before the first page is requested.
        galleryAdapter.data = assets
        updateView()
        loadPhotos()
    }

    // The camera and folder entries always occupy the first two grid cells.
    private fun loadBaseStart() {
        // Each fixed cell gets its type negated as its id, here -100002 and -100001, so the two
        // differ.
        assets.add(0, AssetEntity(typeCamera, -typeCamera.toLong()))
        assets.add(1, AssetEntity(typeFolder, -typeFolder.toLong()))
    }

    private fun loadPhotos() {
        // Trimmable videos may be up to ten times longer than the allowed duration.
        val maxDuration: Int = (if (trimmable) {
            10
        } else {
            1
        }) * maxDurationSeconds
        // In chat mode the two "200" arguments are passed as image size limits; otherwise no limit
        // is passed.
        GallerySource(
            this, selectTypes,
            maxDuration,
            minDurationSeconds,
            if (openFromChat) "200" else null,
            if (openFromChat) "200" else null
        ).loadAssetEntity(page, pageSize) {
            // Appends the page after the fixed cells and the earlier pages, redraws, then advances
            // the page index. For example, a page of 37 items is shorter than 50, so no further
            // load is offered.
            assets.addAll(it)
            updateView()
            page++
            if (it.size < pageSize) {
                refreshLayout.setEnableLoadMore(false)
            }
        }
    }

    /**
     * Refuses when a video is already picked or the photo limit is reached, since a capture would
     * add another item. Otherwise it asks for storage plus camera permission and opens the ID
     * capture screen only when all of them are granted; its result arrives under typeCamera.
     */
    private fun takeIDCapture() {
        if (isSelectedVideo()) {
            ToastUtils.textToast("You can only add up to 1 video.")
            return
        }
        if (selects.size == maxSelectNum) {
            if (maxSelectNum == 1) {
                ToastUtils.textToast("You can only add up to 1 photo")
            } else {
                ToastUtils.textToast("You can only add up to $maxSelectNum photos.")
            }
            return
        }
        PermissionHelper.requestStorage(this, {
            add(Manifest.permission.CAMERA)
        }, object : OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                if (allGranted) {
                    go("/user/customVerifyIdPreview", this@GalleryActivity, typeCamera)
                }
            }

            // A refusal shows a dialog whose allow button sends the user to the system permission
            // settings.
            override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                super.onDenied(permissions, doNotAskAgain)
                CustomAlertDialog2(this@GalleryActivity) {
                    setTitle(string(R.string.permission_camera_title))
                    setContent(string(R.string.permission_camera_content, string(R.string.app_name)))
                    setPositiveButton(CustomAlertDialog2.ActionButton().apply {
                        text = string(R.string.label_allow)
                        click = {
                            PermissionFactor.goToSettingAccessPermission(this@GalleryActivity)
                        }
                    })
                    setUppercase(true)
                }.show()
            }
        })

    }

    /**
     * Same guards and permission flow as takeIDCapture, but it opens the general capture screen
     * with the set of types it may produce.
     */
    private fun takeCapture() {
        if (isSelectedVideo()) {
            ToastUtils.textToast("You can only add up to 1 video.")
            return
        }
        if (selects.size == maxSelectNum) {
            if (maxSelectNum == 1) {
                ToastUtils.textToast("You can only add up to 1 photo")
            } else {
                ToastUtils.textToast("You can only add up to $maxSelectNum photos.")
            }
            return
        }
        PermissionHelper.requestStorage(this, {
            add(Manifest.permission.CAMERA)
        }, object : OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                if (allGranted) {
                    // Photos are offered while photos are allowed and room remains, and video only
                    // while nothing is selected. With types [1, 2], a limit of 9 and one photo
                    // picked, the result is [1]; with nothing picked it is [1, 2].
                    val selectType = arrayListOf<Int>()
                    if (selectTypes.contains(1) && selects.size < maxSelectNum) {
                        selectType.add(1)
                    }

                    if (selects.size == 0 && selectTypes.contains(2)) {
                        selectType.add(2)
                    }
                    go("/common/galleryCamera", this@GalleryActivity, typeCamera) {
                        withIntegerArrayList("select_type", selectType)
                        withInt("min_duration", minDurationSeconds)
                        withInt("max_duration", maxDurationSeconds)
                    }
                }
            }

            override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                super.onDenied(permissions, doNotAskAgain)
                CustomAlertDialog2(this@GalleryActivity) {
                    setTitle(string(R.string.permission_camera_title))
                    setContent(string(R.string.permission_camera_content, string(R.string.app_name)))
                    setPositiveButton(CustomAlertDialog2.ActionButton().apply {
                        text = string(R.string.label_allow)
                        click = {
                            PermissionFactor.goToSettingAccessPermission(this@GalleryActivity)
                        }
                    })
                    setUppercase(true)
                }.show()
            }
        })

    }

    /**
     * Toggles an image in or out of the selection. It is ignored while a video is picked, and it
     * adds only below the limit. The upload button is refreshed even when nothing changed.
     */
    private fun selectImage(assetEntity: AssetEntity) {
        if (!isSelectedVideo()) {
            val selectedSize = selects.size
            if (selects.contains(assetEntity)) {
                selects.remove(assetEntity)
                updateView()
            } else {
                if (selectedSize < maxSelectNum) {
                    selects.add(assetEntity)
                    updateView()
                }
            }
        }
        updateUploadState()
    }

    /**
     * Toggles a video; one can be added only when the selection is empty, so a tapped video is
     * always the sole pick.
     */
    private fun selectVideo(assetEntity: AssetEntity) {
        val selectedSize = selects.size
        if (selects.contains(assetEntity)) {
            selects.remove(assetEntity)
            updateView()
        } else {
            if (selectedSize == 0) {
                selects.add(assetEntity)
                updateView()
            }
        }
        updateUploadState()
    }

    private fun isSelectedVideo() = selects.any { it.type == 2 }

    /**
     * All three branches follow the request codes used in the go calls above.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == typeCamera && resultCode == RESULT_OK) {
            data?.extras?.getParcelable<AssetEntity>("camera_result")?.let {
                // A captured asset is placed at index 2, right after the fixed cells, and is
                // selected at once.
                assets.add(2, it)
                selects.add(it)
                updateView()
            }
            updateUploadState()

        } else if (requestCode == typeFolder && resultCode == RESULT_OK) {
            data?.extras?.getParcelableArrayList<AssetEntity>("folder_result")?.let {
                // The folder screen's list replaces the selection wholesale; the adapter reads
                // selects through the activity, so it sees the new list.
                selects = it
                updateView()
            }
            updateUploadState()

        } else if (requestCode == trimVideo && resultCode == 1001) {
            val extras = data?.extras?.getString("video_path")
            if (extras != null) {
                selects[0].path = extras
            }
            val intent = Intent()
            intent.putParcelableArrayListExtra("selected_assets", selects)
            setResult(Activity.RESULT_OK, intent)
            MediaPickerHelper.getInstance().setMediaChooseResult(selects)
            finish()

        }
    }

    /**
     * A full redraw is needed because removing one pick renumbers the badges of the others and
     * changes which cells are masked.
     */
    private fun updateView() {
        galleryAdapter.notifyDataSetChanged()
    }

    /**
     * types decides which labels the camera and folder cells show.
     */
    inner class GalleryAdapter(val types: List<Int>) :
        BaseDelegateMultiAdapter<AssetEntity, BaseViewHolder>() {

        init {
            setMultiTypeDelegate(object : BaseMultiTypeDelegate<AssetEntity>() {
                // The view type is the asset's own type field, so the camera and folder cells and
                // the two media kinds each map to a layout, with the camera and folder cells
                // sharing one.
                override fun getItemType(data: List<AssetEntity>, position: Int): Int {
                    return data[position].type
                }
            })
            getMultiTypeDelegate()?.apply {
                addItemType(typeCamera, R.layout.item_gallery_camera)
                addItemType(typeFolder, R.layout.item_gallery_camera)
                addItemType(1, R.layout.item_gallery_image_with_num)
                addItemType(2, R.layout.item_gallery_video)
            }
        }

        private fun isInSelect(assetEntity: AssetEntity): Boolean {
           return selects.contains(assetEntity)
        }

        /**
         * Picked image and video cells show a mask and their 1-based position in selects, found by
         * matching ids; for example, the third pick shows "3".
         */
        override fun convert(holder: BaseViewHolder, item: AssetEntity) {
            when (holder.itemViewType) {
                1 -> {
                    holder.getView<ImageView>(R.id.iv_thumb).load(item.path)
                    val maskBg = holder.getView<View>(R.id.v_mask)
                    val checkNum = holder.getView<TextView>(R.id.gallery_check)
                    val checkBox = holder.getView<View>(R.id.cb_check)
                    if (isInSelect(item)) {
                        maskBg.visibility = View.VISIBLE
                        checkNum.visibility = View.VISIBLE
                        var index = -1
                        for ((i, media) in selects.withIndex()) {
                            if (media.id == item.id) {
                                index = i
                                break
                            }
                        }
                        checkNum.text = (index + 1).toString()
                        checkBox.visibility = View.GONE
                    } else {
                        // An unpicked image shows its check box only while room remains and no
                        // video is picked; otherwise it is masked to show that it cannot be added.
                        if (selects.size != maxSelectNum && !isSelectedVideo()) {
                            maskBg.visibility = View.GONE
                            checkNum.visibility = View.GONE
                            checkBox.visibility = View.VISIBLE
                        } else {
                            maskBg.visibility = View.VISIBLE
                            checkNum.visibility = View.GONE
                            checkBox.visibility = View.GONE
                        }
                    }
                }

                2 -> {
                    holder.getView<ImageView>(R.id.iv_thumb).load(item.path)
                    val maskBg = holder.getView<View>(R.id.v_mask)
                    val checkNum = holder.getView<TextView>(R.id.gallery_check)
                    val checkBox = holder.getView<View>(R.id.cb_check)
                    if (isInSelect(item)) {
                        maskBg.visibility = View.VISIBLE
                        checkNum.visibility = View.VISIBLE
                        var index = -1
                        for ((i, media) in selects.withIndex()) {
                            if (media.id == item.id) {
                                index = i
                                break
                            }
                        }
                        checkNum.text = (index + 1).toString()
                        checkBox.visibility = View.GONE
                    } else {
                        // An unpicked video is masked as soon as anything is selected, in line
                        // with selectVideo.
                        if (selects.size > 0) {
                            maskBg.visibility = View.VISIBLE
                            checkNum.visibility = View.GONE
                            checkBox.visibility = View.GONE
                        } else {
                            maskBg.visibility = View.GONE
                            checkNum.visibility = View.GONE
                            checkBox.visibility = View.VISIBLE
                        }
                    }
                    val duration = holder.getView<TextView>(R.id.duration)
                    duration.text = item.getReformatDuration()
                }

                typeFolder -> {
                    holder.getView<ImageView>(R.id.imgTakePicture).setImageResource(R.drawable.icon_folder)
                    // The folder label changes only when video is the single allowed type.
                    if (types.size == 1 && types.contains(2)) {
                        holder.setText(R.id.tvLabel, string(R.string.label_choose_files))
                    } else {
                        holder.setText(R.id.tvLabel, string(R.string.choose_photo))
                    }
                }

                typeCamera -> {
                    holder.getView<ImageView>(R.id.imgTakePicture).setImageResource(R.drawable.take_a_photo)
                    // When the user's font scale is above 1, the label size is set to 11 divided
                    // by it; for example, a scale of 1.1 gives 10.
                    if (UserManager.getInstance().userSetFontScale > 1.0f) {
                        holder.getView<TextView>(R.id.tvLabel).textSize = 11 / UserManager.getInstance().userSetFontScale
                    }
                    if (types.size == 1 && types.contains(2)) {
                        holder.setText(R.id.tvLabel, string(R.string.label_take_video))
                    } else {
                        holder.setText(R.id.tvLabel, string(R.string.take_photo))
                    }
                }
            }
        }
    }
}
