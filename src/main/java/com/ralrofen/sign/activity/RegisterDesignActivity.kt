/*
 * Hosts a four-page sign-up flow in a ViewPager2 and sends the collected form when the last page
 * finishes. The pages share a RegisterViewModel, whose map holds the form fields. initView seeds
 * that map from the intent, builds the fragment list and locks the pager so that only code can
 * move it. Pages call onNextStep to advance and setPublicPhoto to hand over their photos, and back
 * steps one page back before leaving. register posts the map with the push token, then opens phone
 * verification or profile completion; on failure it shows a country-limit dialog, the suspended
 * page or a toast.
 */
package com.ralrofen.sign.activity

import android.os.Bundle
import androidx.activity.viewModels
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.sign.R
import com.ralrofen.sign.design.IRegisterDesign
import com.ralrofen.sign.design.RegisterFiveNewFragment
import com.ralrofen.sign.design.RegisterFourFragment
import com.ralrofen.sign.design.RegisterOneFragment
import com.ralrofen.sign.design.RegisterOwdUploadPhotoFragment
import com.ralrofen.sign.design.RegisterThreeFragment
import com.ralrofen.sign.design.RegisterViewModel
import com.ralrofen.sign.dialog.CountryLimitTipDialog

/**
 * Host of the design sign-up flow: gender and seeking, account, about, photos; the last step
 * sends the sign-up form.
 */
class RegisterDesignActivity : BaseActivity(), IRegisterDesign {
    private val viewPager: ViewPager2 by bind(R.id.viewPager)
    private val guideLine: Guideline by bind(R.id.guideLine)
    private val back: ThemeImageView by bind(R.id.back)
    private val fragments = mutableListOf<BaseFragment>()
    private val registerViewModel by viewModels<RegisterViewModel>()
    private var photos: List<GalleryModel> = ArrayList()

    override fun getLayoutId(): Int = R.layout.activity_register_design

    override fun initView() {
        // A Google uid or email from the intent is written into the shared map before the pages
        // are built, so every page reading registerMap sees it from the start.
        intent.getStringExtra(RegisterActivity.GOOGLE_UID)?.let { getRegisterMap()["user[googleUid]"] = it }
        intent.getStringExtra(RegisterActivity.EMAIL)?.let { getRegisterMap()["user[email]"] = it }
        val args = Bundle().apply {
            putString("Key_Page_Open_From", intent.getStringExtra("Key_Page_Open_From"))
            // The flag defaults to true when the caller did not send it.
            putBoolean("key_remove_daddy_tip", intent.getBooleanExtra("key_remove_daddy_tip", true))
        }
        // Only the first page receives the arguments bundle.
        fragments.add(RegisterOneFragment().apply { arguments = args })
        fragments.add(RegisterThreeFragment())
        fragments.add(RegisterFourFragment())
        // The resource flag picks the new or the old photo-upload page as the last step.
        fragments.add(
            if (boolean_(com.ralrofen.common.R.bool.app_is_new_upload_photo_page)) RegisterFiveNewFragment()
            else RegisterOwdUploadPhotoFragment()
        )
        viewPager.apply {
            adapter = object : FragmentStateAdapter(this@RegisterDesignActivity) {
                // The adapter hands out the instances held in fragments, so the page count and
                // order follow that list.
                override fun getItemCount(): Int = fragments.size

                override fun createFragment(position: Int): Fragment = fragments[position]
            }
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // The guideline shows progress as a fraction of the pages: index 0 of 4 gives
                    // 0.25 and the last page gives 1.0.
                    guideLine.setGuidelinePercent((position + 1F) / fragments.size)
                }
            })
            // Swiping is off, so pages change only through onNextStep and onBackPressed.
            isUserInputEnabled = false
            // Keeping every page alive off screen keeps each step's views and input while the user
            // moves back and forth.
            offscreenPageLimit = fragments.size
        }
        back.click {
            hiddenInputMethod()
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        // On the first page back leaves the activity; on any later page it moves to the previous
        // page instead.
        if (viewPager.currentItem <= 0) {
            super.onBackPressed()
        } else {
            viewPager.currentItem = viewPager.currentItem - 1
        }
    }

    override fun setPublicPhoto(photos: MutableList<GalleryModel>) {
        // Only the latest list handed over is kept, and it is sent on to profile completion as
        // JSON.
        this.photos = photos
    }

    override fun onNextStep() {
        // Each call moves one page forward. On the last page (index 3 of 4) it sends the form
        // instead.
        if (viewPager.currentItem < fragments.size - 1) {
            viewPager.currentItem = viewPager.currentItem + 1
        } else {
            register()
        }
    }

    /**
     * This activity and its pages read and write the same map held by the view model, so the
     * values live as long as the model does.
     */
    override fun getRegisterMap(): HashMap<String, String> = registerViewModel.getRegisterMap()

    private fun register() {
        // Loading is shown by hand here and dismissed in both result branches.
        showLoading()
        ApiService.api.register(getRegisterMap(), SharedPreferenceUtil.get("KEY_FIRE_BASE_TOKEN", ""))
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, { data ->
                dismissLoading()
                // The stored form is cleared only after the server accepts it, so after a failure
                // the entered values stay for another try.
                registerViewModel.clear()
                UserManager.getInstance().user = data
                // When phone verification is required this activity is not finished and stays
                // beneath the verify screen.
                if (boolean_(com.ralrofen.common.R.bool.register_need_verify_phone)) {
                    go("/verify/phone") {
                        withBoolean("is_register", true)
                    }
                } else {
                    go("/user/CompleteInfo", this, { finish() }) {
                        withBoolean("key_from_register", true)
                        withString("PublicPhoto", JsonUtil.toJson(photos))
                    }
                }
            }, { error ->
                dismissLoading()
                if (error.code == ErrorCode.ERROR_USER_IS_NOT_RIGHT_COUNTRY.code) {
                    // Confirming the country dialog opens login and closes this flow.
                    CountryLimitTipDialog(this) {
                        go("/sign/login")
                        finish()
                    }.show()
                } else if (error.code == ErrorCode.ERROR_ACCOUNT_SUSPENDED.code) {
                    ARouter.getInstance().build("/account/suspended")
                        .withString("your email", getRegisterMap()["user[email]"])
                        .withString("open_from", "from_register").navigation()
                } else {
                    // A failure that carries no message shows nothing.
                    error.message?.let { ToastUtils.textToast(it) }
                }
            }))
    }
}
