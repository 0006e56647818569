/*
 * An Android screen that shows the signed-in user's photo albums as ViewPager2 pages under a tab
 * indicator, and can open an add-photo flow straight away. initView reads the photo_type,
 * open_from and jump_to_add extras, builds the page and title lists, binds them to the pager,
 * picks the starting page and registers for EventBus events. onNewIntent reads the same extras
 * again. Badge LiveData supplies request counts to indicator tabs 0 and 1, and upload events drive
 * a progress popup and a rate-us dialog. Going back is blocked by a verification dialog while
 * mandatory verification is on and the user has no photos.
 */
package com.ralrofen.user.activity

import android.content.Intent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.hjq.permissions.OnPermissionCallback
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.RateUsDialog
import com.ralrofen.common.event.PhotoUploadSuccessEvent
import com.ralrofen.common.event.UploadPhotoStatusEvent
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.extend.updateNewTips
import com.ralrofen.common.extend.updateText
import com.ralrofen.common.helper.VerifyUserHelper
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.ForceVerifyManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.insets.WindowInsetsHelper
import com.ralrofen.libs.insets.fixInsetsByPadding
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.fragment.LuxuryPhotoFragment
import com.ralrofen.user.fragment.PetPhotoFragment
import com.ralrofen.user.fragment.PrivatePhotoFragment
import com.ralrofen.user.fragment.PublicPhotoFragment
import com.ralrofen.user.fragment.album.CustomAlbumFragment
import com.ralrofen.user.view.UploadingPopup
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ManagePhotoActivity : BaseActivity() {
    /**
     * Set from the jump_to_add extra. While true, onResume counts resumes and closes the screen
     * once the count passes 1.
     */
    private var jumpToAdd: Boolean = false
    /**
     * Only changes while jumpToAdd is true. It goes 0→1→2 over the first two resumes, and the
     * third resume resets it and finishes.
     */
    private var resumeCount = 0
    private val csRoot by bind<ConstraintLayout>(R.id.cs_root)
    private val ivTop by bind<CustomMasonRecyclerIndicatorView>(R.id.ivTop)
    private val vpContent by bind<ViewPager2>(R.id.vp_content)
    /**
     * Parallel to pageTitles, index for index. Pages are found by title text, not by fixed index,
     * except that public and private are always at 0 and 1.
     */
    private val fragments = arrayListOf<BaseFragment>()
    private val pageTitles = arrayListOf<String>()
    /**
     * Defaults to 1. It chooses the starting page and which album size limits the picker in
     * jumpAddPhoto.
     */
    private var photoType = 1
    /**
     * Compared with OPEN_FORM_UPLOAD_MANAGE_PHOTO and with ForceVerifyManager's class name to
     * choose the force-verify behaviour.
     */
    private var openFrom = ""
    /**
     * Created on the first matching upload event and set back to null on cancel, so the next event
     * builds a new popup.
     */
    private var uploadingPopup: UploadingPopup? = null

    companion object {
        /**
         * Default for openFrom, and one of the two event sources that onUploadPhotoStatusEvent
         * accepts.
         */
        const val OPEN_FORM_UPLOAD_MANAGE_PHOTO = "ManagePhotoActivity"
    }

    override fun getLayoutId(): Int = R.layout.activity_manage_photo

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the new extras.
        this.intent = intent
        intent?.let {
            photoType = it.extras?.getInt("photo_type", 1) ?: 1
            openFrom = intent.getStringExtra("open_from") ?: OPEN_FORM_UPLOAD_MANAGE_PHOTO
            jumpToAdd = it.getBooleanExtra("jump_to_add", false)
            // Unlike initView, this path only starts the add flow. It does not rebuild pages or
            // change the current page.
            if (jumpToAdd) {
                jumpAddPhoto(photoType)
            }
        }
    }

    override fun initView() {
        WindowInsetsHelper.initWindowFlag(this)
        csRoot.fixInsetsByPadding()
        photoType = intent.extras?.getInt("photo_type", 1) ?: 1
        openFrom = intent.getStringExtra("open_from") ?: OPEN_FORM_UPLOAD_MANAGE_PHOTO
        jumpToAdd = intent.getBooleanExtra("jump_to_add", false)
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            UserManager.getInstance().user?.let {
                if (it.mandatoryVerificationFlag == 1) {
                    if (it.photos?.isEmpty() == true) {
                        // The dialog action starts verification only when verified is 0 or 3. For
                        // other values the dialog does nothing more.
                        ForceVerifyManager.getInstance().showForceVerifyTipDialog(this) {
                            if (UserManager.getInstance().user?.verified == 0) {
                                VerifyUserHelper.getInstance().goVerify()
                            } else if (UserManager.getInstance().user?.verified == 3) {
                                VerifyUserHelper.getInstance().goVerify()
                            }
                        }
                        // Returning here skips finish(), so the screen stays open.
                        return@click
                    }
                }
            }
            this.finish()
        }
        toolbar.center(getString(R.string.photos_album_tile))
        initFragments()
        initViewPager()
        // Matched by unregister in onDestroy.
        EventBusHelper.register(this)
        updateIndicatorText()
        if (jumpToAdd) {
            jumpAddPhoto(photoType)
        }
    }


    private fun jumpAddPhoto(photoType: Int) {
        val user = UserManager.getInstance().user
        if (user == null) {
            return
        }
        // The picker allows at most 4 photos, fewer if the album is nearly full. Example:
        // private_album_num 9 with 7 photos gives 2, and with 9 photos gives 0. Type 1 counts
        // user.photos; every other type counts privateAlbum.
        var maxSelectedPhoto = 4
        if (photoType == 1) {
            if (int(com.ralrofen.common.R.integer.private_album_num) - user.photos.size < 4) {
                maxSelectedPhoto = int(com.ralrofen.common.R.integer.private_album_num) - user.photos.size
            }
        } else {
            if (int(com.ralrofen.common.R.integer.private_album_num) - user.privateAlbum.size < 4) {
                maxSelectedPhoto = int(com.ralrofen.common.R.integer.private_album_num) - user.privateAlbum.size
            }
        }

        // Zero or a negative number means no free slots, so the user gets a toast and no picker.
        if (maxSelectedPhoto <= 0) {
            ToastUtils.textToast(string(com.ralrofen.common.R.string.image_selector_many))
            return
        }
        // The add-photo route opens only after storage permission is granted.
        PermissionHelper.requestStorage(this, callback = object : OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                if (allGranted) {
                    go("/common/addPhoto") {
                        withBoolean("text_show", true)
                        // Multiple selection is turned off when the screen was opened from
                        // ForceVerifyManager.
                        withBoolean("support_mutable", openFrom != ForceVerifyManager::class.java.name)
                        withInt("photo_type", photoType)
                        withInt("max_selected_size", maxSelectedPhoto)
                    }
                } else {
                    // Some permissions granted but not all: the access dialog shows instead of the
                    // picker.
                    CustomAlertDialog.showPhotoAccessDialog(this@ManagePhotoActivity)
                }
            }

            override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                super.onDenied(permissions, doNotAskAgain)
                // When opened from ForceVerifyManager, a denial shows the verification tip, and
                // its action opens the app's system settings page.
                if (openFrom == ForceVerifyManager::class.java.name) {
                    ForceVerifyManager.getInstance().showForceVerifyTipDialog(this@ManagePhotoActivity) {
                        AppUtil.openApplicationDetailSetting(this@ManagePhotoActivity)
                    }
                } else {
                    CustomAlertDialog.showPhotoAccessDialog(this@ManagePhotoActivity)
                }
            }
        })
    }

    private fun initFragments() {
        // Clearing first keeps a repeat call from adding the same pages twice.
        fragments.clear()
        pageTitles.clear()
        fragments.add(PublicPhotoFragment())
        pageTitles.add(getString(R.string.public_album))
        fragments.add(PrivatePhotoFragment())
        pageTitles.add(getString(R.string.private_album))
        // Optional pages are added in a fixed order (custom, luxury, pet), so their positions
        // depend on the flags. Example: custom off and luxury on puts luxury at index 2.
        if (boolean(com.ralrofen.common.R.bool.has_custom_album)) {
            fragments.add(CustomAlbumFragment())
            pageTitles.add(string(R.string.custom_album))
        }
        if (boolean(com.ralrofen.common.R.bool.is_show_luxury_photo)) {
            fragments.add(LuxuryPhotoFragment())
            pageTitles.add(getString(R.string.luxury_album))
        }
        if (boolean(com.ralrofen.common.R.bool.is_show_pet_photo)) {
            fragments.add(PetPhotoFragment())
            pageTitles.add(getString(R.string.pet_album))
        }
    }

    private fun updateIndicatorText() {
        ivTop.post {
            // indexOf gives -1 when the custom album is turned off, so no "new" mark is shown.
            val customIndex = pageTitles.indexOf(string(R.string.custom_album))
            if (customIndex >= 0) {
                ivTop.updateNewTips(customIndex, true)
            }
        }
    }

    private fun initViewPager() {
        vpContent.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // When the custom album is off, indexOf gives -1, which never matches a page
                // position.
                if (position == pageTitles.indexOf(string(R.string.custom_album))) {
                    // 自定义相册埋点统计
                    AnalysisHelper.logEvent("custom_photo_album_enter")
                }
                // Selecting public or private clears that tab's count and shows the current count
                // on the other tab. Any other page shows both counts. Tab 0 shows
                // newRequestedPhoto and tab 1 shows newRequestedPriAlbum.
                when (position) {
                    // 公共页
                    0 -> {
                        // If the LiveData has no value yet, the other tab is left as it is.
                        BadgeManager.getInstance().badgeLiveData.value?.let {
                            ivTop.updateText(1, it.newRequestedPriAlbum, 0, "", true)
                        }
                        ivTop.updateText(0, 0, 0, "", true)
                    }

                    // 私密页
                    1 -> {
                        BadgeManager.getInstance().badgeLiveData.value?.let {
                            ivTop.updateText(0, it.newRequestedPhoto, 0, "", true)
                        }
                        ivTop.updateText(1, 0, 0, "", true)
                    }

                    else -> {
                        BadgeManager.getInstance().badgeLiveData.value?.let {
                            ivTop.updateText(0, it.newRequestedPhoto, 0, "", true)
                        }
                        BadgeManager.getInstance().badgeLiveData.value?.let {
                            ivTop.updateText(1, it.newRequestedPriAlbum, 0, "", true)
                        }

                    }
                }
            }
        })
        vpContent.bindTitle2Indicator(
            ivTop,
            pageTitles.toList(),
            fragments,
            supportFragmentManager,
            lifecycle,
            layoutId = R.layout.manage_photo_tab_layout_title_with_scrollbar,
            selectTextSize = 15,
            unSelectTextSize = 15
        )

        // Starting page: 1→0 and 2→1. For 9, 12 and 15 the page is found by title, and only if
        // that album's flag is on. Any other value keeps the pager's default page.
        when (photoType) {
            1 -> {
                vpContent.currentItem = 0
            }
            2 -> {
                vpContent.currentItem = 1
            }
            9 -> {
                if (boolean(com.ralrofen.common.R.bool.is_show_luxury_photo)) {
                    vpContent.currentItem = pageTitles.indexOf(string(R.string.luxury_album))
                }
            }
            12 -> {
                if (boolean(com.ralrofen.common.R.bool.is_show_pet_photo)) {
                    vpContent.currentItem = pageTitles.indexOf(string(R.string.pet_album))
                }
            }
            15 -> {
                if (boolean(com.ralrofen.common.R.bool.has_custom_album)) {
                    vpContent.currentItem = pageTitles.indexOf(string(R.string.custom_album))
                }
            }
        }

        // Tied to this activity's lifecycle. A matching update rewrites both tab counts, which can
        // bring back a count that a page selection cleared to 0.
        BadgeManager.getInstance().badgeLiveData.observe(this) {
            if (it.observeType == "type_new_request_private_photo" || it.observeType == "all") {
                ivTop.updateText(1, it.newRequestedPriAlbum, 0, "", true)
                ivTop.updateText(0, it.newRequestedPhoto, 0, "", true)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadPhotoStatusEvent(event: UploadPhotoStatusEvent) {
        // Upload events from other screens are ignored.
        if (event.openFrom != OPEN_FORM_UPLOAD_MANAGE_PHOTO && event.openFrom != ForceVerifyManager::class.java.name) {
            return
        }
        if (uploadingPopup == null) {
            uploadingPopup = UploadingPopup(this)
        }
        // One popup is reused for every progress event. The cancel listener is set again each
        // time, so it sees the latest event.
        uploadingPopup?.setFailed(event.isFailed, event.needShowErrorPopup)
        uploadingPopup?.setOnCancelListener(object : UploadingPopup.CancelListener {
            override fun onCancel() {
                uploadingPopup = null
                // Rate-us is offered only when cancel happens after the last item (currentIndex >=
                // totalNum), with no failure and the flag on.
                if (event.currentIndex >= event.totalNum && !event.isFailed && boolean(com.ralrofen.common.R.bool.is_showing_rate_us)) {
                    showRateUsDialog()
                }
            }
        })
        uploadingPopup?.show(event.currentIndex, event.totalNum)
    }

    private fun showRateUsDialog() {
        // The stored flag limits the dialog to one showing across launches. Nothing is shown while
        // the activity is finishing.
        if (!isFinishing && !SharedPreferenceUtil.get("key_is_show_rate_in_upload_photo", false)) {
            RateUsDialog(this).show()
            SharedPreferenceUtil.put("key_is_show_rate_in_upload_photo", true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPhotoUploadSuccessEvent(event: PhotoUploadSuccessEvent) {
        //强制开关
        if (event.photoType == 1 && (openFrom == ForceVerifyManager::class.java.name)) {
            finish()
        } else {
            showRateUsDialog()
        }
    }

    override fun onBackPressed() {
        // Same check as the toolbar back button, but the dialog action routes to /user/verifyId
        // instead of calling goVerify.
        UserManager.getInstance().user?.let {
            //强制开关
            if (it.mandatoryVerificationFlag == 1) {
                if (it.photos?.isEmpty() == true) {
                    ForceVerifyManager.getInstance().showForceVerifyTipDialog(this) {
                        if (UserManager.getInstance().user?.verified == 0) {
                            go("/user/verifyId")
                        } else if (UserManager.getInstance().user?.verified == 3) {
                            go("/user/verifyId")
                        }
                    }
                    return
                }
            }
        }
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // Trace: the first resume sets the count to 1, the second to 2, and the third sees 2 > 1,
        // resets it and finishes.
        if (jumpToAdd) {
            if (resumeCount > 1) {
                resumeCount = 0
                finish()
            } else {
                resumeCount++
            }
        }
    }

}
