/*
 * A photo-picking screen. It shows a single GalleryFragment page inside a ViewPager2 with a tab
 * indicator, a horizontal strip of the current selection, and a bottom bar that swaps between a
 * tips view and an upload button. Selections arrive as an EventBus List<GalleryModel> and are
 * written into UploadPhotoViewModel.galleryListItem, whose observer refreshes the strip, the count
 * and the bars. Upload either routes to an editor or filter screen, or posts
 * SelectedMutablePhotoEvent and finishes; crop results come back as CropByAddPhotoEvent. The
 * EventBus registration made in initView is released in onDestroy.
 */
package com.ralrofen.common.activity.photo

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.alibaba.android.arouter.launcher.ARouter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.dialog.UploadPhotoBetterTipsDialog
import com.ralrofen.common.event.CropByAddPhotoEvent
import com.ralrofen.common.event.SelectedAvatarPhotoEvent
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.ForceVerifyManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.picker.MediaPicker
import com.ralrofen.common.router.go
import com.ralrofen.common.viewmodel.UploadPhotoViewModel
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.common.wink.GalleryFragment
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.getTruePath
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.shizhefei.view.indicator.FixedIndicatorView
import com.shizhefei.view.indicator.Indicator
import com.shizhefei.view.indicator.slidebar.ColorBar
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@kotlin.Deprecated("please with GalleryActivity")
class AddPhotoActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_add_photo
    private val viewPager: ViewPager2 by bind(R.id.viewPager)
    private val recycler: RecyclerView by bind(R.id.uploadRecyclerView)
    private val upload: TextView by bind(R.id.tvUpload)
    private val selectBottom: LinearLayout by bind(R.id.select_bottom)
    private val tipsBottom: LinearLayout by bind(R.id.tips_bottom)
    private val fivTop: FixedIndicatorView by bind(R.id.fivTop)
    /**
     * Parallel lists indexed by page position: the pager adapter reads fragments and the indicator
     * adapter reads titles and titleIcons with the same index, so all three must stay the same
     * length.
     */
    private val fragments: MutableList<BaseFragment> = ArrayList()
    private val titles: MutableList<String> = ArrayList()
    private val titleIcons: MutableList<Int> = ArrayList()
    /**
     * Latest selection pushed by the view-model observer, replaced as a whole list each time; the
     * upload and edit handlers read it at click time.
     */
    private var photos: List<GalleryModel> = ArrayList()
    /**
     * Distance of 64dp used as translationY to slide a bottom bar down out of place; 0f brings it
     * back.
     */
    private val moveDistance: Float = dp2Px(64).toFloat()
    private val uploadPhotoViewModel: UploadPhotoViewModel by viewModels()
    private val photoAdapter: PhotoAdapter by lazy {
        PhotoAdapter()
    }

    private var showBottomTip: Boolean = true//默认显示底部Tip视图

    private var supportCamera: Boolean = true

    private var supportPhoto: Boolean = true

    private var supportMutable: Boolean = false

    /**
     * Upper bound on how many images may be picked, 4 unless the intent supplies
     * max_selected_size; it is only forwarded to the gallery fragment.
     */
    private var maxSelectedSize: Int = MAX_SELECTED_IMAGE_SIZE

    private var showtext: Boolean = false

    /**
     * Picture kind passed on to every event and route; 3 exempts the screen from the
     * forced-verification back check and 5 suppresses the bottom tip.
     */
    private var photoType: Int = 1

    private var supportEdit: Boolean = false

    private var hasFace: Boolean = false

    private var needCaption: Boolean = false

    private var editAvatar: Boolean = false

    private var isUpdatePhoto: Boolean = false

    private var hasCartoonFeature: Boolean = false

    private var title: String? = null

    private var addPhotoFrom: String = ""

    private var customAlbumId: Int = -1


    /**
     * Held so initView reuses an existing instance instead of building a new fragment with fresh
     * arguments.
     */
    private var galleryFragment: GalleryFragment? = null

    /**
     * Back is swallowed while the logged-in user has mandatoryVerificationFlag 1 and verification
     * steps remain, unless photoType is 3; the tip dialog is shown instead. With no user, back
     * behaves normally.
     */
    override fun onBackPressed() {
        val user = UserManager.instance.user
        if (user != null) {
            if (user.mandatoryVerificationFlag == 1 &&
                ForceVerifyManager.instance.needForceVerifyStepCount > 0 && photoType != 3) {
                ForceVerifyManager.instance.showForceVerifyTipDialog(this)
                return
            }
        }
        super.onBackPressed()
    }

    override fun initView() {
        EventBusHelper.register(this)
        // extras is nullable, so each read falls back through the elvis to the same default the
        // Bundle call would use.
        customAlbumId = intent.extras?.getInt("customAlbumId", -1) ?: -1
        supportMutable = intent.extras?.getBoolean("support_mutable", false) ?: false
        supportCamera = intent.extras?.getBoolean("support_camera", true) ?: true
        supportPhoto = intent.extras?.getBoolean("support_photo", true) ?: true
        addPhotoFrom = intent?.getStringExtra("add_photo_open_from_key") ?: ""
        title = intent.extras?.getString("title", null)
        // The lambda reads photoType when clicked, so it sees the value assigned further down, not
        // the initial 1.
        toolbar
            .left(R.drawable.icon_back)
            .click {
                val user = UserManager.instance.user
                if (user != null) {
                    if (user.mandatoryVerificationFlag == 1 && ForceVerifyManager.instance.needForceVerifyStepCount > 0 && photoType != 3) {
                        ForceVerifyManager.instance.showForceVerifyTipDialog(this)
                    } else {
                        finish()
                    }
                } else {
                    finish()
                }
            }
        // Picks the toolbar text in priority order: an explicit non-empty title extra, then the
        // plural label when multi-select is on, else the singular label; for example, title ""
        // with support_mutable true gives title_add_photos.
        toolbar.center(
            when {
                !title.isNullOrEmpty() -> title!!
                supportMutable -> string(R.string.title_add_photos)
                else -> string(R.string.label_add_photo)
            }, colorRes = R.color.text_theme
        )
        showtext = intent.extras?.getBoolean("text_show", false) ?: false
        photoType = intent.extras?.getInt("photo_type", 1) ?: 1
        maxSelectedSize = intent.extras?.getInt("max_selected_size", MAX_SELECTED_IMAGE_SIZE) ?: MAX_SELECTED_IMAGE_SIZE
        supportEdit = intent.extras?.getBoolean("support_edit", false) ?: false
        hasFace = intent.extras?.getBoolean("edit_face_rect", false) ?: false
        needCaption = intent.extras?.getBoolean("edit_need_caption", false) ?: false
        // Videos never show the bottom tip
        showBottomTip = if (photoType == 5) {
            false
        } else {
            intent.extras?.getBoolean("show_bottom_tip", true) ?: true
        }
        editAvatar = intent.extras?.getBoolean("edit_avatar", false) ?: false
        isUpdatePhoto = intent.extras?.getBoolean("is_update_photo", false) ?: false
        hasCartoonFeature = intent.extras?.getBoolean("needCartoon", false) ?: false
        // Raw selection string handed unparsed to the fragment; absent extras give "{}".
        val selectPhotos = intent.extras?.getString("select_photos") ?: "{}"
        fragments.clear()
        if (galleryFragment == null) {
            // photoTypeFrom and the arguments copy values read above, so all extras must be read
            // before this block runs.
            galleryFragment = GalleryFragment().apply {
                photoTypeFrom = photoType
                arguments = bundleOf(
                    "support_mutable" to supportMutable,
                    "max_selected_size" to maxSelectedSize,
                    "text_show" to showtext,
                    "select_photos" to selectPhotos,
                    "title" to title,
                    "support_camera" to supportCamera,
                    "support_photo" to supportPhoto
                )
            }
        }
        fragments.add(galleryFragment!!)
        titles.add(getString(R.string.label_PHOTO))
        titleIcons.add(R.drawable.photo_local )
        // The indicator is only shown with more than one page; with the single gallery page it
        // stays hidden.
        fivTop.visible(titles.size > 1)

        viewPager.run {
            adapter = object : FragmentStateAdapter(this@AddPhotoActivity) {
                override fun getItemCount(): Int = fragments.size

                override fun createFragment(position: Int): Fragment = fragments[position]
            }
            // Forwards pager selection, scroll state and scroll offsets to the indicator so its
            // bar tracks swipes.
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    fivTop.currentItem = position
                }

                override fun onPageScrollStateChanged(state: Int) {
                    super.onPageScrollStateChanged(state)
                    fivTop.onScreenStateChanged(state)
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                    fivTop.onPageScrolled(position, positionOffset, positionOffsetPixels)
                }
            })
            // Keeps every page alive instead of letting ViewPager2 recreate them; with one page
            // the limit is 1.
            offscreenPageLimit = fragments.size
        }

        fivTop.run {
            scrollBar = ColorBar(context, Color.BLACK, dp2Px(2)).apply { width = dp2Px(60) }
            adapter = object : Indicator.IndicatorAdapter() {
                override fun getCount(): Int = fragments.size

                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val view =
                        convertView ?: LayoutInflater.from(context).inflate(R.layout.item_add_photo_title, parent, false)
                    val tvTitle: TextView = view.findViewById(R.id.tvTitle)
                    val ivIcon : ImageView = view.findViewById(R.id.ivIcon)
                    tvTitle.text = titles[position]
                    ivIcon.setImageResource(titleIcons[position])
                    return view
                }
            }
            // Tapping a tab moves the pager; reselecting the current tab is ignored.
            setOnItemSelectListener { _, select, preSelect ->
                if (select != preSelect) viewPager.setCurrentItem(select)
            }
            // Posted because height is only known after layout; the indicator then gets a minimum
            // height 82dp less than its measured height.
            post { minimumHeight = height - dp2Px(82) }
        }
        initSelectBottom()
        initTipsBottom()
        selectedPhotos()
    }

    /**
     * 观察图片集合
     */
    private fun selectedPhotos() {
        // Each emission replaces photos and the strip. When the list is empty the tips bar
        // animates to 0f and the select bar slides 64dp down and is hidden; otherwise the bars
        // swap roles.
        uploadPhotoViewModel.galleryListItem.observe(this) {
            photos = it
            photoAdapter.setList(photos)
            // Shows the selection count, for example 3 for three photos, through a formatted
            // string resource.
            upload.text = string(R.string.photo_upload_number, it.size)
            if (photos.isEmpty()){
                initTipsBottomAnimator(0f)
                initSelectBottomAnimator(moveDistance)
                selectBottom.visibility = View.GONE
                /**
                 * 是否显示底部提示
                 */
                if (showBottomTip) tipsBottom.visible() else tipsBottom.gone()
            }else{
                initSelectBottomAnimator(0f)
                initTipsBottomAnimator(moveDistance)
                tipsBottom.visibility = View.GONE
                selectBottom.visibility = View.VISIBLE
            }
        }
    }

    private fun initSelectBottom() {
        // With support_edit the choice goes to an editor. Otherwise, exactly one photo plus the
        // cartoon feature opens /user/photoFilter with that photo's truePath, and any other count
        // is posted as SelectedMutablePhotoEvent. Both non-edit branches then finish.
        upload.click {
            if (supportEdit) {
                goEditPhoto()
            } else {
                if (hasCartoonFeature && photos.size == 1){
                    go("/user/photoFilter"){
                        withString("photoPath", photos[0].truePath)
                        withInt("photo_type",photoType)
                    }
                }else{
                    EventBusHelper.post(SelectedMutablePhotoEvent(photos, photoType,isUpdatePhoto=isUpdatePhoto,openFrom=addPhotoFrom,customAlbumId=customAlbumId))
                }
                finish()
            }
        }
        recycler.run {
            layoutManager = LinearLayoutManager(this@AddPhotoActivity).apply {
                orientation = LinearLayoutManager.HORIZONTAL
            }
            addLinearItemDecoration(true, dp2Px(10), true, true)
            adapter = photoAdapter
        }
    }

    private fun goEditPhoto() {
        // One photo uses the editPhoto route by its path; any other count, zero included, goes
        // through MediaPicker.
        if (photos.size == 1) {
            goOldEditPhoto()
        } else {
            goNewEditPhoto()
        }
    }

    private fun goOldEditPhoto() {
        ARouter.getInstance()
            .build("/common/editPhoto")
            .withString("edit_photo_url", photos[0].path)
            .withInt("edit_photo_type", photoType)
            .withBoolean("edit_face_rect", hasFace)
            .withBoolean("edit_need_caption", needCaption)
            .withBoolean("form_add_photo", true)
            .withBoolean("needCartoon", hasCartoonFeature)
            .navigation()
        // Without the cartoon feature this screen stays open behind the editor; the
        // CropByAddPhotoEvent handler is what finishes it in that case.
        if (hasCartoonFeature){
            finish()
        }
    }

    private fun goNewEditPhoto() {
        // all is true for an empty list, so with no photos, or with every photo already cropped,
        // the screen just closes without posting an event.
        if (photos.all { it.hasCrop }) {
            finish()
            return
        }
        MediaPicker.with(this, this)
            .byEdit()
            .setImagePath(photos)
            .onResult {
                // Each edited result becomes a cropped GalleryModel whose path and truePath are
                // both the edited image and whose originPath is the source.
                val editedPhotos = it.map {data ->
                    GalleryModel().apply {
                        path = data.imagePath
                        truePath = data.imagePath
                        originPath = data.originalPath
                        hasCrop = true
                    }
                }.toMutableList()
                EventBusHelper.post(SelectedMutablePhotoEvent(editedPhotos, photoType,isUpdatePhoto=isUpdatePhoto,openFrom=addPhotoFrom,customAlbumId=customAlbumId))
                finish()
            }.launch()
    }
    
    /**
     * 未选择图片时显示底部Tip视图
     */
    private fun initTipsBottom(){
        tipsBottom.click { UploadPhotoBetterTipsDialog(this,{},supportMutable).show() }
        if (showBottomTip) tipsBottom.visible() else tipsBottom.gone()
    }

    /**
     * 控制默认图片或照片的中心底部以及底部Tips动画
     */
    private fun initSelectBottomAnimator(moveDistance: Float,duration: Int = ANIMATOR_DURATION){
        // ObjectAnimator animates from the view's current translationY to the target, so repeated
        // calls with the same target leave the bar in place.
        ObjectAnimator.ofFloat(selectBottom, "translationY", moveDistance).run {
            this.duration = duration.toLong()
            start()
        }
    }

    private fun initTipsBottomAnimator(moveDistance: Float,duration: Int = ANIMATOR_DURATION){
        ObjectAnimator.ofFloat(tipsBottom, "translationY", moveDistance).run {
            this.duration = duration.toLong()
            start()
        }

    }

    /**
     * Turns one crop result into a cropped GalleryModel. Before Android Q originalPath is used
     * as-is; from Q on it is parsed as a Uri and resolved with getTruePath. It is posted as an
     * avatar event when edit_avatar is set, otherwise as a one-item mutable event carrying the
     * caption, and the screen always closes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CropByAddPhotoEvent) {
        val photo = GalleryModel().apply {
            this.hasCrop = true
            this.path = event.imageClipData.imagePath
            this.truePath = event.imageClipData.imagePath
            this.originUrl = event.imageClipData.originalPath
            this.originPath = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                event.imageClipData.originalPath
            } else {
                Uri.parse(event.imageClipData.originalPath).let { it.getTruePath() }
            }
        }
        if (editAvatar) {
            EventBusHelper.post(SelectedAvatarPhotoEvent(photo, photoType))
        } else {
            EventBusHelper.post(SelectedMutablePhotoEvent(mutableListOf(photo), photoType, event.captionText,isUpdatePhoto,addPhotoFrom,customAlbumId))
        }
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(selectEveNt: List<GalleryModel>) {
        uploadPhotoViewModel.galleryListItem.value = selectEveNt
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration at the start of initView, so events stop reaching a
        // destroyed screen.
        EventBusHelper.unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each fragment currently attached to this activity also receives the result after the
        // activity's own handling.
        supportFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    inner class PhotoAdapter :
        BaseQuickAdapter<GalleryModel, BaseViewHolder>(R.layout.item_photo_display_image, null) {

        override fun convert(holder: BaseViewHolder, item: GalleryModel) {
            // Only the thumbnail is bound, loaded from path rather than truePath.
            holder.getView<ImageView>(R.id.imgDisplay).load(item.path)
        }
    }

    companion object {
        /**
         * Default for max_selected_size, and duration in milliseconds for both bar animations.
         */
        const val MAX_SELECTED_IMAGE_SIZE: Int = 4
        const val ANIMATOR_DURATION: Int = 300
    }
}
