/*
 * Hosts a ProfileFragment for one user and drives the top bar around it. initBeforeSetContent
 * parses the launch Intent into fields through initIntent. initView hands those fields to the
 * fragment as arguments and to UserProfileViewModel, and onNewIntent repeats the parse and pushes
 * the new values into the view model. The fragment calls back through ProfileTopViewCallback:
 * content scrolls fill the bar, photo scrolls report whether the top photo is dark, and a loaded
 * user fills the bar's name and avatar. An EventBus subscription forwards photo choices to
 * GreetingCardViewModel between registration in initView and unregistration in onDestroy.
 */
package com.ralrofen.profile.activity

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.badgeview.DisplayUtil
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.event.MoreCardPhotoEvent
import com.ralrofen.common.extend.setStartDrawableSize
import com.ralrofen.common.manager.SearchListUserProfileManager
import com.ralrofen.common.util.prohibitScreenshot
import com.ralrofen.common.viewmodel.GreetingCardViewModel
import com.ralrofen.common.viewmodel.UserProfileViewModel
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.WindowInsetsEdge
import com.ralrofen.libs.insets.fixInsetsByPadding
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.profile.ProfileTopViewCallback
import com.ralrofen.profile.R
import com.ralrofen.profile.fragment.ProfileFragment
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserProfileActivity : BaseActivity(), ProfileTopViewCallback {

    override fun getLayoutId(): Int = R.layout.activity_user_profile

    /**
     * Scroll distance over which the bar goes from transparent to filled; on a 1080 px wide screen
     * it is 1512 px.
     */
    private val topSpaceHeight: Int by lazy { (ScreenUtil.screenWidth * 1.4f).toInt() }

    private lateinit var profileFragment: ProfileFragment

    private val userModel by viewModels<UserProfileViewModel>()
    private val photoViewModel: GreetingCardViewModel by viewModels()

    private var listUserEntity: ListUserEntity? = null
    private var userId: String? = null
    /**
     * -1 means the profile was not opened from the search list; any other value is a position in
     * SearchListUserProfileManager's list.
     */
    private var indexInList: Int = -1
    private var isFromSearch = false
    private var jumpToAlbum: Int = -1
    private var pageFrom: String? = null
    private var showRateUs: Boolean? = null
    private var showGoSearch = true

    private val userView by bind<FrameLayout>(R.id.user_profile)
    private val viewColorBar by bind<View>(R.id.view_color_bar)

    private val csAppBar by bind<ConstraintLayout>(R.id.cs_app_bar)

    private val ivBack by bind<ImageView>(R.id.iv_back)
    private val ivMore by bind<ImageView>(R.id.iv_more)
    private val userName by bind<TextView>(R.id.tv_act_profile_user_name)

    // 记录滑动系数
    private var lastSlipCoefficient = 0f

    override fun initView() {
        window.prohibitScreenshot()

        EventBusHelper.register(this)

        val ft = supportFragmentManager.beginTransaction()

        profileFragment = ProfileFragment()

        ft.replace(userView.id, profileFragment)
        // Arguments are set on the fragment before the transaction is committed; showRateUs is
        // only put when non-null.
        profileFragment.arguments = Bundle().also {
            it.putString("Page_from", pageFrom)
            it.putBoolean("showGoSearch", showGoSearch)
            it.putInt("jumpToAlbum", jumpToAlbum)
            showRateUs?.let { showRateUs -> it.putBoolean("showRateUs", showRateUs) }
        }
        // Both view model values are set before the commit, so they already hold the Intent's
        // values.
        userModel.userInfo.value = userId to listUserEntity
        userModel.currentUserId.value = userId

        // commitAllowingStateLoss does not throw if the activity's state was already saved, but
        // the replace may then be lost on restore.
        ft.commitAllowingStateLoss()

        userModel.openFrom.value = pageFrom

        ivBack.click { onBackPressed() }
        ivMore.click {
            // A tap is only reported as a timestamp on moreClick; this activity opens no menu
            // itself.
            userModel.moreClick.value = System.currentTimeMillis()
        }
        userModel.canMoreAction.observe(this) {
            ivMore.visible(it)
        }

        csAppBar.fixInsetsByPadding(WindowInsetsEdge.HEADER)
        // Posted so the bar's height is known after layout; the start offset is twice that height
        // minus 24.dp, and it overwrites any dy added before it runs.
        csAppBar.post {scrollHeight = csAppBar.height * 2f - 24.dp }
    }

    /**
     * Adds dy to scrollHeight and divides by topSpaceHeight, clamped to 0..1; for example, 756 of
     * 1512 gives 0.5. Unchanged coefficients return early, so scrolling past either end does
     * nothing.
     */
    override fun onProfileContentScroll(dx: Int, dy: Int) {
        scrollHeight += dy
        val slipCoefficient =
            (scrollHeight.toFloat() / topSpaceHeight.toFloat()).coerceAtLeast(0f)
                .coerceAtMost(1f)
        if (lastSlipCoefficient == slipCoefficient) return
        lastSlipCoefficient = slipCoefficient

        if (slipCoefficient == -1f) return

        // isDarkStatusBar is null until onTopPhotoScroll first reports, and these updates run only
        // after it has reported false. The status bar turns light at 0.8 or more, which is 1209.6
        // px of 1512.
        if (isDarkStatusBar == false) {
            UltimateBarX.with(this).transparent().light(slipCoefficient >= 0.8f)
                .applyStatusBar()
        }
        // The color bar and name show only at a coefficient of 1, and only while the fragment is
        // added.
        if (profileFragment.isAdded) {
            viewColorBar.visible(slipCoefficient >= 1f)
            userName.visible(slipCoefficient >= 1f)
            if (isDarkStatusBar == false) {
                setActionBtnColor(slipCoefficient >= 1f)
            }
        }

        userName.click { profileFragment.scrollToTop() }
    }

    private var isDarkStatusBar: Boolean? = null

    /**
     * Acts only when the reported darkness changes, setting the status bar light flag and the icon
     * tints from the same value.
     */
    override fun onTopPhotoScroll(position: Int, isDark: Boolean) {
        if (isDarkStatusBar == isDark) return
        isDarkStatusBar = isDark
        UltimateBarX.with(this).transparent().light(isDark)
            .applyStatusBar()
        setActionBtnColor(isDark)
    }

    override fun onNewRequestUser(user: UserEntity?) {
        user?.run { bindUserInfo(this) }
    }

    private var scrollHeight: Float = 0f

    /**
     * True tints both icons with text_theme; false tints them white.
     */
    private fun setActionBtnColor(isDark: Boolean) {
        if (isDark) {
            ivBack.imageTintList = ColorStateList.valueOf(this.color(com.ralrofen.common.R.color.text_theme))
            ivMore.imageTintList = ColorStateList.valueOf(this.color(com.ralrofen.common.R.color.text_theme))
        } else {
            ivBack.imageTintList = ColorStateList.valueOf(this.color(com.ralrofen.common.R.color.white))
            ivMore.imageTintList = ColorStateList.valueOf(this.color(com.ralrofen.common.R.color.white))
        }
    }

    /**
     * Shows the name uppercased and loads the avatar as a circle-cropped bitmap into a custom
     * target, which sets it as the name's start drawable at 28dp by 28dp.
     */
    private fun bindUserInfo(user: UserEntity) {
        userName.text = user.username.uppercase()
        Glide.with(this).asBitmap().placeholder(com.ralrofen.common.R.drawable.icon_hiden_userprofile)
            .error(com.ralrofen.common.R.drawable.icon_hiden_userprofile).load(user.avatar)
            .apply(RequestOptions.bitmapTransform(CircleCrop())).into(object :
                CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    //Glide返回的bitmap
                    val drawable: Drawable = BitmapDrawable(resources, resource)
                    val center = DisplayUtil.dp2px(this@UserProfileActivity, 28f)

                    userName.setStartDrawableSize(center, center, drawable)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }

    //加载之前的初始化
    override fun initBeforeSetContent() {
        // The status bar is made transparent and light before the layout is set; initIntent then
        // fills the fields initView reads.
        super.initBeforeSetContent()
        UltimateBarX.with(this).transparent().light(true).applyStatusBar()
        initIntent(intent)
        Flog.e("listUserEntity=$listUserEntity\nuserId=$userId\nindexInList=$indexInList")
    }


    /**
     * Fills the launch fields from the Intent. With an index, userId comes from the search list
     * entry at that index, or is empty if the list is shorter: with three entries, index 2 gives
     * the third userId and index 5 gives "". Without an index, a missing or empty profile_user_id
     * falls back to the userId of the JSON-decoded ListUserEntity.
     */
    private fun initIntent(bn: Intent) {
        // Process the Intent.
        listUserEntity = bn.getStringExtra("profile_list_user_entity")?.let { it ->
            JsonUtil.fromJson(it, ListUserEntity::class.java)
        }
        userId = bn.getStringExtra("profile_user_id")
        indexInList = bn.getIntExtra("profile_in_list_index", indexInList)
        isFromSearch = indexInList != -1
        pageFrom = bn.getStringExtra("Page_from")
        jumpToAlbum = bn.getIntExtra("jumpToAlbum", -1)
        // getBooleanExtra defaults to false, so showRateUs is never null after this.
        showRateUs = bn.getBooleanExtra("showRateUs", false)
        showGoSearch = bn.getBooleanExtra("showGoSearch", true)
        Flog.e("======" + showGoSearch)
        if (isFromSearch) {
            userId = if ((SearchListUserProfileManager.instance.listUserEntities.value?.size
                    ?: 0) > indexInList
            ) {
                SearchListUserProfileManager.instance.listUserEntities.value?.get(indexInList)
                    ?.userId
            } else {
                ""
            }
        } else if (userId.isNullOrEmpty()) {
            userId = listUserEntity?.userId
        }
    }

    override fun onNewIntent(bn: Intent?) {
        super.onNewIntent(bn)
        bn?.run {
            // The old index is reset because initIntent uses it as the default, so an Intent
            // without profile_in_list_index would otherwise still count as a search launch.
            indexInList = -1
            initIntent(this)

            // The search position goes to the shared manager, and userId, album target and source
            // page go to the view model; the fragment's arguments stay as first set.
            if (isFromSearch) {
                SearchListUserProfileManager.instance.currentIndex.value = indexInList
            }
            userModel.jumpToAlbum.value = jumpToAlbum
            userModel.userInfo.value = userId to listUserEntity
            userModel.openFrom.value = pageFrom
        }
    }

    /**
     * Runs on the main thread for each MoreCardPhotoEvent while registered. A "photo_placeHolder"
     * url becomes a new PhotoEntity holding only that url, with position -1; any other photo is
     * passed on with its own position.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(moreCardPhotoEvent: MoreCardPhotoEvent) {
        photoViewModel.cardPhotoChoice.value =
            if (moreCardPhotoEvent.photoEntity.url == "photo_placeHolder") {
                PhotoEntity(url = "photo_placeHolder")
            } else {
                moreCardPhotoEvent.photoEntity
            }
        photoViewModel.choicePosition.value = if (moreCardPhotoEvent.photoEntity.url == "photo_placeHolder") {
            -1
        } else {
            moreCardPhotoEvent.photoPosition
        }
    }

    override fun onDestroy() {
        // Pairs with the register call in initView, made before the base class teardown.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
